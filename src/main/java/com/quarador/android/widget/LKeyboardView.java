/*
 * An empty view that starts GONE, so it takes no space until its visibility is changed.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.view.View;

public class LKeyboardView extends View {

	public LKeyboardView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}
}
