package com.quarador.android.widget;

public class LCheckView extends android.widget.LinearLayout {
}
