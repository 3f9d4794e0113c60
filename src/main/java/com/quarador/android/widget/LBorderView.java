/*
 * A plain view that draws one line along its bottom edge. The stroke is one density unit wide, and
 * its colour and alpha are read from the framework once, at construction.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.quarador.android.FrameworkManager;

public class LBorderView extends View {

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _strokewidth = 1f;

	public LBorderView(Context context) {
		super(context);
		_strokewidth = FrameworkManager.getInstance().getDensity();
		_paint.setColor(FrameworkManager.getInstance().getBorderLineColor());
		_paint.setAlpha(FrameworkManager.getInstance().getBorderLineAlpha());
		_paint.setStrokeWidth(_strokewidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Centring the line half a stroke above the bottom keeps the whole stroke inside the
			// view's height.
			float y = getHeight() - _strokewidth / 2f;
			canvas.drawLine(0, y, getWidth(), y, _paint);
		} catch (Exception e) {
		}
	}
}
