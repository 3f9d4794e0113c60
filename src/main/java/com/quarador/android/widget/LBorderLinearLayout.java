/*
 * A LinearLayout that draws a border on top of its children. When all four sides are enabled it
 * draws a rounded rectangle; otherwise it draws straight lines for the chosen sides. The setters
 * take sizes in dp and store them in pixels using the framework density (or 1 if that is not
 * positive), and each setter invalidates so the change appears on the next draw.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.LinearLayout;

import com.quarador.android.FrameworkManager;

public class LBorderLinearLayout extends LinearLayout {

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _density = 1f;
	private float _radius = 0f;
	private float _strokewidth = 1f;
	private int _bordercolor = 0xFFDDDDDD;
	/**
	 * -1 means no alpha override, so the alpha already in _bordercolor is used as is.
	 */
	private int _borderalpha = -1;
	private boolean _left = true;
	private boolean _top = true;
	private boolean _right = true;
	private boolean _bottom = true;

	public LBorderLinearLayout(Context context) {
		super(context);
		_density = FrameworkManager.getInstance().getDensity() > 0 ? FrameworkManager.getInstance().getDensity() : 1f;
		_strokewidth = _density;
		setWillNotDraw(false);
	}

	public void setFilletRadius(float val) {
		_radius = val * _density;
		invalidate();
	}

	public void setBorderColor(int color) {
		_bordercolor = color;
		invalidate();
	}

	public void setBorderAlpha(int alpha) {
		_borderalpha = alpha;
		invalidate();
	}

	public void setStrokeWidth(float width) {
		_strokewidth = width * _density;
		invalidate();
	}

	public void setBorderVisibility(boolean left, boolean top, boolean right, boolean bottom) {
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the border lies over them.
		super.dispatchDraw(canvas);
		try {
			_paint.setColor(_bordercolor);
			if (_borderalpha >= 0)
				_paint.setAlpha(_borderalpha);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(_strokewidth);
			// Lines are inset by half the stroke so the whole stroke falls inside the view; e.g. a
			// 3px stroke is centred 1.5px from each edge instead of being half clipped.
			float h = _strokewidth / 2f;
			// Rounded corners apply only in the four-side case; partial borders are straight lines
			// that ignore _radius.
			if (_left && _top && _right && _bottom) {
				canvas.drawRoundRect(new RectF(h, h, getWidth() - h, getHeight() - h), _radius, _radius, _paint);
			} else {
				if (_left)
					canvas.drawLine(h, 0, h, getHeight(), _paint);
				if (_top)
					canvas.drawLine(0, h, getWidth(), h, _paint);
				if (_right)
					canvas.drawLine(getWidth() - h, 0, getWidth() - h, getHeight(), _paint);
				if (_bottom)
					canvas.drawLine(0, getHeight() - h, getWidth(), getHeight() - h, _paint);
			}
		} catch (Exception err) {
		} finally {
		}
	}
}
