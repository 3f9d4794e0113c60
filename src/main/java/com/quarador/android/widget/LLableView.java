/*
 * Draws a labelled text field: a TextView whose own text sits between an optional title column on
 * the left and an optional end column on the right, each showing either text or a scaled image
 * with its own background, plus a view-wide background, borders and rounded corners painted by
 * hand. Most setters only store values in fields. onMeasure calls refreshLayout, which builds the
 * text layouts, sizes both columns and turns them into the real TextView padding. onDraw then
 * paints backgrounds, borders and both columns before the TextView's own text. Once a click
 * listener is set, touches in the end column go to a separate listener.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.R;
import com.quarador.android.UIManager;

/**
 * Holds all configuration in pixel fields; dp inputs are multiplied by density when set, and
 * getters such as getStrokeWidth divide it back out.
 */
public class LLableView extends TextView
{
	/**
	 * Used for resource and display-metric lookups. OnDestroy sets it to null; after that, text
	 * sizes are no longer scaled and scaling an image to a positive size yields null.
	 */
	private Context						context							= null;
	/**
	 * Pixels per dp, read from FrameworkManager in init; every dp-based setter multiplies by it,
	 * and the constructor sets it before any setter can run.
	 */
	private float						density							= 1.0f;
	private android.graphics.Paint 		paint							= null;
	private RectF 						rect							= null;
	private Path 						path							= null;
	private int							titleGravity					= Gravity.CENTER;
	private int							backgroundColor					= Color.TRANSPARENT;
	private int							backgroundAlpha					= 255;
	/**
	 * Size in sp shared by the title text, the end text and the TextView's own text; the
	 * setTextSize override keeps these in step.
	 */
	private float						titleTextSize					= UIManager.getInstance().FontSize16;
	private android.graphics.Typeface	textTypeface					= android.graphics.Typeface.DEFAULT;
	/**
	 * Built by refreshLayout only when title text is visible and non-null; onDraw draws whatever
	 * layout is stored, up to the next measure pass.
	 */
	private StaticLayout				titleLayout						= null;
	private int							titleTextVisibility				= View.VISIBLE;
	/**
	 * Pixel width of the title column, including left padding and stroke; 0 means no column.
	 * refreshLayout widens it to fit the text but never narrows it.
	 */
	private int							titleWidth						= 0;
	private String						titleText						= null;
	private int							titleTextColor					= Color.BLACK;
	private int							titleBackgroundColor			= Color.TRANSPARENT;
	private int							titleBackgroundAlpha			= 255;
	private int							titleImageVisibility			= View.GONE;
	private Drawable					titleImage						= null;
	private float						titleImageWidth					= 0;
	private float						titleImageHeight				= 0;	
	private Alignment					titleAlignment					= Alignment.ALIGN_OPPOSITE;
	private boolean						titleSplitLineVisible			= false;
	private int							titleSpaceWidth					= 0;
	private StaticLayout 				endLayout   					= null;
	private int							endGravity						= Gravity.CENTER;
	private int							endTextVisibility				= View.GONE;
	/**
	 * Pixel width of the end column, measured from the right edge. Once it is positive,
	 * refreshLayout keeps it, so later, longer end text wraps inside that width.
	 */
	private int							endWidth						= 0;
	private String						endText							= null;
	private int							endTextColor					= Color.BLACK;
	private int							endBackgroundColor				= Color.TRANSPARENT;
	private int							endBackgroundAlpha				= 255;
	private Alignment					endAlignment					= Alignment.ALIGN_OPPOSITE;
	private int							endImageVisibility				= View.GONE;
	private Drawable					endImage						= null;
	private float						endImageWidth					= 0;
	private float						endImageHeight					= 0;
	/**
	 * These four hold the caller's padding; refreshLayout derives the TextView's real padding from
	 * them.
	 */
	private int							leftPadding						= 0;
	private int							topPadding						= 0;
	private int							rightPadding					= 0;
	private int							bottomPadding					= 0;
	/**
	 * Per-side border flags; they are used only when no fillet radius is positive, because rounded
	 * corners get a full outline instead.
	 */
	private boolean						leftBorderVisible				= false;
	private boolean						topBorderVisible				= false;
	private boolean						rightBorderVisible				= false;
	private boolean						bottomBorderVisible				= false;
	private int							borderColor						= Color.parseColor("#c7c7c7");
	private int							borderAlpha						= 255;
	/**
	 * Border thickness in pixels, one dp after init; it is also added to the padding and to
	 * content offsets so that content does not overlap the border.
	 */
	private float 						strokeWidth						= 0;
	/**
	 * While true, touches get plain TextView handling. Any non-null click listener clears it and
	 * turns on end-column hit testing, and nothing sets it back to true.
	 */
	private boolean						defaultTouchEnabled				= true;
	private boolean						clearTextOnEndImageClick		= false;
	
	//////////fillet
	private float						filletLeftTop					= 0;
	/**
	 * Corner radii in pixels for top-left (the field above), top-right, bottom-right and
	 * bottom-left; any positive value switches onDraw to a rounded fill and outline.
	 */
	private float						filletTopRight					= 0;
	private float						filletRightBottom				= 0;
	private float						filletLeftBottom				= 0;
	
	private OnLLableViewButtonClickListener buttonClickListener			= null;
	
	
	/**
	 * The context must be stored before init runs, because init and the scaling helpers read
	 * resources through it.
	 */
	public LLableView(Context context) 
	{
		super(context);
		this.context = context;
		init();
	}
	
	/**
	 * Rasterizes a drawable at its intrinsic size, using RGB_565 only for opaque drawables so that
	 * transparency is kept otherwise. A drawable with no intrinsic size reports -1, which makes
	 * Bitmap.createBitmap throw; the catch turns that into null.
	 */
	private Bitmap toBitmap(Drawable drawable)
	{
		Bitmap bitmap = null;
		try
		{		
			if(drawable!=null)
			{
				Bitmap.Config config = 
			      drawable.getOpacity() != PixelFormat.OPAQUE 
			            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				
				if(config != null)
				{					
					bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
					if(bitmap != null)
					{
						Canvas canvas = new Canvas(bitmap);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						drawable.draw(canvas);
					}
				}				
			}
		}
		catch (Exception e) 
		{
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Rasterizes, then resamples to exactly w by h pixels with filtering. Scale factors are
	 * computed per axis, so the aspect ratio is not kept: a 48x32 drawable scaled to 24x24 uses
	 * factors 0.5 and 0.75.
	 */
	private Drawable scaleDrawable(Drawable drawable, int w, int h)
	{
		Drawable result = null;
		try 
		{
			if(drawable!=null)
			{
				Bitmap bitmap = null;
				bitmap = toBitmap(drawable);
				if(bitmap!=null)
				{
					Bitmap temp  = null;
					Matrix matrix = new Matrix();
					float scaleWidth  = ((float)w) / drawable.getIntrinsicWidth();
					float scaleHeight = ((float)h) / drawable.getIntrinsicHeight();
					matrix.postScale(scaleWidth, scaleHeight);
					temp = Bitmap.createBitmap(bitmap, 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), matrix, true);
					if(temp!=null)
					{
						result = new BitmapDrawable(context.getResources(), temp);
					}
				}
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * Truncates the pixel sizes to ints before scaling, so 36.8 by 24.2 becomes 36 by 24. If
	 * either size is not positive, the drawable comes back unscaled, which holds until one of the
	 * sized image setters is called.
	 */
	private Drawable scaleDrawableByPixels(Drawable drawable, float w, float h)
	{
		try 
		{
			if(drawable!=null)
			{
				if(0<w && 0<h)
				{
					int width  = (int)w;
					int height = (int)h;
					drawable = scaleDrawable(drawable , width , height);
				}
				else
				{
					return drawable;
				}
				
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			drawable = null;
		}
		return drawable;
	}
	
	/**
	 * Converts sp to pixels with scaledDensity, which follows the user's font scale, then adds a
	 * constant 0.5; 16 sp at scaledDensity 2 gives 32.5. Without a context the size is returned
	 * unchanged.
	 */
	private float toScaledPixels(float size)
	{
		try 
		{
			if(context!=null)
			{
				float density = context.getResources().getDisplayMetrics().scaledDensity;
				size = density * size + (8*0.0625f);
			}
		}
		catch (Exception e) 
		{
		}
		return size;
	}
	
	/**
	 * Recomputes, in order: the title column width and layout, the end column width and layout, a
	 * minimum height for images, and the TextView padding that reserves both columns. onMeasure
	 * calls it, so setters take effect on the next measure pass; an exception leaves the values
	 * already computed in place.
	 */
	private void refreshLayout()
	{		
		try 
		{
			// Minimum height needed by a title or end image, including the padding and a stroke
			// top and bottom; the larger of the two images wins.
			int h = 0;
			if(titleTextVisibility == View.VISIBLE)
			{
				if(this.titleText!=null)
				{
					int w = 0;
					TextPaint tp = new TextPaint();
					tp.setColor(titleTextColor);
					tp.setTextSize(toScaledPixels(titleTextSize));
					tp.setTypeface(textTypeface);
					tp.setAntiAlias(true);
					
					// The width is built up as left padding; then, if the border colour is not
					// transparent, a stroke for a left border or left rounded corner and the split
					// line with a second left padding; then the text. Example: padding 10, stroke
					// 2, a left border and text 60 wide give 72.
					w = leftPadding;
					int temp = 0;
					if(borderColor!=Color.TRANSPARENT)
					{
						if(leftBorderVisible || 0 < filletLeftTop || 0 < filletLeftBottom)
						{
							w += strokeWidth;	
						}
						if(titleSplitLineVisible)
						{
							w += leftPadding + strokeWidth;
						}
					}					
					
					temp = (int) Layout.getDesiredWidth(this.titleText, 0, this.titleText.length(), tp);
					if(temp > 0)
					{
						w += temp;
					}
					// An explicit setTitleWidth wider than this is kept; a narrower one or 0 is
					// replaced by the measured width.
					if(titleWidth<=0 || titleWidth<w)
					{
						titleWidth = w;
					}			
					
					// The layout width removes the same extras again, so in the example above the
					// title wraps at 60 pixels.
					int width = titleWidth - leftPadding;
					if(leftBorderVisible || 0 < filletLeftTop || 0 < filletLeftBottom)
					{
						width -= strokeWidth;
					}
					if(titleSplitLineVisible)
					{
						width -= leftPadding + strokeWidth;
					}
					titleLayout = new StaticLayout(this.titleText, tp, width, titleAlignment, 1.0f, 0.0f, true);
				}
			}
			else if(titleImageVisibility == View.VISIBLE)
			{
				// This branch runs only when the title text is not VISIBLE. The column then covers
				// the image plus a stroke on each side, and that width is used only if none was
				// set.
				Drawable drawable = scaleDrawableByPixels(titleImage, titleImageWidth, titleImageHeight);
				if(drawable!=null)
				{
					if(titleWidth<=0){
						titleWidth = (int) (drawable.getIntrinsicWidth() + strokeWidth * 2);
					}
					h = (int) (topPadding+bottomPadding+drawable.getIntrinsicHeight() + strokeWidth * 2);
				}
			}
			if(endTextVisibility == View.VISIBLE)
			{
				if(this.endText!=null)
				{	
					TextPaint tp = new TextPaint();
					tp.setColor(endTextColor);
					// The end text uses the title text size and typeface; only its colour and
					// alignment are its own.
					tp.setTextSize(toScaledPixels(this.titleTextSize));
					tp.setTypeface(textTypeface);
					tp.setAntiAlias(true);
					
					// Measured only while endWidth is not positive; a value from setEndWidth or
					// from an earlier pass is kept, and the layout wraps within it.
					if(endWidth<=0)
					{
						endWidth = (int) Layout.getDesiredWidth(this.endText, 0, this.endText.length(), tp);
					}				
					endLayout = new StaticLayout(this.endText, tp, endWidth, endAlignment, 1.0f, 0.0f, true);
				}
			}
			else if(endImageVisibility == View.VISIBLE)
			{
				Drawable drawable = scaleDrawableByPixels(endImage, endImageWidth, endImageHeight);
				if(drawable!=null)
				{
					if(endWidth<=0){
						// Unlike the title column, the end column for an image is exactly the
						// image width, with no stroke or padding added.
						endWidth = drawable.getIntrinsicWidth();
					}
					if(h<(topPadding+bottomPadding+drawable.getIntrinsicHeight() + strokeWidth * 2)){
						h = (int) (topPadding+bottomPadding+drawable.getIntrinsicHeight() + strokeWidth * 2);
					}
				}
			}
			// Only images set a minimum height, and a zero result skips the call, so an earlier
			// minimum is never lowered here.
			if(0<h)
			{
				super.setMinHeight(h);
			}
			
			// Example: titleWidth 72, leftPadding 10 and titleSpaceWidth 4 give a left padding of
			// 86. With no title column, left is leftPadding, plus the stroke when a left border is
			// shown.
			int left   = 0;
			int top    = 0;
			int right  = leftPadding;
			int bottom = 0;
			
			if(titleWidth>0)
			{
				 left += titleWidth+leftPadding+titleSpaceWidth;
			}
			else{
				if(leftBorderVisible){
					left = (int) (left + leftPadding + strokeWidth);
				}else{
					left = leftPadding;
				}
			}
			
			int temp = 0;
			if(topBorderVisible){
				temp = (int)strokeWidth;
			}
			top  = (int) (topPadding+temp);
			// A positive endWidth becomes the entire right padding, without rightPadding or the
			// stroke; otherwise those two are added together.
			if(endWidth>0){
				right = endWidth;
			}
			else{
				right = (int) (rightPadding + strokeWidth);
			}
			temp = 0;
			if(bottomBorderVisible){
				temp = (int)strokeWidth;
			}
			bottom = (int) (bottomPadding+temp);
			
			// Calls the TextView implementation directly, because this class's setPadding override
			// only records values.
			super.setPadding(left, top, right, bottom);
		} 
		catch (Exception e) 
		{
		}
		finally
		{
		}
	}
	
	/**
	 * Sets pixel defaults from the density: a one dp stroke and a two dp gap between the title
	 * column and the text. It also loads a default end image, which stays hidden until
	 * setEndImageVisibility shows it.
	 */
	private void init()
	{
		try 
		{
			clearTextOnEndImageClick = false;
			density = FrameworkManager.getInstance().getDensity();
			strokeWidth = density*1;
			titleSpaceWidth = (int)(density*2);
			super.setTextSize(titleTextSize);
			super.setTextColor(Color.BLACK);
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				endImage   = resources.getDrawable(R.drawable.lablevw_end_image_bg);
			}
			paint = new Paint();
			if(paint!=null)
			{
				paint.setAntiAlias(true);
			}
			rect = new RectF();
			path = new Path();
		} 
		catch (Exception e) {
		}
		finally{
			
		}
	}
	
	/**
	 * Resolves START and END to LEFT or RIGHT for the current layout direction, then picks the end
	 * text alignment: LEFT gives ALIGN_NORMAL, RIGHT gives ALIGN_OPPOSITE, anything else gives
	 * ALIGN_CENTER. END in a right-to-left layout becomes LEFT. The vertical bits are kept for
	 * onDraw, and nothing changes when context is null.
	 */
	public void setEndGravity(int gravity)
	{
		try {
			if(this.context!=null && context.getResources().getConfiguration()!=null)
			{
				this.endGravity = android.support.v4.view.GravityCompat.getAbsoluteGravity(gravity, 
						android.support.v4.view.ViewCompat.getLayoutDirection(this));
				if(Gravity.LEFT == (endGravity&Gravity.LEFT))
				{
					this.endAlignment = Alignment.ALIGN_NORMAL;
				}
				else if(Gravity.RIGHT == (endGravity&Gravity.RIGHT))
				{
					this.endAlignment = Alignment.ALIGN_OPPOSITE;
				}
				else
				{
					this.endAlignment = Alignment.ALIGN_CENTER;
				}
			} 
		} 
		catch (Exception e) {
		} 
	}
	
	/**
	 * Making the end text visible hides the end image, so the column shows one kind of content;
	 * other values leave the image flag alone.
	 */
	public void setEndTextVisibility(int visibility){
		this.endTextVisibility  = visibility;
		if(this.endTextVisibility==View.VISIBLE)
		{
			this.endImageVisibility = View.GONE;
		}
	}
	
	/**
	 * When true, an ACTION_UP in the end column clears the text, but only after a click listener
	 * has turned off default touch handling.
	 */
	public void setEndImageCleanValue(boolean val){
		clearTextOnEndImageClick = val;
	}
	
	/**
	 * Keeps any earlier image size. The sized overloads take dp and store pixels, and the one-size
	 * form uses that size for both width and height.
	 */
	public void setEndImage(Drawable image){
		this.endImage = image;
	}
	public void setEndImage(Drawable image, float maxWidth){
		this.endImage = image;
		this.endImageWidth  = maxWidth * density;
		this.endImageHeight = maxWidth * density;
	}
	public void setEndImage(Drawable image, float maxWidth, float height){
		this.endImage = image;
		this.endImageWidth  = maxWidth * density;
		this.endImageHeight = height * density;
	}
	/**
	 * The resource-id forms also turn on text clearing when the id is del_bg_circle; none of them
	 * turns it off.
	 */
	public void setEndImage(int resourceId)
	{
		try 
		{
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				this.endImage  = resources.getDrawable(resourceId);
				if(R.drawable.del_bg_circle == resourceId){
					clearTextOnEndImageClick = true;
				}
			}
		} 
		catch (Exception e) {
		}
		finally
		{
			
		}
	}
	public void setEndImage(int resourceId, float maxWidth)
	{
		try 
		{
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				this.endImage = resources.getDrawable(resourceId);
				if(R.drawable.del_bg_circle == resourceId){
					clearTextOnEndImageClick = true;
				}
			}
			// The size is stored even when resources are unavailable, so it then applies to the
			// image that is already set.
			this.endImageWidth  = maxWidth * density;
			this.endImageHeight = maxWidth * density;
		} 
		catch (Exception e) {
		}
		finally
		{
			
		}
	}
	public void setEndImage(int resourceId, float maxWidth, float height)
	{
		try 
		{
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				this.endImage = resources.getDrawable(resourceId);
				if(R.drawable.del_bg_circle == resourceId){
					clearTextOnEndImageClick = true;
				}
			}
			this.endImageWidth  = maxWidth * density;
			this.endImageHeight = height * density;
		} 
		catch (Exception e) {
		}
		finally
		{
			
		}
	}
	
	public void setEndImageVisibility(int visibility){
		this.endImageVisibility  = visibility;
		if(this.endImageVisibility==View.VISIBLE)
		{
			this.endTextVisibility = View.GONE;
		}
	}
	
	public void setEndTextColor(int color){
		this.endTextColor = color;
	}
	
	/**
	 * Takes dp, so 40 at density 2 stores 80; a positive value fixes the end column, and
	 * refreshLayout leaves it unchanged.
	 */
	public void setEndWidth(int width){
		this.endWidth = (int) (width * density);
	}
	
	public String getEndText(){
		return this.endText;
	}
	public void setEndText(String text)
	{
		endText = text;
	}
	
	public void setEndBackgroundColor(int color) {
		this.endBackgroundColor = color;
	}
	public void setEndBackgroundAlpha(int alpha) {
		this.endBackgroundAlpha = alpha;
	}
	/**
	 * Like the end setters, title text and title image visibility are kept exclusive when either
	 * is made VISIBLE.
	 */
	public void setTitleTextVisibility(int visibility){
		this.titleTextVisibility  = visibility;
		if(this.titleTextVisibility==View.VISIBLE){
			this.titleImageVisibility = View.GONE;
		}
	}
	
	public void setTitleImage(Drawable image){
		this.titleImage = image;
	}
	public void setTitleImage(Drawable image, float maxWidth){
		this.titleImage = image;
		this.titleImageWidth  = maxWidth * density;
		this.titleImageHeight = maxWidth * density;
	}
	public void setTitleImage(Drawable image, float maxWidth, float height){
		this.titleImage = image;
		this.titleImageWidth  = maxWidth * density;
		this.titleImageHeight = height * density;
	}
	
	public void setTitleImage(int resourceId)
	{
		try 
		{
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				this.titleImage = resources.getDrawable(resourceId);
			}
		} 
		catch (Exception e) {
		}
		finally
		{
			
		}
	}
	public void setTitleImage(int resourceId, float maxWidth)
	{
		try 
		{
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				this.titleImage = resources.getDrawable(resourceId);
			}
			this.titleImageWidth  = maxWidth * density;
			this.titleImageHeight = maxWidth * density;
		} 
		catch (Exception e) {
		}
		finally
		{
			
		}
	}
	public void setTitleImage(int resourceId, float maxWidth, float height)
	{
		try 
		{
			Resources resources = this.getResources();
			if(resources!=null)
			{				
				this.titleImage = resources.getDrawable(resourceId);
			}
			this.titleImageWidth  = maxWidth * density;
			this.titleImageHeight = height * density;
		} 
		catch (Exception e) {
		}
		finally
		{
			
		}
	}
	
	public void setTitleImageVisibility(int visibility){
		this.titleImageVisibility = visibility;
		if(this.titleImageVisibility==View.VISIBLE){
			this.titleTextVisibility = View.GONE;
		}
	}
	
	/**
	 * Resolves gravity the same way as setEndGravity; the result sets the title text alignment and
	 * how onDraw places the title image and text.
	 */
	public void setTitleGravity(int gravity)
	{
		try {
			if(this.context!=null && context.getResources().getConfiguration()!=null)
			{
				this.titleGravity = android.support.v4.view.GravityCompat.getAbsoluteGravity(gravity, 
						android.support.v4.view.ViewCompat.getLayoutDirection(this));
				if(Gravity.LEFT == (titleGravity&Gravity.LEFT))
				{
					this.titleAlignment = Alignment.ALIGN_NORMAL;
				}
				else if(Gravity.RIGHT == (titleGravity&Gravity.RIGHT))
				{
					this.titleAlignment = Alignment.ALIGN_OPPOSITE;
				}
				else
				{
					this.titleAlignment = Alignment.ALIGN_CENTER;
				}
			} 
		} 
		catch (Exception e) {
		} 
	}
	
	public void setTitleTextColor(int color){
		this.titleTextColor = color;
	}
	
	/**
	 * Takes dp. For text, refreshLayout treats it as a minimum and widens it to fit; for an image,
	 * it is used as given.
	 */
	public void setTitleWidth(int width){
		this.titleWidth = (int) (width * density);
	}
	
	public void setTitleBackgroundColor(int color) {
		this.titleBackgroundColor = color;
	}
	
	public void setTitleBackgroundAlpha(int alpha) {
		this.titleBackgroundAlpha = alpha;
	}
	
	public String getTitleText(){
		return this.titleText;
	}
	
	public void setTitleText(String text){
		this.titleText = text;
	}
	
	public void setTextTypeface(Typeface val){
		this.textTypeface = val;
	}
	
	/**
	 * Gap in dp between the title column and the TextView's text; it is added to the left padding
	 * only when a title column exists.
	 */
	public void setTitleSpaceWidth(int width){
		this.titleSpaceWidth = (int) (width * density);
	}
	
	public void setTitleSplitLineVisibility(boolean visible){
		this.titleSplitLineVisible = visible;
	}
	
	/**
	 * Requests layout because these flags feed the derived padding; the other setters wait for the
	 * next measure pass.
	 */
	public void setBorderVisibility(boolean isLeft, boolean isTop, boolean isRight, boolean isBottom)
	{
		leftBorderVisible   = isLeft;
		topBorderVisible    = isTop;
		rightBorderVisible  = isRight;
		bottomBorderVisible = isBottom;
		requestLayout();
	}
	
	public void setBorderColor(int color) {
		this.borderColor = color;
	}
	
	public int getBorderColor() {
		return this.borderColor;
	}
	
	public void setBorderAlpha(int alpha) {
		this.borderAlpha = alpha;
	}
	public int getBorderAlpha() {
		return this.borderAlpha;
	}

	/**
	 * Takes dp and stores pixels; getStrokeWidth divides by the same density, so a round trip
	 * returns the input.
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth * density;
	}

	public float getStrokeWidth() {
		return this.strokeWidth/density;
	}
	
	/**
	 * Keeps titleTextSize in step, so the title and end columns use the same size as the main
	 * text.
	 */
	@Override
	public void setTextSize(float size) {
		this.titleTextSize = size;
		super.setTextSize(size);
	}

	/**
	 * Takes dp. Any positive radius replaces the per-side borders with one rounded outline drawn
	 * around the whole view.
	 */
	public void setFilletRadius(float val)
	{
		this.filletLeftTop    = val * density;
		this.filletTopRight   = val * density;
		this.filletRightBottom= val * density;
		this.filletLeftBottom = val * density;
	}
	
	public void setFilletRadius(float leftTop, float topRight, float rightBottom, float leftBottom){
		this.filletLeftTop = leftTop * density;
		this.filletTopRight= topRight * density;
		this.filletRightBottom= rightBottom * density;
		this.filletLeftBottom = leftBottom * density;
	}
	
	public void setFilletRadiusLeftTop(float leftTop){
		this.filletLeftTop = leftTop * density;
	}
	
	public void setFilletRadiusTopRight(float topRight){
		this.filletTopRight = topRight * density;
	}
	
	public void setFilletRadiusRightBottom(float rightBottom){
		this.filletRightBottom = rightBottom * density;
	}
	
	public void setFilletRadiusLeftBottom(float leftBottom){
		this.filletLeftBottom = leftBottom * density;
	}
	
	public void setBackgroundAlpha(int alpha){
		this.backgroundAlpha = alpha;
	}
	
	/**
	 * A non-null listener turns off default touch handling, which enables end-column hit testing
	 * in onTouchEvent; passing null later leaves it off.
	 */
	public void setOnLLableViewButtonClickListener(OnLLableViewButtonClickListener buttonClickListener){
		this.buttonClickListener = buttonClickListener;
		if(buttonClickListener!=null){
			this.defaultTouchEnabled = false;
		}
	}
	
	/**
	 * Drops the listener and the context. The view can still draw, but text sizes are no longer
	 * scaled and images with a size are no longer drawn, because both need the context.
	 */
	public void OnDestroy()
	{
		buttonClickListener = null;
		context   			= null;
	}
	
	public interface OnLLableViewButtonClickListener{
		public void onLLableViewButtonClick(View v);
	}
	
	// Padding is stored here and applied in refreshLayout()
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// No requestLayout or invalidate follows, so new padding appears only on the next measure
		// pass.
		leftPadding = left;
		topPadding  = top;
		rightPadding= right;
		bottomPadding= bottom;
	}

	// Background is painted in onDraw()
	@Override
	public void setBackgroundColor(int color) {
		// The TextView's own background drawable is left untouched; when any fillet radius is
		// positive, the fill follows the rounded outline.
		backgroundColor = color;
	}	
		
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Any non-null listener also turns on end-column hit testing, as
		// setOnLLableViewButtonClickListener does.
		if(l!=null){
			this.defaultTouchEnabled = false;
		}
		super.setOnClickListener(l);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// refreshLayout must run before super.onMeasure, so that the TextView measures its text
		// with the padding that reserves both columns.
		refreshLayout();
		android.view.ViewGroup.LayoutParams params = getLayoutParams();
		if(android.view.ViewGroup.LayoutParams.WRAP_CONTENT==params.width)
		{
			super.setMeasuredDimension(super.getMeasuredWidth() , super.getMeasuredHeight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
		
	/**
	 * Paints in this order: title background, end background, view background and border, title
	 * image or text, end image or text, and finally the TextView text through super.onDraw. The
	 * four enable flags record which sides got a border, so that content is inset by the stroke on
	 * those sides.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{		
		try 
		{
			if(canvas!=null)
			{
				boolean leftEnable  = false;
				boolean topEnable   = false;
				boolean rightEnable = false;
				boolean bottomEnable= false;
				
				if(paint!=null)
				{
					if(titleBackgroundColor!=Color.TRANSPARENT && titleWidth>0 && rect!=null)
					{	
						path.reset();
						// Inset by half a stroke, the same inset the outline uses, so fill and
						// border line up. Radii are x/y pairs clockwise from top-left, and this
						// background rounds only its left corners.
						rect.set((strokeWidth/2) , (strokeWidth/2)+super.getScrollY(), titleWidth-(strokeWidth/2), (super.getHeight()+super.getScrollY())-(strokeWidth/2));
						
						float[] radii = new float[]{filletLeftTop,filletLeftTop ,
	                                                0,0 ,
	                                                0,0 ,
	                                                filletLeftBottom,filletLeftBottom };
	
						path.addRoundRect(rect, radii, Direction.CW);
						paint.setStrokeWidth(strokeWidth);
						paint.setColor(titleBackgroundColor);
						paint.setAlpha(titleBackgroundAlpha);
						paint.setStyle(Style.FILL);
						canvas.save();
						// The TextView canvas arrives already shifted by the scroll offset. The
						// coordinates above add scrollY, so translating back by scrollX alone keeps
						// these decorations fixed while the text scrolls.
						canvas.translate(super.getScrollX(), 0);
						canvas.drawPath(path, paint);
						canvas.restore();
					}
	
					if(endBackgroundColor!=Color.TRANSPARENT && endWidth>0 && rect!=null)
					{	
						path.reset();
						// Covers the rightmost endWidth pixels, shifted right by half a stroke,
						// and rounds only the right corners.
						rect.set(((super.getWidth()+(strokeWidth/2)))-endWidth, (strokeWidth/2)+super.getScrollY(),  super.getWidth()-(strokeWidth/2), (super.getHeight()+super.getScrollY())-(strokeWidth/2));
						float[] radii = new float[]{0,0, 
	                                                filletTopRight,filletTopRight , 
	                                                filletRightBottom,filletRightBottom ,
	                                                0,0};
						path.addRoundRect(rect, radii, Direction.CW);
						paint.setStrokeWidth(strokeWidth);
						paint.setColor(endBackgroundColor);
						paint.setAlpha(endBackgroundAlpha);
						paint.setStyle(Style.FILL);
						canvas.save();
						canvas.translate(super.getScrollX(), 0);
						canvas.drawPath(path, paint);
						canvas.restore();
					}
					
					// With any rounded corner, the whole view gets a rounded fill and, if the
					// border colour is not transparent, a full outline. The per-side flags are
					// then ignored, and all four sides count as bordered.
					if(0<filletLeftTop || 0<filletTopRight || 0<filletRightBottom || 0<filletLeftBottom)
					{
						if(rect!=null)
						{
							path.reset();	
							rect.set((strokeWidth/2) , (strokeWidth/2)+super.getScrollY(), super.getWidth()-(strokeWidth/2), (super.getHeight()+super.getScrollY())-(strokeWidth/2));
							float[] radii = new float[]{filletLeftTop,filletLeftTop ,
	                                                    filletTopRight,filletTopRight ,
	                                                    filletRightBottom,filletRightBottom ,
	                                                    filletLeftBottom,filletLeftBottom };
							path.addRoundRect(rect, radii, Direction.CW);
							if(backgroundColor!=Color.TRANSPARENT)
							{
								paint.setStrokeWidth(strokeWidth);
								paint.setColor(backgroundColor);
								paint.setAlpha(backgroundAlpha);
								paint.setStyle(Style.FILL);
								canvas.save();
								canvas.translate(super.getScrollX(), 0);
								canvas.drawPath(path, paint);
								canvas.restore();
							}
							///////////stroke
							if(borderColor!=Color.TRANSPARENT)
							{
								paint.setStrokeWidth(strokeWidth);
								paint.setColor(borderColor);
								paint.setAlpha(borderAlpha);
								paint.setStyle(Style.STROKE);
								canvas.save();
								canvas.translate(super.getScrollX(), 0);
								canvas.drawPath(path, paint);
								canvas.restore();
								leftEnable  = true;
								topEnable   = true;
								rightEnable = true;
								bottomEnable= true;
							}
						}					
					}
					else
					{
						// Without rounded corners, a plain rectangle is filled, then each enabled
						// side is drawn as a separate line; the split line sits on the right edge
						// of the title column.
						if(backgroundColor!=Color.TRANSPARENT)
						{
							path.reset();
							rect.set((strokeWidth/2) , (strokeWidth/2)+super.getScrollY(), super.getWidth()-(strokeWidth/2), (super.getHeight()+super.getScrollY())-(strokeWidth/2));
							path.addRect(rect, Direction.CW);
							paint.setStrokeWidth(strokeWidth);
							paint.setColor(backgroundColor);
							paint.setAlpha(backgroundAlpha);
							paint.setStyle(Style.FILL);
							canvas.save();
							canvas.translate(super.getScrollX(), 0);
							canvas.drawPath(path, paint);
							canvas.restore();
						}
						
						///////////stroke
						paint.setStrokeWidth(strokeWidth);
						paint.setColor(borderColor);
						paint.setAlpha(borderAlpha);
						paint.setStyle(Style.STROKE);
						canvas.save();
						canvas.translate(super.getScrollX(), 0);
						if(titleSplitLineVisible && titleWidth>0)
						{
							canvas.drawLine(titleWidth-(strokeWidth/2), super.getScrollY(), titleWidth-(strokeWidth/2), super.getHeight()+super.getScrollY(), paint);
						}					
						if(leftBorderVisible)
						{
							canvas.drawLine((strokeWidth/2), super.getScrollY(), (strokeWidth/2), super.getHeight()+super.getScrollY(), paint);
							leftEnable = true;
						}
						if(topBorderVisible)
						{
							canvas.drawLine(0, (strokeWidth/2)+super.getScrollY(), super.getWidth(), (strokeWidth/2)+super.getScrollY(), paint);
							topEnable = true;
						}					
						if(rightBorderVisible)
						{
							canvas.drawLine(super.getWidth()-(strokeWidth/2), super.getScrollY(), super.getWidth()-(strokeWidth/2), super.getHeight()+super.getScrollY(), paint);
							rightEnable = true;
						}				
						if(bottomBorderVisible)
						{
							canvas.drawLine(0, (super.getHeight()+super.getScrollY())-(strokeWidth/2), super.getWidth(), (super.getHeight()+super.getScrollY())-(strokeWidth/2), paint);
							bottomEnable = true;
						}						
						canvas.restore();
					}									
				}
				
				// The title image is rasterized and scaled again on every draw. Its vertical place
				// follows the title gravity, and a result at or above the top edge snaps to the
				// top inset.
				if(titleImageVisibility == View.VISIBLE)
				{
					Drawable drawable = scaleDrawableByPixels(titleImage, titleImageWidth, titleImageHeight);
					if(drawable!=null)
					{
						canvas.save();
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						
						float y = 0;
						float x = 0;
						if(Gravity.TOP == (titleGravity&Gravity.TOP))
						{
							y = topPadding+(topEnable?strokeWidth:0);
						}
						else if(Gravity.BOTTOM == (titleGravity&Gravity.BOTTOM))
						{
							y = (super.getHeight()-drawable.getIntrinsicHeight()-bottomPadding)-(bottomEnable?strokeWidth:0);
						}
						else
						{
							// Centring example: height 100, top and bottom padding 10, no borders
							// and an image 40 high give 80/2 - 20 + 10 = 30, so the image spans 30
							// to 70.
							y = (((super.getHeight()-topPadding-(topEnable?strokeWidth:0)-bottomPadding-(bottomEnable?strokeWidth:0))/2)-(drawable.getIntrinsicHeight()/2)+topPadding) +(topEnable?strokeWidth:0);
						}
						if(0>=y)
						{
							y = topPadding+(topEnable?strokeWidth:0);
						}
						// LEFT or START places the image at the left inset, RIGHT or END flush
						// with the column's right edge, and anything else at leftPadding plus half
						// the column minus half the image; an x that is not positive falls back to
						// the left inset.
						if(Gravity.LEFT == (titleGravity&Gravity.LEFT) || Gravity.START == (titleGravity&Gravity.START))
						{
							x = leftPadding+(leftEnable?strokeWidth:0);
						}
						else if(Gravity.RIGHT == (titleGravity&Gravity.RIGHT) || Gravity.END == (titleGravity&Gravity.END))
						{
							x = titleWidth-drawable.getIntrinsicWidth();
						}
						else
						{
							x = leftPadding+(titleWidth/2) - (drawable.getIntrinsicWidth()/2);
						}
						if(0>=x)
						{
							x = leftPadding+(leftEnable?strokeWidth:0);
						}					
						canvas.translate(x+super.getScrollX(), y+super.getScrollY());
						drawable.draw(canvas);
						canvas.restore();
					}
				}				
				else if(titleTextVisibility == View.VISIBLE && titleLayout!=null && canvas!=null)
				{
					canvas.save();
					// A gravity of 0 counts as TOP. The text is always inset by the left padding
					// and any drawn border; its horizontal place inside the column comes from
					// titleAlignment in the layout.
					if(titleGravity == 0)
					{
						canvas.translate(leftPadding+(leftEnable?strokeWidth:0)+super.getScrollX(), topPadding+super.getScrollY()+(topEnable?strokeWidth:0));
					}
					else if(Gravity.TOP == (titleGravity&Gravity.TOP))
					{
						canvas.translate(leftPadding+(leftEnable?strokeWidth:0)+super.getScrollX(), topPadding+super.getScrollY()+(topEnable?strokeWidth:0));
					}
					else if(Gravity.BOTTOM == (titleGravity&Gravity.BOTTOM))
					{
						canvas.translate(leftPadding+(leftEnable?strokeWidth:0)+super.getScrollX(), ((super.getHeight()+super.getScrollY())-titleLayout.getHeight())-bottomPadding-(bottomEnable?strokeWidth:0));
					}
					else
					{
						
						canvas.translate(leftPadding+(leftEnable?strokeWidth:0)+super.getScrollX(), (((super.getHeight()-topPadding-(topEnable?strokeWidth:0)-bottomPadding-(bottomEnable?strokeWidth:0))/2)-(titleLayout.getHeight()/2)+topPadding) + super.getScrollY()+(topEnable?strokeWidth:0));
					}
					titleLayout.draw(canvas);
					canvas.restore();
				}
				
				// LEFT or START puts the image at the start of the end column, RIGHT or END
				// against the right padding and border; otherwise it is centred in the column.
				// Example: width 300, endWidth 80 and an image 24 wide give 220 + 40 - 12 = 248.
				if(endImageVisibility == View.VISIBLE)
				{
					Drawable drawable = scaleDrawableByPixels(endImage, endImageWidth, endImageHeight);
					if(drawable!=null)
					{
						canvas.save();
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						
						float y = 0;
						float x = 0;
						if(Gravity.TOP == (endGravity&Gravity.TOP))
						{
							y = topPadding+(topEnable?strokeWidth:0);
						}
						else if(Gravity.BOTTOM == (endGravity&Gravity.BOTTOM))
						{
							y = ((super.getHeight()-bottomPadding)-(bottomEnable?strokeWidth:0))-drawable.getIntrinsicHeight();
						}
						else
						{
							y = (((super.getHeight()-topPadding-(topEnable?strokeWidth:0)-bottomPadding-(bottomEnable?strokeWidth:0))/2)-(drawable.getIntrinsicHeight()/2)+topPadding) +(topEnable?strokeWidth:0);
						}
						if(0>=y)
						{
							y = topPadding+(topEnable?strokeWidth:0);
						}
						if(Gravity.LEFT == (endGravity&Gravity.LEFT) || Gravity.START == (endGravity&Gravity.START))
						{
							x = super.getWidth()-endWidth;
						}
						else if(Gravity.RIGHT == (endGravity&Gravity.RIGHT) || Gravity.END == (endGravity&Gravity.END))
						{
							x = (super.getWidth()-rightPadding-(rightEnable?strokeWidth:0))-drawable.getIntrinsicWidth();
						}
						else
						{
							x = super.getWidth()-endWidth+((endWidth/2)-(drawable.getIntrinsicWidth()/2));
						}
						if(0>=x)
						{
							x = super.getWidth()-endWidth;
						}	
						canvas.translate(x+super.getScrollX(), y+super.getScrollY());
						drawable.draw(canvas);
						canvas.restore();
					}						
				}				
				else if(endTextVisibility == View.VISIBLE && endLayout!=null && canvas!=null)
				{
					canvas.save();
					// End text always starts at the left edge of the end column; its vertical
					// gravity works as for the title, with 0 counting as TOP.
					if(endGravity == 0)
					{
						canvas.translate((super.getWidth()-endWidth)+super.getScrollX(), topPadding+super.getScrollY()+(topEnable?strokeWidth:0));
					}
					else if(Gravity.TOP == (endGravity&Gravity.TOP))
					{
						canvas.translate((super.getWidth()-endWidth)+super.getScrollX(), topPadding+super.getScrollY()+(topEnable?strokeWidth:0));
					}
					else if(Gravity.BOTTOM == (endGravity&Gravity.BOTTOM))
					{
						canvas.translate((super.getWidth()-endWidth)+super.getScrollX(), ((super.getHeight()+super.getScrollY())-endLayout.getHeight())-bottomPadding-(bottomEnable?strokeWidth:0));
					}
					else
					{						
						canvas.translate((super.getWidth()-endWidth)+super.getScrollX(), (((super.getHeight()-topPadding-(topEnable?strokeWidth:0)-bottomPadding-(bottomEnable?strokeWidth:0))/2)-(endLayout.getHeight()/2)+topPadding) + super.getScrollY()+(topEnable?strokeWidth:0));
					}
					endLayout.draw(canvas);
					canvas.restore();
				}
			}
			// Called last, so the TextView's own text is drawn over the painted backgrounds and
			// columns.
			super.onDraw(canvas);
		} 
		catch (Exception e) 
		{

		}
		finally 
		{

		}
	}
			
	/**
	 * The TextView always handles the event first. In default mode, its result is returned.
	 * Otherwise, a touch inside the end column makes the view not clickable, and an ACTION_UP
	 * there calls the button listener and may clear the text; touches elsewhere make it clickable
	 * again. This mode returns true, as does a caught exception.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		try 
		{		
			boolean handled = super.onTouchEvent(event);
			if(event!=null)
			{				
				if(defaultTouchEnabled)
				{
					return handled;
				}
				// true when the touch falls inside the end area
				boolean isClick = false;
				// The bounds are strict: with width 300 and endWidth 80, x must be above 220 and
				// below 300.
				if((endImageVisibility == View.VISIBLE || endTextVisibility == View.VISIBLE) 
				&& endWidth>0 && (event.getX()>(this.getWidth()-endWidth)) && (event.getX() < (this.getWidth())))
				{
					isClick = true;
				}
				
				if(isClick)
				{					
					this.setClickable(false);
					if(event.getAction()== MotionEvent.ACTION_UP)
					{
						if(buttonClickListener!=null)
						{
							buttonClickListener.onLLableViewButtonClick(this);
						}
						if(clearTextOnEndImageClick)
						{
							this.setText("");
						}
					}
				}
				else
				{
					this.setClickable(true);
				}
				
			}
		} 
		catch (Exception e)
		{

		}
		finally 
		{
			
		}
		return true;
	}

	public void setTitleImgAlpha(int alpha){
		
	}
}
