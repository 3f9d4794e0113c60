/*
 * Shows a dialog with no title bar and a transparent window. Its content is a white, bordered card
 * holding a title, a body area with one text line, and a right-aligned row of text buttons. The
 * constructor builds the whole view tree once, and the setters then only change text, visibility,
 * corner radius or height on those views. Button taps and cancellation both go to one optional
 * listener, which receives the dialog itself, so a single listener can serve several alerts.
 */
package com.quarador.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.UIManager;

public class LAlert extends Dialog {

	public interface OnLAlertListener {
		public void onLAlertButtonClick(LAlert alert, int buttonType, String buttonText);

		public void onLAlertCancel(LAlert alert);
	}

	private LBorderLinearLayout _rootview = null;
	private GradientDrawable _background = null;
	private TextView _titleview = null;
	private TextView _contentview = null;
	private LinearLayout _bodyview = null;
	private LinearLayout _buttonview = null;
	private OnLAlertListener _listener = null;
	private int _height = ViewGroup.LayoutParams.WRAP_CONTENT;

	public LAlert(Context context) {
		super(context);
		// Density falls back to 1 when the framework reports zero or less, so every dp size below
		// still gives positive pixels; e.g. density 2 makes the 10dp padding 20px and the card
		// 560px wide.
		float density = FrameworkManager.getInstance().getDensity() > 0 ? FrameworkManager.getInstance().getDensity() : 1f;
		// Android requires the title feature to be requested before the setContentView call below.
		// The transparent window background lets the card's rounded corners show through.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		_rootview = new LBorderLinearLayout(context);
		_rootview.setOrientation(LinearLayout.VERTICAL);
		// The fill drawable is kept in a field so setFilletRadius can later round it to match the
		// border drawn by the layout.
		_background = new GradientDrawable();
		_background.setColor(Color.WHITE);
		_rootview.setBackground(_background);
		_rootview.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));

		_titleview = new TextView(context);
		_titleview.setTextSize(UIManager.getInstance().FontSize18);
		_titleview.setTextColor(Color.parseColor("#333333"));
		_rootview.addView(_titleview);

		_bodyview = new LinearLayout(context);
		_bodyview.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the body spans the card and
		// views added through getBodyView line up with the content text.
		_rootview.addView(_bodyview, new LinearLayout.LayoutParams(-1, -2));

		_contentview = new TextView(context);
		_contentview.setTextSize(UIManager.getInstance().FontSize16);
		_contentview.setTextColor(Color.parseColor("#333333"));
		_contentview.setPadding(0, (int) (20 * density), 0, (int) (20 * density));
		_bodyview.addView(_contentview);

		_buttonview = new LinearLayout(context);
		_buttonview.setGravity(Gravity.END);
		_rootview.addView(_buttonview, new LinearLayout.LayoutParams(-1, -2));

		// _height is still WRAP_CONTENT at this point, because setHeight can only run after
		// construction; later heights are applied by setHeight to the existing layout params.
		setContentView(_rootview, new ViewGroup.LayoutParams((int) (280 * density), _height));
		// This listener runs when the dialog is cancelled (back key or cancel()), not on dismiss,
		// so OnDestroy never reaches onLAlertCancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (_listener != null)
					_listener.onLAlertCancel(LAlert.this);
			}
		});
	}

	/**
	 * The radius is in dp. The border layout scales it itself, and the fill is scaled here with
	 * the same density fallback, so both curves match; e.g. radius 8 at density 3 gives 24px for
	 * both.
	 */
	public void setFilletRadius(float radius) {
		_rootview.setFilletRadius(radius);
		_background.setCornerRadius(radius * (FrameworkManager.getInstance().getDensity() > 0 ? FrameworkManager.getInstance().getDensity() : 1f));
	}

	public void setTitle(String title) {
		_titleview.setText(title);
	}

	public void setContent(String content) {
		_contentview.setText(content);
	}

	public void setTitleVisibility(int visibility) {
		_titleview.setVisibility(visibility);
	}

	/**
	 * The value is raw pixels or a LayoutParams constant, not dp. The root already has layout
	 * params after the constructor's setContentView, so the new height is applied at once.
	 */
	public void setHeight(int height) {
		_height = height;
		ViewGroup.LayoutParams lp = _rootview.getLayoutParams();
		if (lp != null) {
			lp.height = height;
			_rootview.setLayoutParams(lp);
		}
	}

	public LinearLayout getBodyView() {
		return _bodyview;
	}

	public void setListener(OnLAlertListener listener) {
		_listener = listener;
	}

	/**
	 * Buttons are appended left to right in call order inside the end-aligned row. The id is not
	 * stored, only handed back with the text on click. Padding here is raw pixels, unlike the
	 * dp-scaled sizes in the constructor.
	 */
	public void addButton(final int id, final String text) {
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextSize(UIManager.getInstance().FontSize16);
		button.setTextColor(Color.parseColor("#2296e7"));
		button.setPadding(30, 20, 30, 20);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onLAlertButtonClick(LAlert.this, id, text);
			}
		});
		_buttonview.addView(button);
	}

	/**
	 * The listener is cleared before dismissing, so taps that arrive during teardown reach no
	 * owner.
	 */
	public void OnDestroy() {
		_listener = null;
		dismiss();
	}
}
