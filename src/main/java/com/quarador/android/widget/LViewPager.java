/*
 * A frame that shows one child at a time and moves to the next or previous child on a horizontal
 * fling. Children fill the frame, and every child except the selected one is GONE. Flings are
 * detected both while intercepting and in the frame's own touch handling, so a swipe that starts
 * over a child still changes the page.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LViewPager extends FrameLayout {

	private int _selected = 0;
	private GestureDetector _detector = null;

	public LViewPager(Context context) {
		super(context);
		_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 != null && Math.abs(velocityX) > Math.abs(velocityY)) {
					// A left fling (negative X velocity) moves forward and a right fling moves
					// back. setSelected ignores indices out of range, so flinging past the first
					// or last page does nothing.
					setSelected(_selected + (velocityX < 0 ? 1 : -1));
					return true;
				}
				return false;
			}
		});
	}

	public void addItem(View view) {
		addView(view, new LayoutParams(-1, -1));
		// Visibility is reapplied so the new child stays hidden unless it is the selected one;
		// e.g. the first child added becomes visible at index 0.
		setSelected(_selected);
	}

	public void setSelected(int index) {
		if (index >= 0 && index < getChildCount()) {
			_selected = index;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isEnabled() && _detector.onTouchEvent(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		// A text field's cursor drag does not keep a swipe from the pager.
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While enabled, the view claims ACTION_DOWN so the later move and up events of the
		// gesture reach it and its detector.
		return isEnabled() && (_detector.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN) || super.onTouchEvent(event);
	}
}
