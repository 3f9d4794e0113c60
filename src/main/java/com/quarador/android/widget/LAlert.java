package com.quarador.android.widget;

public class LAlert extends android.app.Dialog {
}
