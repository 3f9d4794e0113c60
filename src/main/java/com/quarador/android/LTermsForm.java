package com.quarador.android;

public class LTermsForm extends LFView {
}
