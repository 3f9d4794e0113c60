package com.quarador.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LWebHelper {

	private static LWebHelper _instance = null;
	private Context _context = null;

	public static synchronized LWebHelper getInstance() {
		if (_instance == null)
			_instance = new LWebHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public boolean load(int level, final String url, final String title) {
		if (_context == null || url == null)
			return false;
		FrameworkManager.getInstance().showForm(_context, new LFView(_context) {

			private LinearLayout _view = null;

			@Override
			public FormParameter getFormParameter() {
				return new FormParameter();
			}

			@Override
			public void init() {
				_view = new LinearLayout(getContext());
				_view.setOrientation(LinearLayout.VERTICAL);
				_view.setBackgroundColor(Color.WHITE);
				TextView titleview = new TextView(getContext());
				titleview.setText(title);
				titleview.setGravity(Gravity.CENTER);
				titleview.setTextColor(FrameworkManager.getInstance().getFormTitleTextColor());
				titleview.setTextSize(FrameworkManager.getInstance().getFormTitleTextSize());
				titleview.setBackgroundColor(FrameworkManager.getInstance().getFormTitleColor());
				_view.addView(titleview, new LinearLayout.LayoutParams(-1, (int) (FrameworkManager.getInstance().getFormTitleHeight() * getDensity())));
				WebView web = new WebView(getContext());
				web.setWebViewClient(new WebViewClient());
				web.getSettings().setJavaScriptEnabled(true);
				_view.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
				web.loadUrl(url);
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
		}, level);
		return true;
	}
}
