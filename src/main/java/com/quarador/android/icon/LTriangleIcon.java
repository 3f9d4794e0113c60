/*
 * Square icon that draws an upward-pointing triangle, filled then outlined, rotated about its
 * centre by a whole number of degrees.
 */
package com.quarador.android.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.quarador.android.FrameworkManager;

public class LTriangleIcon extends View {

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Both colours start as 0, which is fully transparent, so nothing shows until they are set.
	 */
	private int _fillcolor = 0;
	private int _bordercolor = 0;
	private float _scale = 1f;
	private int _rotate = 0;

	public LTriangleIcon(Context context) {
		super(context);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Overridden to set the triangle's fill instead of the view background; the view itself
		// stays unpainted.
		_fillcolor = color;
		invalidate();
	}

	public void setBorderColor(int color) {
		_bordercolor = color;
		invalidate();
	}

	public void setRotate(int rotate) {
		_rotate = rotate;
		invalidate();
	}

	public void setScaleSize(float scale) {
		_scale = scale;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Same sizing as the player icon: 80 times density times scale, ignoring the parent's
		// constraints.
		int size = (int) (80 * FrameworkManager.getInstance().getDensity() * _scale);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Save and restore keep the rotation from leaking into later drawing on this canvas.
		canvas.save();
		canvas.rotate(_rotate, w / 2f, h / 2f);
		Path path = new Path();
		path.moveTo(w / 2f, 0);
		path.lineTo(w, h);
		path.lineTo(0, h);
		path.close();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(_fillcolor);
		canvas.drawPath(path, _paint);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setColor(_bordercolor);
		canvas.drawPath(path, _paint);
		canvas.restore();
	}
}
