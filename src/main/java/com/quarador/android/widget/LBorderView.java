package com.quarador.android.widget;

import android.content.Context;
import android.view.View;

public class LBorderView extends View {

	public LBorderView(Context context) {
		super(context);
	}
}
