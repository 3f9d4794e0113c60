/*
 * A centred text strip with red text on a pale red background and 12px vertical padding; callers
 * set its text.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class LNetTipsView extends TextView {

	public LNetTipsView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.parseColor("#E64340"));
		setBackgroundColor(Color.parseColor("#FFF2F2"));
		setPadding(0, 12, 0, 12);
	}
}
