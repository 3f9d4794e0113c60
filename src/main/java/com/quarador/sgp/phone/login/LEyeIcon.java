/*
 * Eye-shaped icon drawn from paths, with two looks. FILL draws a filled almond with a circular
 * hole cut out, its outline, and a filled pupil. STROKE draws the almond outline and a ring.
 * doChange toggles between them and getStatus reports 1 for FILL and 0 otherwise. The default edge
 * is 80dp times _scale, and the colour and 0.8dp stroke are set in init. The paths are built on
 * the first draw from the size at that moment and then cached. A later setScaleSize changes the
 * measured size but not the drawn shapes, so the scale has to be set before the icon is first
 * drawn.
 */
package com.quarador.sgp.phone.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.view.View;

import com.quarador.android.FrameworkManager;

public class LEyeIcon extends View
{
	public static enum Type
	{
		STROKE,
		FILL
	};
	
	private Paint _paint = null;
	private Path _path = null;
	private Path _cutpath = null;
	private Path _pupilpath = null;
	private Path _ringpath = null;
	
	private float _density = 1.0f;
	
	/**
	 * Base edge length in pixels, 80dp by default; measuring and path building both multiply it by
	 * _scale.
	 */
	private float _size = 0.0f;
	private float _scale = 1.0f;
	private float _strokewidth = 1.0f;
	private int _color = Color.TRANSPARENT;
	
	/**
	 * Starts as FILL, so getStatus returns 1 until the type changes.
	 */
	private Type _type = Type.FILL;
	
	public LEyeIcon(Context context)
	{
		super(context);
		init();
	}
	
	private void init()
	{
		try
		{
			_density = FrameworkManager.getInstance().getDensity();
			_size = 80.0f * _density;
			_strokewidth = 0.8f * _density;
			_color = Color.parseColor("#2296E7");
			_paint = new Paint();
			if(_paint != null)
			{
				_paint.setAntiAlias(true);
			}
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
	}
	
	private void initPath()
	{
		try
		{
			// Edge of the square the shapes fill. For example, density 2 and scale 0.5 give 80 * 2
			// * 0.5 = 80px.
			float scaled = _size * _scale;
			
			if(_path == null)
			{
				_path = new Path();
				if(_path != null)
				{
					// Two quadratic curves from left-middle to right-middle, with control points
					// at top-middle and bottom-middle. At 80px they run from (0,40) to (80,40) and
					// peak at y = 20 and y = 60.
					_path.moveTo(0.0f, scaled / 2);
					_path.quadTo(scaled / 2, 0.0f, scaled, scaled / 2);
					
					_path.moveTo(0.0f, scaled / 2);
					_path.quadTo(scaled / 2, scaled, scaled, scaled / 2);
				}
			}
			
			if(_cutpath == null)
			{
				_cutpath = new Path();
				if(_cutpath != null)
				{
					// Hole radius is a quarter of the edge, which is 20 at 80px. It is cut out of
					// the filled almond.
					_cutpath.addCircle(scaled / 2, scaled / 2, scaled / 4, Path.Direction.CW);
				}
			}
			
			if(_pupilpath == null)
			{
				_pupilpath = new Path();
				if(_pupilpath != null)
				{
					// Pupil radius is a sixth of the edge, about 13.3 at 80px. It is smaller than
					// the hole, so a gap shows around it.
					_pupilpath.addCircle(scaled / 2, scaled / 2, scaled / 6, Path.Direction.CW);
				}
			}
			
			if(_ringpath == null)
			{
				_ringpath = new Path();
				if(_ringpath != null)
				{
					// Ring radius for STROKE is a fifth of the edge, which is 16 at 80px.
					_ringpath.addCircle(scaled / 2, scaled / 2, scaled / 5, Path.Direction.CW);
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
	}
	
	public void setScaleSize(float f)
	{
		// Neither requests layout nor redraws, and paths already built keep their old size.
		_scale = f;
	}
	
	public void setStrokeWidth(float width)
	{
		_strokewidth = width;
	}
	
	public void doChange()
	{
		if(Type.FILL == _type)
		{
			_type = Type.STROKE;
		}
		else
		{
			_type = Type.FILL;
		}
		// postInvalidate allows the toggle to be called from threads other than the UI thread.
		postInvalidate();
	}
	
	public int getStatus()
	{
		if(Type.FILL == _type)
		{
			return 1;
		}
		return 0;
	}
	
	public void setType(Type type)
	{
		// Redraws only when the type really changes.
		if(_type != type)
		{
			_type = type;
			postInvalidate();
		}
	}
	
	public Type getType()
	{
		return _type;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int wsize = 0;
			int hsize = 0;
			int wmode = MeasureSpec.getMode(widthMeasureSpec);
			// The width mode decides both dimensions, and the height mode is not read. Only
			// EXACTLY uses the height spec's size.
			switch(wmode)
			{
			case MeasureSpec.UNSPECIFIED:
				wsize = (int)(_size * _scale);
				hsize = (int)(_size * _scale);
				break;
			case MeasureSpec.AT_MOST:
				wsize = (int)(_size * _scale);
				hsize = (int)(_size * _scale);
				break;
			case MeasureSpec.EXACTLY:
				wsize = MeasureSpec.getSize(widthMeasureSpec);
				hsize = MeasureSpec.getSize(heightMeasureSpec);
				break;
			}
			// Each side is at least the scaled edge. For example, EXACTLY 50x50 with a scaled edge
			// of 80 still measures 80x80.
			setMeasuredDimension(_size * _scale > wsize ? (int)(_size * _scale) : wsize, _size * _scale > hsize ? (int)(_size * _scale) : hsize);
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
		try
		{
			// Builds each path on the first draw only; after that the cached paths are reused.
			initPath();
			if(canvas != null && _paint != null)
			{
				_paint.setAntiAlias(true);
				
				if(Type.FILL == _type)
				{
					canvas.save();
					_paint.setStyle(Paint.Style.FILL);
					_paint.setColor(_color);
					if(_cutpath != null)
					{
						// DIFFERENCE leaves the hole unpainted, and save/restore keeps this clip
						// from reaching the outline and pupil.
						canvas.clipPath(_cutpath, Region.Op.DIFFERENCE);
					}
					if(_path != null)
					{
						canvas.drawPath(_path, _paint);
					}
					canvas.restore();
					
					canvas.save();
					// The outline is drawn without the clip, so it closes the almond edge over
					// both curves.
					_paint.setStyle(Paint.Style.STROKE);
					_paint.setColor(_color);
					_paint.setStrokeWidth(_strokewidth);
					if(_path != null)
					{
						canvas.drawPath(_path, _paint);
					}
					canvas.restore();
					
					canvas.save();
					_paint.setStyle(Paint.Style.FILL);
					_paint.setColor(_color);
					if(_pupilpath != null)
					{
						canvas.drawPath(_pupilpath, _paint);
					}
					canvas.restore();
				}
				// The two types cannot both be set, so only one of these two blocks runs per draw.
				if(Type.STROKE == _type)
				{
					_paint.setStyle(Paint.Style.STROKE);
					_paint.setStrokeWidth(_strokewidth);
					_paint.setColor(_color);
					
					if(_path != null)
					{
						canvas.drawPath(_path, _paint);
					}
					if(_ringpath != null)
					{
						canvas.drawPath(_ringpath, _paint);
					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			
		}
	}
}
