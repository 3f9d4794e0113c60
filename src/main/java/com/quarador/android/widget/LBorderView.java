package com.quarador.android.widget;

public class LBorderView extends android.view.View {
}
