/*
 * Custom-drawn round player button. When stopped it shows a filled circle with a white triangle.
 * When playing it shows a rotating ring with an arrow. When docked it shows only a bar along the
 * docked edge. The owning form drives it through play(), which starts or stops the rotation, and
 * dock(), which picks the side; both just request a redraw and onDraw chooses what to paint. Sizes
 * are dp scaled by the framework density, and onMeasure reports a viewSize square.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.quarador.android.FrameworkManager;
import com.quarador.android.icon.LTriangleIcon;

public class LSimplePlayerView extends View{
	
	private Paint		paint				=	null;
	private Path		path				=	null;
	private RectF		rect				=	null;
	private LTriangleIcon	triangleIcon		=	null;
	private Animation	rotateAnimation		=	null;	//播放时显示旋转动画
	
	private float		density				=	1.0f;
	private float		viewSize			=	0.0f;	//view大小
	private float		borderWidth			=	0.0f;	//区域边框宽度
	private float		strokeWidth			=	0.0f;	//图标笔画宽度
	private float		rotation			=	0.0f;	//图标旋转角度
	private float		dockThickness		=	0.0f;	//贴边类型的停靠线条宽度
	
	private int			fillColor			=	0;		//区域填充颜色
	private int			ringColor			=	0;		//区域边框颜色
	private int			iconColor			=	0;		//图标颜色
	private int			fillAlpha			=	0;		//区域填充透明度
	private int			dockColor			=	0;		//停靠线条颜色
	private int			dockSide			=	0;		//停靠到的边：0 未停靠，1 右，2 下，3 左，4 上
	
	private boolean		playing				=	false;
	
	public LSimplePlayerView(Context context) 
	{
		super(context);
		initView();
	}
	
	private void initView(){
		try{
			density			=	FrameworkManager.getInstance().getDensity();
			viewSize		=	46 * density;
			borderWidth		=	0.2f * density;
			strokeWidth		=	4.0f * density;
			fillAlpha		=	220;
			dockThickness	=	4.0f * density;
			
			ringColor		=	Color.parseColor("#2296E7");
			fillColor		=	Color.parseColor("#2296E7");
			iconColor		=	Color.WHITE;
			dockColor		=	Color.parseColor("#2296E7");
			
			paint			=	new Paint();
			if(paint != null){
				paint.setAntiAlias(true);
			}
			path			=	new Path();
			rect			=	new RectF();
			triangleIcon	=	new LTriangleIcon(getContext());
			if(triangleIcon != null){
				triangleIcon.setBackgroundColor(Color.WHITE);
				triangleIcon.setBorderColor(Color.WHITE);
				triangleIcon.setRotate(90);
				triangleIcon.setScaleSize(0.22f);
				// measure(0, 0) passes an UNSPECIFIED spec so the icon picks its own size. layout
				// then gives it bounds, so draw() can be called on it here without adding it as a
				// child.
				triangleIcon.measure(0, 0);
				triangleIcon.layout(0, 0, triangleIcon.getMeasuredWidth(), triangleIcon.getMeasuredHeight());
			}
		}catch(Exception ex){}
	}
	
	private void startRotation(){
		if(rotateAnimation == null){
			// The Animation applies no transform itself. Each applyTransformation call adds 2
			// degrees to rotation and requests a redraw, so the spin speed follows the frame rate,
			// not the 40 s duration. Past 360 the angle resets to 0.
			rotateAnimation	=	new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					try{
						rotation	+=	2.0f;
						if(360.0f<rotation){
							rotation	=	0.0f;
						}
						postInvalidate();
					}catch(Exception ex){}
				}
			};
			if(rotateAnimation != null){
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setRepeatMode(Animation.RESTART);
				rotateAnimation.setDuration(40000L);
			}
		}
		// Cancels any running instance before restarting, so repeated play(true) calls do not
		// stack.
		stopRotation();
		if(rotateAnimation != null){
			startAnimation(rotateAnimation);
		}
	}
	
	private void stopRotation(){
		try{
			if(rotateAnimation != null){
				// With INFINITE repeats the animation never ends by itself, so once started,
				// cancel and clearAnimation run on every stop.
				if(!rotateAnimation.hasEnded()){
					rotateAnimation.cancel();
					clearAnimation();
				}
			}
		}catch(Exception ex){}
	}
	
	public void setSize(float value){
		viewSize		=	value * density;
		if(triangleIcon != null){
			// Icon scale follows the dp size: 38 gives 19/80 = 0.2375, close to the initial 0.22.
			triangleIcon.setScaleSize((value/2.0f)/80.0f);
			triangleIcon.measure(0, 0);
			triangleIcon.layout(0, 0, triangleIcon.getMeasuredWidth(), triangleIcon.getMeasuredHeight());
		}
	}
	
	public void playAnimation(boolean play){
		if(play){
			startRotation();
		}else{
			stopRotation();
		}
	}
	
	public void play(boolean play)
	{
		playing		=	play;
		playAnimation(play);
		postInvalidate();
	}
	
	public boolean isDocked(){
		return dockSide != 0;
	}
	
	public void dock(int side){
		dockSide	=	side;
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The parent's result is overwritten, so whatever spec is passed, the view is always a
			// viewSize square, truncated to int.
			setMeasuredDimension((int)viewSize, (int)viewSize);
		}catch(Exception ex){}
	}
	
	private void drawLoading(Canvas canvas){
		try{
			if(canvas != null && paint != null){
				canvas.save();
				// The spinner is drawn turned by the current angle about the centre, so the whole
				// ring and arrow rotate.
				canvas.rotate(rotation, viewSize/2, viewSize/2);
				{
					{//环形
						paint.reset();
						paint.setColor(iconColor);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(strokeWidth);
						// Ring radius is viewSize/8. For 38 dp at density 2, viewSize is 76 px,
						// giving a 9.5 px radius with an 8 px stroke.
						canvas.drawCircle(viewSize/2, viewSize/2, viewSize/8, paint);
					}
					{//箭头
						if(path != null){
							path.reset();
							// An open stroked polyline. It starts at the ring's rightmost point,
							// goes to a point above the ring, then runs right by two stroke
							// widths, forming the arrow hook.
							path.moveTo(viewSize/2+viewSize/8, viewSize/2);
							path.lineTo(viewSize/2+strokeWidth, viewSize/2-viewSize/8-strokeWidth*2);
							path.lineTo(viewSize/2+strokeWidth*3, viewSize/2-viewSize/8-strokeWidth*2);
							canvas.drawPath(path, paint);
						}
					}
				}
				canvas.restore();
			}
		}catch(Exception ex){}
	}
	
	private void drawIcon(Canvas canvas){
		try{
			if(canvas != null && paint != null && triangleIcon != null){
				canvas.save();
				canvas.rotate(0, viewSize/2, viewSize/2);
				{
					{
						// Centres the icon by translating half of the leftover space on each axis.
						canvas.translate((viewSize-triangleIcon.getWidth())/2.0f, (viewSize-triangleIcon.getHeight())/2.0f);
						triangleIcon.draw(canvas);
					}
				}
				canvas.restore();
			}
		}catch(Exception ex){}
	}
	
	private void drawBackground(Canvas canvas){
		try{
			if(canvas != null && paint != null){
				{//背景
					paint.setColor(fillColor);
					paint.setStyle(Paint.Style.FILL);
					// Alpha is set after setColor, because setColor also replaces the alpha with
					// the colour's own.
					paint.setAlpha(fillAlpha);
					canvas.drawCircle(viewSize/2, viewSize/2, viewSize/2, paint);
				}
				{//边框
					paint.reset();
					paint.setColor(ringColor);
					paint.setStrokeWidth(borderWidth);
					paint.setStyle(Paint.Style.STROKE);
					// Inset by half the border width so the stroke lies fully inside the view.
					canvas.drawCircle(viewSize/2, viewSize/2, viewSize/2-borderWidth/2.0f, paint);
				}
			}
		}catch(Exception ex){}
	}
	
	private void drawDockBar(Canvas canvas){
		try{
			if(canvas != null && rect != null && paint != null){
				paint.reset();
				paint.setColor(dockColor);
				paint.setStyle(Paint.Style.FILL);
				if( 1 == dockSide ){
					rect.set(viewSize-dockThickness, 0, viewSize, viewSize);
				}else if( 2 == dockSide ){
					rect.set(0, viewSize-dockThickness, viewSize, viewSize);
				}else if( 3 == dockSide ){
					rect.set(0, 0, dockThickness, viewSize);
				}else if( 4 == dockSide ){
					rect.set(0, 0, viewSize, dockThickness);
				}
				// Corners are rounded by half the thickness, giving a pill-shaped bar. A side
				// other than 1 to 4 leaves rect unchanged, so the previous bounds are redrawn.
				canvas.drawRoundRect(rect, dockThickness/2.0f, dockThickness/2.0f, paint);
			}
		}catch(Exception ex){}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try{
			if(canvas != null){
				// A docked view draws only the edge bar and hides the round button.
				if(dockSide == 0){
					drawBackground(canvas);
					if(playing){
						drawLoading(canvas);
					}else{
						drawIcon(canvas);
					}
				}else{
					drawDockBar(canvas);
				}
			}
		}catch(Exception ex){}
	}
	
	public void onDestroy(){
	}

}
