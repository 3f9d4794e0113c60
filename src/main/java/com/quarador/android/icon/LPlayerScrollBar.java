/*
 * Horizontal progress bar for 0–100 values: touches move the white filled part live and report the
 * final value to the listener only when the finger lifts.
 */
package com.quarador.android.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.quarador.android.FrameworkManager;

public class LPlayerScrollBar extends View {

	public interface ILPlayerScrollBarListener {
		public void onLPlayerScrollBarChanged(View view, float value);
	}

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ILPlayerScrollBarListener _listener = null;
	private float _progress = 0f;

	public LPlayerScrollBar(Context context) {
		super(context);
	}

	public void setListener(ILPlayerScrollBarListener listener) {
		_listener = listener;
	}

	public void setProgress(float progress) {
		// Clamps to 0–100, so a touch dragged past either edge pins the bar at an end.
		_progress = Math.max(0f, Math.min(100f, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (20 * FrameworkManager.getInstance().getDensity()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Guard avoids dividing by zero before layout; x 150 on a 300-pixel bar gives 50.
		if (getWidth() > 0) {
			setProgress(event.getX() * 100f / getWidth());
			if (event.getAction() == MotionEvent.ACTION_UP && _listener != null)
				_listener.onLPlayerScrollBarChanged(this, _progress);
		}
		// Returning true for every event keeps move and up events coming after the down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		// Line thickness is a sixth of the height, at least 2 pixels.
		_paint.setStrokeWidth(Math.max(2f, getHeight() / 6f));
		_paint.setColor(Color.GRAY);
		canvas.drawLine(0, y, getWidth(), y, _paint);
		_paint.setColor(Color.WHITE);
		canvas.drawLine(0, y, getWidth() * _progress / 100f, y, _paint);
	}
}
