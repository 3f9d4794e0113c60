/*
 * A vertical progress panel showing title, task and step texts, a 0–100 horizontal bar, and then
 * size, speed and elapsed-time lines, in that order. The size and progress setters post their view
 * updates to a main-looper handler, so they can be called from a worker thread. The view is itself
 * the runnable of a once-per-second tick started by startTime. Each tick updates speed while speed
 * is on and elapsed time while either flag is on, then reposts itself; destroy clears both flags
 * and removes the pending tick.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarador.android.UIManager;

import java.util.Locale;

public class LTaskView extends LinearLayout implements Runnable {

	private TextView _titleview = null;
	private TextView _taskview = null;
	private TextView _stepview = null;
	private TextView _sizeview = null;
	private TextView _speedview = null;
	private TextView _timeview = null;
	private ProgressBar _progressview = null;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private long _totalsize = 0L;
	private long _currentsize = 0L;
	private long _lastsize = 0L;
	private long _starttime = 0L;
	private boolean _timing = false;
	private boolean _speeding = false;

	public LTaskView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(30, 20, 30, 20);
		_titleview = text(UIManager.getInstance().FontSize17);
		_taskview = text(UIManager.getInstance().FontSize15);
		_stepview = text(UIManager.getInstance().FontSize14);
		_progressview = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		_progressview.setMax(100);
		// Raw 600px width and wrap-content height; the bar sits between the step and size lines.
		addView(_progressview, new LinearLayout.LayoutParams(600, -2));
		_sizeview = text(UIManager.getInstance().FontSize12);
		_speedview = text(UIManager.getInstance().FontSize12);
		_timeview = text(UIManager.getInstance().FontSize12);
	}

	/**
	 * Each label is added to the layout as it is created, so the call order in the constructor
	 * sets the on-screen order.
	 */
	private TextView text(float size) {
		TextView view = new TextView(getContext());
		view.setTextSize(size);
		view.setTextColor(Color.parseColor("#333333"));
		addView(view);
		return view;
	}

	public void setTitle(String title) {
		_titleview.setText(title);
	}

	public void setTask(String task) {
		_taskview.setText(task);
	}

	public void setStep(String step) {
		_stepview.setText(step);
	}

	public void setTitleVisible(boolean visible) {
		_titleview.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setSpeedVisible(boolean visible) {
		_speedview.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTotalSize(long size) {
		_totalsize = size;
		// One shared runnable draws both sizes, so a post after either change shows the latest
		// pair.
		_handler.post(_showsize);
	}

	public void setCurrentSize(long size) {
		_currentsize = size;
		_handler.post(_showsize);
	}

	public void setProgress(final int progress) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				_progressview.setProgress(progress);
			}
		});
	}

	private final Runnable _showsize = new Runnable() {

		@Override
		public void run() {
			// Bytes are shown as KB with one decimal; e.g. 1536 of 10240 bytes reads 1.5KB/10.0KB.
			_sizeview.setText(String.format(Locale.getDefault(), "%.1fKB/%.1fKB", _currentsize / 1024f, _totalsize / 1024f));
		}
	};

	public void startTime() {
		_starttime = System.currentTimeMillis();
		_timing = true;
		// Removing any pending tick first keeps repeated startTime calls from running two ticks at
		// once.
		_handler.removeCallbacks(this);
		_handler.postDelayed(this, 1000);
	}

	public void stopTime() {
		_timing = false;
	}

	/**
	 * Speed is measured from the current size onward, but it is only displayed while the tick
	 * runs, so startTime must also have been called.
	 */
	public void startSpeed() {
		_lastsize = _currentsize;
		_speeding = true;
	}

	public void stopSpeed() {
		_speeding = false;
	}

	@Override
	public void run() {
		if (_speeding) {
			// Speed is the growth since the previous tick, about one second earlier, clamped at
			// zero if the size went down; e.g. going from 204800 to 512000 bytes shows 300.0KB/s.
			_speedview.setText(String.format(Locale.getDefault(), "%.1fKB/s", Math.max(0, _currentsize - _lastsize) / 1024f));
			_lastsize = _currentsize;
		}
		// Elapsed time is whole seconds since startTime. Once both flags are off, the tick does
		// not repost, so the loop ends on its next run.
		if (_timing || _speeding) {
			_timeview.setText(((System.currentTimeMillis() - _starttime) / 1000) + "s");
			_handler.postDelayed(this, 1000);
		}
	}

	public void destroy() {
		_timing = false;
		_speeding = false;
		_handler.removeCallbacks(this);
	}
}
