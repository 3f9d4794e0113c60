package com.quarador.android.widget;

public class LInputView extends android.widget.EditText {
}
