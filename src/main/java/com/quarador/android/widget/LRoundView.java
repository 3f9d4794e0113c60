/*
 * Draws an anti-aliased circle centred in a LinearLayout whose own background is kept transparent,
 * so the colour given to setColor or setBackgroundColor becomes the circle's paint colour instead.
 * updatePaint derives the radius from the measured size, and it runs after every measure and on
 * each colour or stroke change. onDraw then applies the stored alpha and draws the circle.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.quarador.android.FrameworkManager;

public class LRoundView extends LinearLayout
{
	private float		density		=	1.0f;
	private int			type		=	0;
	private int			color		=	Color.GRAY;
	private Paint		paint		=	null;
	private float		radius		=	0;
	private float 		strokeWidth	=	1.0f;
	private int 		alpha		=	255;//不透明度 0，全部透明，255，全部不透明
	
	public void setAlpha(int value){
		alpha = value;
		invalidate();
	}
	
	public void OnDestroy(){
		paint	=	null;
	}
	
	public void setStrokeWidth(float value){
		// Stroke width is given in dp and scaled by density here. updatePaint then recomputes the
		// radius so that a wider stroke still fits inside the bounds.
		strokeWidth	=	density*value;
		updatePaint();
		invalidate();
	}
	
	public void setPaintStyle(Paint.Style mStyle){
		if(paint != null){
			paint.setStyle(mStyle);
		}
		invalidate();
	}
	
	
	public LRoundView(Context context) 
	{
		super(context);
		initView();
	}
	
	private void initView(){
		try{
			density		=	FrameworkManager.getInstance().getDensity();
			super.setBackgroundColor(Color.TRANSPARENT);
			
			strokeWidth	=	1.0f*density;
			
			paint	=	new Paint();
			if(paint != null){
				paint.setAntiAlias(true);//抗锯齿
				paint.setStyle(Paint.Style.FILL);
			}
		}catch(Exception ex){}
	}

	public void setType(int type){
		this.type	=	type;
		invalidate();
	}
	
	public void setColor(int color){
		this.color	=	color;
		updatePaint();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updatePaint();
	}
	
	@Override
	public void setBackgroundColor(int color){
		this.color	=	color;
		updatePaint();
		invalidate();
	}
	
	private void updatePaint(){
		try{
			// Half the shorter side minus half the stroke keeps a stroked ring inside the view.
			// For a 100x60 px view with a 2 px stroke, the radius is 60/2 - 1 = 29. The integer
			// division applies before the float subtraction.
			radius				=	Math.min(getMeasuredHeight(),getMeasuredWidth())/2-strokeWidth/2;
			if(paint != null){
				paint.setStrokeWidth(strokeWidth);
				paint.setColor(color);
			}
		}catch(Exception ex){}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try{
			if(paint != null && canvas != null){
				paint.setAlpha(alpha);
				// Only type 0 paints a circle; any other value leaves the view empty apart from
				// its children.
				if(type == 0){
					canvas.drawCircle(getWidth()/2, getHeight()/2, radius, paint); 
				}
			}	
			super.onDraw(canvas);
		}catch(Exception ex){
		}
	}
}
