/*
 * Builds a modal form that tells the user the server is being updated. It is a white vertical
 * layout with an optional image, a title, content text and, when a phone number is configured, a
 * tappable number line that opens the dialer. All text and the image come from FrameworkManager
 * getters, read once in init. The back key does not close it.
 */
package com.quarador.android;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LServerUpdateForm extends LFView {

	private LinearLayout _view = null;

	public LServerUpdateForm(Context context) {
		super(context);
		setModalFrom(true);
		setBackKeyClose(false);
	}

	@Override
	public FormParameter getFormParameter() {
		return new FormParameter();
	}

	private TextView text(String value, float size, int color) {
		TextView view = new TextView(getContext());
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(color);
		view.setGravity(Gravity.CENTER);
		// This padding is in raw pixels and is not scaled by density.
		view.setPadding(0, 10, 0, 10);
		// Each call appends a row to _view, so rows appear in call order and _view must already
		// exist.
		_view.addView(view);
		return view;
	}

	@Override
	public void init() {
		FrameworkManager fm = FrameworkManager.getInstance();
		_view = new LinearLayout(getContext());
		_view.setOrientation(LinearLayout.VERTICAL);
		_view.setGravity(Gravity.CENTER);
		_view.setBackgroundColor(Color.WHITE);
		// A resource id of 0 means no image is shown.
		if (fm.getServerUpdateImageResource() != 0) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(fm.getServerUpdateImageResource());
			_view.addView(image);
		}
		text(fm.getServerUpdateTitle(), UIManager.getInstance().FontSize18, Color.parseColor("#333333"));
		text(fm.getServerUpdateContent(), UIManager.getInstance().FontSize15, Color.parseColor("#666666"));
		if (!TextUtils.isEmpty(fm.getServerUpdateTel())) {
			// A null prefix becomes an empty string, so the line never starts with the word null.
			TextView tel = text((fm.getServerUpdateTelText() != null ? fm.getServerUpdateTelText() : "") + fm.getServerUpdateTel(), UIManager.getInstance().FontSize15, Color.parseColor("#2296e7"));
			tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// LDeviceHelper is given this form's context right before dialing, because
					// callTel starts the activity through its stored context.
					LDeviceHelper.getInstance().init(getContext());
					LDeviceHelper.getInstance().callTel(FrameworkManager.getInstance().getServerUpdateTel());
				}
			});
		}
	}

	@Override
	public View getView() {
		return _view;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void refreshByTime() {
	}
}
