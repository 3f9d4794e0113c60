package com.quarador.android;

public class LServerUpdateForm extends LFView {
}
