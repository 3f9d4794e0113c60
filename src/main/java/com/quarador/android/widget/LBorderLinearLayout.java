package com.quarador.android.widget;

public class LBorderLinearLayout extends android.widget.LinearLayout {
}
