/*
 * Opens a URL inside a form shown through FrameworkManager. load builds an anonymous WebForm whose
 * init stacks a title bar above an LWebView. The web view then calls back into that same form
 * through IWebListener to hide the bar or change its text. init must run with a Context before
 * load, because load refuses to do anything while the stored context is null. The form releases
 * its web view in OnDestroy.
 */
package com.quarador.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.android.widget.LWebView;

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

	/**
	 * Returns false without showing anything when init never ran or url is null; otherwise it
	 * returns true once the form is handed to showForm. level is passed both to showForm and to
	 * the web view.
	 */
	public boolean load(final int level, final String url, final String title) {
		if (_context == null || url == null)
			return false;
		FrameworkManager.getInstance().showForm(_context, new WebForm(_context) {

			private LinearLayout _view = null;
			private TextView _titleview = null;
			private LWebView _web = null;

			@Override
			public FormParameter getFormParameter() {
				return new FormParameter();
			}

			@Override
			public void init() {
				_view = new LinearLayout(getContext());
				_view.setOrientation(LinearLayout.VERTICAL);
				_view.setBackgroundColor(Color.WHITE);
				_titleview = new TextView(getContext());
				_titleview.setText(title);
				_titleview.setGravity(Gravity.CENTER);
				_titleview.setTextColor(FrameworkManager.getInstance().getFormTitleTextColor());
				_titleview.setTextSize(FrameworkManager.getInstance().getFormTitleTextSize());
				_titleview.setBackgroundColor(FrameworkManager.getInstance().getFormTitleColor());
				// Width -1 is MATCH_PARENT. The title height from FrameworkManager is multiplied
				// by getDensity, so 44 at density 2.0 gives 88 pixels.
				_view.addView(_titleview, new LinearLayout.LayoutParams(-1, (int) (FrameworkManager.getInstance().getFormTitleHeight() * getDensity())));
				_web = new LWebView(getContext());
				_web.setFormLevel(level);
				// The form itself is the listener, which is how onWebTitleVisible and
				// onWebTitleChanged below reach _titleview.
				_web.setListener(this);
				// Height 0 with weight 1 lets the web view take all the vertical space left under
				// the title bar.
				_view.addView(_web, new LinearLayout.LayoutParams(-1, 0, 1f));
				// Runs before loadUrl, so whatever syncCookies sets up for this URL is in place
				// when loading starts.
				_web.syncCookies(url);
				_web.loadUrl(url);
			}

			@Override
			public void onWebTitleVisible(boolean visible) {
				_titleview.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onWebTitleChanged(String text) {
				_titleview.setText(text);
			}

			@Override
			public void OnDestroy() {
				super.OnDestroy();
				// _web stays null if init never ran, so the release is guarded.
				if (_web != null)
					_web.release();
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

	/**
	 * Joins LFView and IWebListener so one anonymous class in load can be both the shown form and
	 * the web view's listener.
	 */
	private abstract static class WebForm extends LFView implements IWebListener {

		public WebForm(Context context) {
			super(context);
		}
	}
}
