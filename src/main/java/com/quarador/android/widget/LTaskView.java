package com.quarador.android.widget;

public class LTaskView extends android.widget.LinearLayout {
}
