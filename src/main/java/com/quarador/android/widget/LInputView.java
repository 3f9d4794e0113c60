/*
 * A plain EditText subclass that adds no behaviour beyond its single-argument constructor.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.widget.EditText;

public class LInputView extends EditText {

	public LInputView(Context context) {
		super(context);
	}
}
