/*
 * Pairs a form view with the frame that hosts it, a stacking level, and a nanoTime stamp taken
 * when the form is created or moved to a new level.
 */
package com.quarador.android;

import android.widget.FrameLayout;

public class Form {

	private LFView _view = null;
	private FrameLayout _frame = null;
	private int _level = 0;
	private long _showtime = 0L;

	public Form(LFView view, FrameLayout frame, int level) {
		_view = view;
		_frame = frame;
		_level = level;
		_showtime = System.nanoTime();
	}

	public LFView getView() {
		return _view;
	}

	public FrameLayout getFrame() {
		return _frame;
	}

	public int getLevel() {
		return _level;
	}

	public void setLevel(int level) {
		_level = level;
		// Re-stamped so that a form shown again at a level counts as newer than forms stamped
		// before it; nanoTime values only mean something when compared within one process.
		_showtime = System.nanoTime();
	}

	public long getShowTime() {
		return _showtime;
	}
}
