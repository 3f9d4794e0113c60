/*
 * Stores the layout and behaviour options for a form: position, margins, size, text indent values,
 * gravity, colour, alpha, movability and a starting location. Each dimension has two setters. The
 * plain setter multiplies by the density that the constructor reads once from FrameworkManager.
 * The Px setter stores raw pixels. The getters return whatever pixel value was stored. The
 * defaults for docLeft and docSpacing are raw numbers that are never scaled.
 */
package com.quarador.android;

import android.graphics.Color;
import android.view.Gravity;

public class FormParameter {
    
	/**
	 * The value 1 holds only until the constructor replaces it with the framework density; every
	 * scaling setter multiplies by this field.
	 */
	private float           density            = 1;
	private int             left               = 0;   
	private int				top				   = 0;			
	private int				right 			   = 0;			
	private int				bottom 			   = 0;	
	private int				width			   = 0;			
	private int				height 			   = 0;	
	/**
	 * These defaults are never scaled; only setDocLeft and setDocSpacing apply density, and only
	 * for a positive argument.
	 */
	private int             docLeft            = 100;
	private int             docSpacing         = 60;
	private boolean         canMove            = false;
	private boolean         indentEnable       = true;	
	private int				gravity = Gravity.CENTER;
	private int alpha = -1;
	private int color = Color.TRANSPARENT;
	
	private boolean memoryLocation = true;  //对话框内存保存位置
	/**
	 * Both fields stay -1 until setInitialLocation or setInitialLocationPx runs.
	 */
	private float  initialLocationX = -1 ; // 对话框初始化的X位置
	private float  initialLocationY = -1 ; // 对话框初始化的Y位置
	
	
	/**
	 * Density is read only here, so FrameworkManager must already report it when the object is
	 * built, and a later change to density is not picked up.
	 */
	public FormParameter(){
		
		density = FrameworkManager.getInstance().getDensity();
		
	}
	
	

	/**
	 * Example: at density 2, setInitialLocation(10, 20) stores 20 and 40.
	 */
	public void setInitialLocation(float x ,float y ){
		initialLocationX = x * density ;
		initialLocationY = y * density ;
	}
	
	public void setMemoryLocation(boolean m){
		this.memoryLocation = m ;
	}
	
	public boolean getMemoryLocation(){
		return this.memoryLocation ;
	}
	
	public void setInitialLocationPx(float x ,float y ){
		initialLocationX = x  ;
		initialLocationY = y  ;
	}
	
	
	public float getInitialLocationX(){
		return this.initialLocationX  ;
	}
	
	public float getInitialLocationY(){
		return this.initialLocationY  ;
	}


	public void setColor(int color){
		this.color = color;
	}

	public int getColor(){
		return color;
	}

	public void setAlpha(int alpha){
		this.alpha = alpha;
	}
	public int getAlpha(){
		return alpha ;
	}
	
	public void setGravity(int Gravity){
		gravity = Gravity;
	}

	public int getGravity(){
		return gravity;
	}

	public void setCanMove(boolean _CanMove){
		canMove = _CanMove;
	}

	public boolean getCanMove(){
		return canMove;
	}	
	
	public int  getLeft(){
		return left;
	}
	/**
	 * A value of zero or less is ignored and the old left stays, unlike setTop, setRight and
	 * setBottom. The cast truncates, so 15 at density 1.5 stores 22.
	 */
	public void setLeft(int Left){
		if (Left <= 0){return;}
		left = (int)(Left * density);
	}

	public void setLeftPx(int  left_){
		left = left_ ;
	}
	
	
	public int  getTop(){
		return top;
	}

	/**
	 * Zero and negative values are accepted and scaled, so at density 2 a top of -5 becomes -10.
	 */
	public void setTop(int Top){
		top = (int)(Top * density);
	}

	public void setTopPx(int top_){
		top = top_ ;
	}

	public int  getRight(){
		return right;
	}

	public void setRight(int Right){
		right = (int)(Right * density);
	}

	public void setRightPx(int right_){
		right = right_ ;
	}
	
	
	public int  getBottom(){
		return  bottom;
	}
	public void setBottom(int Bottom){
		bottom = (int)(Bottom * density);
	}
	public void setBottomPx(int  bottom_){
		bottom = bottom_ ;
	}
	public int  getWidth(){
		return width;
	}
	
	/**
	 * Only a positive width is scaled, so 100 at density 2 stores 200. Zero or a negative value is
	 * stored as it is, so -1 stays -1.
	 */
	public void setWidth(int Width){
		
		if (Width > 0){
			width = (int)(Width * density);
		}
		else{
			width = Width;
		}
	}

	public void setWidthPx(int  width_){
		width = width_ ;
	}
	
	
	public int  getHeight(){
		return height;
	}
	/**
	 * Follows the same rule as setWidth: positive values are scaled, all others are stored
	 * unchanged.
	 */
	public void setHeight(int Height){
		if (Height > 0){
			height = (int)(Height * density);
		}
		else{
			height = Height;
		}
	}
	public void setHeightPx(int  height_){
		height = height_ ;
	}
	
	public int getDocLeft(){
		return docLeft;
	}
	/**
	 * A value of zero or less leaves the previous docLeft in place.
	 */
	public void setDocLeft(int value){
		if (value <= 0){return;}
		docLeft = (int)(value * density);
	}
	public  int getDocSpacing(){
		return docSpacing; 
	}
	public void setDocSpacing(int value){
		if (value <= 0){return;}
		docSpacing = (int)(value * density);
	}
	
	/**
	 * The argument is discarded; the method has no effect.
	 */
	@Deprecated
	public void setShowtitle(boolean _showtitle) {
	}
	public boolean getIndentEnable(){
		return indentEnable;
	}
	public void setIndentEnable(boolean _indentEnable){
		indentEnable = _indentEnable;
	}
}
