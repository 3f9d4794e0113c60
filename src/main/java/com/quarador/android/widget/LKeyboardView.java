package com.quarador.android.widget;

public class LKeyboardView extends android.view.View {
}
