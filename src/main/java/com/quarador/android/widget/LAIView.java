/*
 * Result panel with a title bar showing the search text and a close button, a loading spinner, a
 * scrolling list and a more footer. Items may be added from any thread into a locked list. refresh
 * then posts to the main thread and builds views only for items not yet shown, and every
 * visibility change is posted the same way. Clicks on close, more and items go to the listener,
 * which destroy drops along with pending posts and items.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarador.android.UIManager;

import java.util.ArrayList;
import java.util.List;

public class LAIView extends LinearLayout {

	public interface ILAIViewListener {
		public void onLAIViewClose();

		public void onLAIViewMore();

		public <T> void onLAIViewItemClick(int ctrlType, T data);
	}

	/**
	 * One list entry; data is handed back unchanged with ctrlType when the entry is tapped.
	 */
	private class Item {
		int ctrlType;
		String title;
		String subtitle;
		Bitmap icon;
		Object data;
	}

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final List<Item> _items = new ArrayList<Item>();
	/**
	 * Number of items already turned into views; refresh resumes from here.
	 */
	private int _shown = 0;
	private TextView _searchview = null;
	private ProgressBar _loadingview = null;
	private LinearLayout _listview = null;
	private TextView _moreview = null;
	/**
	 * When true, taps on the more footer are ignored although it stays visible.
	 */
	private boolean _lockmore = false;
	private ILAIViewListener _listener = null;

	public LAIView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		LinearLayout title = new LinearLayout(context);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setBackgroundColor(Color.parseColor("#2296e7"));
		_searchview = new TextView(context);
		_searchview.setTextColor(Color.WHITE);
		_searchview.setTextSize(UIManager.getInstance().FontSize16);
		// Paddings and the icon size in this class are raw pixels, not scaled by density.
		_searchview.setPadding(30, 20, 30, 20);
		title.addView(_searchview, new LinearLayout.LayoutParams(0, -2, 1));
		TextView close = new TextView(context);
		close.setText("关闭");
		close.setTextColor(Color.WHITE);
		close.setPadding(30, 20, 30, 20);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onLAIViewClose();
			}
		});
		title.addView(close);
		addView(title, new LinearLayout.LayoutParams(-1, -2));
		_loadingview = new ProgressBar(context);
		_loadingview.setVisibility(View.GONE);
		addView(_loadingview, new LinearLayout.LayoutParams(-2, -2));
		ScrollView scroll = new ScrollView(context);
		_listview = new LinearLayout(context);
		_listview.setOrientation(VERTICAL);
		scroll.addView(_listview);
		// Weight 1 with zero height lets the list take all space left between title and footer.
		addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		_moreview = new TextView(context);
		_moreview.setText("更多");
		_moreview.setGravity(Gravity.CENTER);
		_moreview.setPadding(30, 20, 30, 20);
		_moreview.setVisibility(View.GONE);
		_moreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!_lockmore && _listener != null)
					_listener.onLAIViewMore();
			}
		});
		addView(_moreview, new LinearLayout.LayoutParams(-1, -2));
	}

	public void setListener(ILAIViewListener listener) {
		_listener = listener;
	}

	public void setSearch(String search) {
		_searchview.setText(search);
	}

	public void startLoading() {
		setVisible(_loadingview, true);
	}

	public void stopLoading() {
		setVisible(_loadingview, false);
	}

	public void setMoreVisible(boolean visible) {
		setVisible(_moreview, visible);
	}

	public void setLockMore(boolean lock) {
		_lockmore = lock;
	}

	/**
	 * Posting lets callers on background threads show or hide views; the change happens later, not
	 * on return.
	 */
	private void setVisible(final View view, final boolean visible) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public <T> void addItem(int ctrlType, String id, String title, String subtitle, Bitmap icon, T data) {
		Item item = new Item();
		item.ctrlType = ctrlType;
		item.title = title;
		item.subtitle = subtitle;
		item.icon = icon;
		item.data = data;
		// Lock shared with refresh and destroy so adds on other threads do not race the
		// main-thread loop.
		synchronized (_items) {
			_items.add(item);
		}
	}

	/**
	 * Counts every added item, including ones refresh has not yet shown.
	 */
	public int getCount() {
		return _items.size();
	}

	public void refresh() {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (_items) {
					// Appends only new items: with 3 shown and 5 added, items 3 and 4 are built
					// and _shown ends at 5.
					for (; _shown < _items.size(); _shown++) {
						_listview.addView(createItemView(_items.get(_shown)), new LinearLayout.LayoutParams(-1, -2));
					}
				}
			}
		});
	}

	private View createItemView(final Item item) {
		LinearLayout view = new LinearLayout(getContext());
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(30, 20, 30, 20);
		if (item.icon != null) {
			ImageView icon = new ImageView(getContext());
			icon.setImageBitmap(item.icon);
			view.addView(icon, new LinearLayout.LayoutParams(80, 80));
		}
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(VERTICAL);
		texts.setPadding(20, 0, 0, 0);
		TextView title = new TextView(getContext());
		title.setText(item.title);
		title.setTextColor(Color.parseColor("#333333"));
		title.setTextSize(UIManager.getInstance().FontSize16);
		texts.addView(title);
		TextView subtitle = new TextView(getContext());
		subtitle.setText(item.subtitle);
		subtitle.setTextColor(Color.parseColor("#999999"));
		subtitle.setTextSize(UIManager.getInstance().FontSize12);
		texts.addView(subtitle);
		view.addView(texts);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onLAIViewItemClick(item.ctrlType, item.data);
			}
		});
		return view;
	}

	public void destroy() {
		// Drops queued refresh and visibility posts so none run after destroy.
		_handler.removeCallbacksAndMessages(null);
		_listener = null;
		synchronized (_items) {
			_items.clear();
			// Resetting _shown means items added after destroy are shown from index 0.
			_shown = 0;
		}
	}
}
