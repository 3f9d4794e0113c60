package com.quarador.android.icon;

public class LPlayerIcon extends android.view.View {
}
