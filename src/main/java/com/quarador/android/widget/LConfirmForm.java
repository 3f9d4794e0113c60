/*
 * A modal confirm form shown centred over a dimmed backdrop: a white, bordered box with a text
 * line and a right-aligned row of buttons. init builds the views lazily and only once, and
 * addButton calls it first, so the cancel button, when enabled, is always first in the row with
 * custom buttons after it. Text and the cancel flag set before init are held in fields and applied
 * when init runs.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.android.FormParameter;
import com.quarador.android.LFView;
import com.quarador.android.UIManager;

public class LConfirmForm extends LFView {

	public interface ILConfirmFormListener {
		public void onLConfirmFormCancel();

		public <T> void onLConfirmFormButtonClick(String btnname, T data);
	}

	private LBorderLinearLayout _view = null;
	private LinearLayout _buttonview = null;
	private TextView _textview = null;
	private String _text = null;
	private boolean _cancelenable = true;
	private ILConfirmFormListener _listener = null;

	public LConfirmForm(Context context) {
		super(context);
		setModalFrom(true);
	}

	public void setText(String text) {
		// The text is cached so a value set before the views exist is applied by init; after that
		// it also updates the view directly.
		_text = text;
		if (_textview != null)
			_textview.setText(text);
	}

	/**
	 * This must be called before the first addButton or init to affect the cancel button, because
	 * init reads the flag only once. The back-key setting takes effect either way.
	 */
	public void setCancelEnable(boolean enable) {
		_cancelenable = enable;
		setBackKeyClose(enable);
	}

	public void setListener(ILConfirmFormListener listener) {
		_listener = listener;
	}

	/**
	 * A click reports only the button name, with null data. The form does not close itself here,
	 * so the listener decides what happens next.
	 */
	public void addButton(final String name, String text) {
		init();
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextSize(UIManager.getInstance().FontSize16);
		button.setTextColor(Color.parseColor("#2296e7"));
		button.setPadding(30, 20, 30, 20);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onLConfirmFormButtonClick(name, null);
			}
		});
		_buttonview.addView(button);
	}

	@Override
	public FormParameter getFormParameter() {
		FormParameter p = new FormParameter();
		p.setWidth(280);
		p.setHeight(-2);
		p.setGravity(Gravity.CENTER);
		p.setColor(Color.parseColor("#90000000"));
		return p;
	}

	@Override
	public void init() {
		if (_view != null)
			return;
		_view = new LBorderLinearLayout(getContext());
		_view.setOrientation(LinearLayout.VERTICAL);
		_view.setBackgroundColor(Color.WHITE);
		_view.setPadding(30, 30, 30, 10);
		_textview = new TextView(getContext());
		_textview.setTextSize(UIManager.getInstance().FontSize16);
		_textview.setTextColor(Color.parseColor("#333333"));
		_textview.setText(_text);
		_view.addView(_textview);
		_buttonview = new LinearLayout(getContext());
		_buttonview.setGravity(Gravity.END);
		_view.addView(_buttonview, new LinearLayout.LayoutParams(-1, -2));
		if (_cancelenable) {
			addCancel();
		}
	}

	private void addCancel() {
		TextView button = new TextView(getContext());
		button.setText("取消");
		button.setPadding(30, 20, 30, 20);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The form is closed before the listener is told, so onLConfirmFormCancel runs
				// with the form already closing.
				closeForm(false);
				if (_listener != null)
					_listener.onLConfirmFormCancel();
			}
		});
		_buttonview.addView(button);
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
