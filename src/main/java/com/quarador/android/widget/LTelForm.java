/*
 * A modal sheet at the bottom of the screen, full width over a dimmed backdrop, that closes on an
 * outside click and lists tappable text items. Tapping an item closes the sheet and sends a
 * framework message whose code depends on the item type, passing the item's data along. clear and
 * addItem both call init first, which builds the list container once.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.android.FormParameter;
import com.quarador.android.FrameworkManager;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.LFView;
import com.quarador.android.UIManager;

public class LTelForm extends LFView {

	private LinearLayout _view = null;

	public LTelForm(Context context) {
		super(context);
		setModalFrom(true);
		setCloseFormOnOutsideClick(true);
	}

	public void clear() {
		init();
		// Every item is removed but the container is kept, so items can be added again for the
		// next showing.
		_view.removeAllViews();
	}

	// type 0: 发消息, 1: 打电话, 2: 发短信
	public void addItem(final int type, String label, final Object data) {
		init();
		TextView item = new TextView(getContext());
		item.setText(label);
		item.setTextSize(UIManager.getInstance().FontSize16);
		item.setTextColor(Color.parseColor("#333333"));
		item.setPadding(30, 30, 30, 30);
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeForm(false);
				// Any type other than 0 or 1 maps to SmsCall; e.g. type 5 sends the same message
				// as type 2.
				int what = (0 == type) ? GlobalEventCode.IMCall : ((1 == type) ? GlobalEventCode.TelCall : GlobalEventCode.SmsCall);
				FrameworkManager.getInstance().LSMsgCall(what, data);
			}
		});
		_view.addView(item, new LinearLayout.LayoutParams(-1, -2));
	}

	@Override
	public FormParameter getFormParameter() {
		FormParameter p = new FormParameter();
		p.setWidth(-1);
		p.setHeight(-2);
		p.setGravity(Gravity.BOTTOM);
		p.setColor(Color.parseColor("#90000000"));
		return p;
	}

	@Override
	public void init() {
		if (_view != null)
			return;
		_view = new LinearLayout(getContext());
		_view.setOrientation(LinearLayout.VERTICAL);
		_view.setBackgroundColor(Color.WHITE);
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
