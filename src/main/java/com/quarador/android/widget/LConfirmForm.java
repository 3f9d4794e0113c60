package com.quarador.android.widget;

public class LConfirmForm extends com.quarador.android.LFView {
}
