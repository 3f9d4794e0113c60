package com.quarador.android.widget;

public class LNetTipsView extends android.widget.TextView {
}
