/*
 * Square play/pause toggle drawn in white: status 0 draws a play triangle, status 1 two pause
 * bars. Clicks flip the status and notify the listener, while start and stop set it from code
 * without notifying.
 */
package com.quarador.android.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.quarador.android.FrameworkManager;

public class LPlayerIcon extends View implements View.OnClickListener {

	public interface ILPlayerIconListener {
		public void onLPlayerIconStatusChanged(View view, int status);
	}

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ILPlayerIconListener _listener = null;
	private float _scale = 1f;
	/**
	 * Only 0 and 1 are ever assigned here; onDraw treats any value other than 1 as play.
	 */
	private int _status = 0;

	public LPlayerIcon(Context context) {
		super(context);
		_paint.setColor(Color.WHITE);
		setOnClickListener(this);
	}

	public void setScaleSize(float scale) {
		_scale = scale;
		requestLayout();
	}

	public void setListener(ILPlayerIconListener listener) {
		_listener = listener;
	}

	public void start() {
		_status = 1;
		invalidate();
	}

	public void stop() {
		_status = 0;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		_status = (1 == _status) ? 0 : 1;
		invalidate();
		if (_listener != null)
			_listener.onLPlayerIconStatusChanged(this, _status);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs; side length is 80 times density times scale, e.g.
		// density 2 and scale 1.5 give 240 pixels.
		int size = (int) (80 * FrameworkManager.getInstance().getDensity() * _scale);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		if (1 == _status) {
			// Pause bars span 25–42% and 58–75% of the width, leaving a 16% gap.
			canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, _paint);
			canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, _paint);
		} else {
			Path path = new Path();
			path.moveTo(w * 0.3f, h * 0.2f);
			path.lineTo(w * 0.8f, h * 0.5f);
			path.lineTo(w * 0.3f, h * 0.8f);
			path.close();
			canvas.drawPath(path, _paint);
		}
	}
}
