/*
 * Wraps one CheckBox in a LinearLayout and forwards text, size, colour, checked and enabled state
 * to it. Every change of checked state, including one caused by setChecked, is reported to the
 * listener with the wrapper as the view and null as the extra argument.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class LCheckView extends LinearLayout {

	public interface ILCheckViewListener {
		public void onLCheckViewChange(View view, boolean checked, Object other);
	}

	private CheckBox _checkbox = null;
	private ILCheckViewListener _listener = null;

	public LCheckView(Context context) {
		super(context);
		_checkbox = new CheckBox(context);
		addView(_checkbox);
		_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (_listener != null)
					_listener.onLCheckViewChange(LCheckView.this, isChecked, null);
			}
		});
	}

	public void setText(String text) {
		_checkbox.setText(text);
	}

	public void setTextSize(float size) {
		_checkbox.setTextSize(size);
	}

	public void setTextColor(int color) {
		_checkbox.setTextColor(color);
	}

	public void setChecked(boolean checked) {
		_checkbox.setChecked(checked);
	}

	public boolean getChecked() {
		return _checkbox.isChecked();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Both the wrapper and the inner box are toggled, because disabling a LinearLayout does
		// not disable its children.
		super.setEnabled(enabled);
		_checkbox.setEnabled(enabled);
	}

	public void setListener(ILCheckViewListener listener) {
		_listener = listener;
	}
}
