package com.quarador.android.icon;

public class LPlayerScrollBar extends android.view.View {
}
