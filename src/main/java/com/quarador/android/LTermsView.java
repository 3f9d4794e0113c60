/*
 * Full-screen translucent overlay with a centred white panel. The panel holds a WebView for the
 * terms page, an optional list of link rows that load other pages into the WebView, and a row of
 * disagree and agree buttons. Both buttons and the back key report through one
 * ILTermsViewListener, with 1 for agree and 0 otherwise. The row style setters affect only rows
 * added after they are called.
 */
package com.quarador.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.android.widget.LBorderLinearLayout;

public class LTermsView extends LinearLayout implements ILKeyBackListener {

	public interface ILTermsViewListener {
		public void onLTermsViewFinish(int result);
	}

	private WebView _webview = null;
	private LinearLayout _itemview = null;
	private ILTermsViewListener _listener = null;
	private int _itemgravity = Gravity.START;
	private float _itemtextsize = 0f;
	private int _itemtextcolor = 0;
	private int[] _itemmargins = new int[]{0, 0, 0, 0};

	public LTermsView(Context context, int width, int height) {
		super(context);
		float density = FrameworkManager.getInstance().getDensity();
		setGravity(Gravity.CENTER);
		// The colour is black at partial opacity. setClickable(true) consumes taps so they do not
		// reach the views under the overlay.
		setBackgroundColor(Color.parseColor("#90000000"));
		setClickable(true);

		LBorderLinearLayout panel = new LBorderLinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		panel.setFilletRadius(4f);
		panel.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));
		// Width and height are in dp, and 0 or less means MATCH_PARENT (-1). For example, 300 at
		// density 2 gives 600 px.
		addView(panel, new LinearLayout.LayoutParams(width > 0 ? (int) (width * density) : -1, height > 0 ? (int) (height * density) : -1));

		_webview = new WebView(context);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		_webview.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 lets the WebView fill whatever space the link rows and the button
		// row leave.
		panel.addView(_webview, new LinearLayout.LayoutParams(-1, 0, 1f));

		_itemview = new LinearLayout(context);
		_itemview.setOrientation(LinearLayout.VERTICAL);
		panel.addView(_itemview, new LinearLayout.LayoutParams(-1, -2));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.CENTER);
		panel.addView(buttons, new LinearLayout.LayoutParams(-1, (int) (44 * density)));
		// The labels read disagree and agree, and they map to results 0 and 1.
		buttons.addView(button("不同意", Color.parseColor("#999999"), 0), new LinearLayout.LayoutParams(0, -1, 1f));
		buttons.addView(button("同意", Color.parseColor("#2296e7"), 1), new LinearLayout.LayoutParams(0, -1, 1f));
	}

	private TextView button(String text, int color, final int result) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(color);
		view.setTextSize(UIManager.getInstance().FontSize16);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onLTermsViewFinish(result);
			}
		});
		return view;
	}

	public void setListener(ILTermsViewListener listener) {
		_listener = listener;
	}

	public void setItemGravity(int gravity) {
		_itemgravity = gravity;
	}

	public void setItemTextSize(float size) {
		_itemtextsize = size;
	}

	public void setItemTextColor(int color) {
		_itemtextcolor = color;
	}

	public void setItemMargins(int left, int top, int right, int bottom) {
		_itemmargins = new int[]{left, top, right, bottom};
	}

	public void addItem(String title, final String url) {
		TextView view = new TextView(getContext());
		view.setText(title);
		view.setGravity(_itemgravity);
		// Falls back to FontSize14 and the blue link colour when no size or colour was set.
		// Because colour 0 means unset, a fully transparent colour cannot be chosen.
		view.setTextSize(_itemtextsize > 0 ? _itemtextsize : UIManager.getInstance().FontSize14);
		view.setTextColor(_itemtextcolor != 0 ? _itemtextcolor : Color.parseColor("#2296e7"));
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadUrl(url);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		// Margins are in raw pixels, in the order left, top, right, bottom given to
		// setItemMargins.
		lp.setMargins(_itemmargins[0], _itemmargins[1], _itemmargins[2], _itemmargins[3]);
		_itemview.addView(view, lp);
	}

	public void loadUrl(String url) {
		_webview.loadUrl(url);
	}

	@Override
	public boolean onLKeyBack(int keyCode, KeyEvent event) {
		// The back key first walks back through the WebView history; only when there is no history
		// does it count as disagree.
		if (_webview.canGoBack()) {
			_webview.goBack();
			return true;
		}
		// Reports 0 only while this view and its parent are visible. When the overlay is hidden,
		// it returns false so the back key passes on to other handlers.
		if (getVisibility() == View.VISIBLE && getParent() != null && ((View) getParent()).getVisibility() == View.VISIBLE) {
			if (_listener != null)
				_listener.onLTermsViewFinish(0);
			return true;
		}
		return false;
	}
}
