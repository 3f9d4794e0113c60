/*
 * Bordered view that draws one line of text in black at the 16 size scaled by density, starting at
 * the left padding. Measuring sizes the width to padding plus text width and the height to padding
 * plus line height plus 5dp above and below. getTextHeight also stores _baseline, and onDraw reads
 * it to centre the text vertically, so the text sits correctly only after a measure pass. setText
 * asks for a new layout and a redraw, because the measured width depends on the text.
 */
package com.quarador.sgp.phone.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.quarador.android.FrameworkManager;
import com.quarador.android.UIManager;
import com.quarador.android.widget.LBorderView;

public class LEditView extends LBorderView
{
	private Paint _paint = null;
	private TextPaint _textpaint = null;
	/**
	 * Screen density from the framework; every dp-based size here is multiplied by it.
	 */
	private float _density = 1.0f;
	
	private float _textsize = 0.0f;
	private int _textcolor = 0;
	private int _cursorcolor = 0;
	private float _cursorstrockwidth = 0.0f;
	
	/**
	 * Each of the two inner margins is 5dp and is added around the font's line height.
	 */
	private float _innertop = 0.0f;
	private float _innerbottom = 0.0f;
	
	/**
	 * Offset from the view's vertical centre down to the text baseline. Only getTextHeight writes
	 * it.
	 */
	private float _baseline = 0.0f;
	
	private String _text = null;
	
	private boolean _singleline = true;
	
	private TextUtils.TruncateAt _truncateat = null;
	
	public LEditView(Context context)
	{
		super(context);
		_density = FrameworkManager.getInstance().getDensity();
		init();
	}
	
	private void init()
	{
		try
		{
			_innertop = 5.0f * _density;
			_innerbottom = 5.0f * _density;
			
			_textsize = UIManager.getInstance().FontSize16 * _density;
			_textcolor = Color.BLACK;
			
			_paint = new Paint();
			if(_paint != null)
			{
				_paint.setAntiAlias(true);
			}
			
			_textpaint = new TextPaint();
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
	}
	
	public void setText(String text)
	{
		_text = text;
		requestLayout();
		invalidate();
	}
	
	public void setEllipsize(TextUtils.TruncateAt at)
	{
		_truncateat = at;
	}
	
	private float getTextWidth()
	{
		try
		{
			// Null or empty text measures as 0, so unbounded width is just the padding.
			if(TextUtils.isEmpty(_text))
			{
				return 0.0f;
			}
			
			if(_textpaint != null)
			{
				_textpaint.setTextSize(_textsize);
				return _textpaint.measureText(_text);
			}
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
		return 0.0f;
	}
	
	private float getTextHeight()
	{
		try
		{
			if(_textpaint != null)
			{
				_textpaint.setTextSize(_textsize);
				Paint.FontMetrics fm = _textpaint.getFontMetrics();
				if(fm != null)
				{
					// Half the font box minus its bottom. For example, top -40 and bottom 10 give
					// 25 - 10 = 15. Drawing at centre + 15 puts the box from centre - 25 to centre
					// + 25, which centres it.
					_baseline = (((fm.bottom - fm.top) / 2) - fm.bottom);
					// Example at density 2: ascent -37.1 and descent 9.8 give ceil(46.9) = 47, so
					// 10 + 47 + 10 = 67px.
					return _innertop + (float)Math.ceil(fm.descent - fm.ascent) + _innerbottom;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
		return 0.0f;
	}
	
	private int measureWidth(int suggestedWidth,int measureSpec)
	{
		int size = suggestedWidth;
		
		int mode = MeasureSpec.getMode(measureSpec);
		int val = MeasureSpec.getSize(measureSpec);
		
		switch(mode)
		{
		// Takes the larger of the suggested minimum and the limit, then caps it at the content
		// width. For example, min 0, limit 600, text 200 and padding 20+20 give max(0, 600) = 600,
		// then min(600, 240) = 240.
		case MeasureSpec.AT_MOST:
			size = Math.max(size, val);

			size = Math.min(size, (int)(getPaddingLeft() + getTextWidth() + getPaddingEnd()));
			break;
		case MeasureSpec.EXACTLY:
			size = val;
			break;
		// Unbounded width ignores the suggested minimum and uses only padding plus text width.
		case MeasureSpec.UNSPECIFIED:
			size = (int)(getPaddingLeft() + getTextWidth() + getPaddingEnd());
			break;
		// Any other mode keeps the suggested minimum.
		default:
			break;
		}
		
		return size;
	}
	
	private int measureHeight(int suggestedHeight,int measureSpec)
	{
		int size = suggestedHeight;
		
		int mode = MeasureSpec.getMode(measureSpec);
		int val = MeasureSpec.getSize(measureSpec);
		
		switch(mode)
		{
		case MeasureSpec.AT_MOST:
			// getTextHeight also refreshes _baseline, so every mode calls it.
			size = (int)(getPaddingTop() + getTextHeight() + getPaddingBottom());
			break;
		case MeasureSpec.EXACTLY:
			getTextHeight();
			size = val;
			break;
		case MeasureSpec.UNSPECIFIED:
			size = (int)(getPaddingTop() + getTextHeight() + getPaddingBottom());
			break;
		default:
			break;
		}
		
		return size;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			// The base measure runs first, and its result is then replaced by
			// setMeasuredDimension.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(measureWidth(getSuggestedMinimumWidth(), widthMeasureSpec),measureHeight(getSuggestedMinimumHeight(), heightMeasureSpec));
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(canvas != null)
		{
			try
			{
				if(!TextUtils.isEmpty(_text))
				{
					if(_textpaint != null)
					{
						_textpaint.setTextSize(_textsize);
						_textpaint.setColor(_textcolor);
						
						// Text starts at the left padding. Vertical placement depends on
						// _baseline from the last measure.
						canvas.drawText(_text, getPaddingLeft(), (getHeight() / 2) + _baseline, _textpaint);
					}
				}
				// Base class drawing runs after the text, so anything it paints lands on top of
				// the text.
				super.onDraw(canvas);
			}
			catch(Exception ex)
			{
				
			}
			finally
			{
				
			}
		}
	}
}
