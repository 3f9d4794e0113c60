package com.quarador.android.icon;

public class LTriangleIcon extends android.view.View {
}
