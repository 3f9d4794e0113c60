package com.quarador.mobile.checkVersion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 自定义进度条
 */
public class DownloadDialog extends ProgressBar
{

	/**
	 * Created by initText(), which every constructor calls, so it is never null after
	 * construction.
	 */
	Paint paint;


	public DownloadDialog(Context context)
	{
		super(context);
		initText();
	}


	public DownloadDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initText();
	}


	public DownloadDialog(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initText();
	}


	@Override
	public synchronized void setProgress(int progress)
	{
		// 设置进度
		super.setProgress(progress);
	}


	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// 绘制进度条
		super.onDraw(canvas);
	}


	/**
	 * Reuses an existing paint and resets it to black at size 20, which is in pixels for Paint.
	 */
	private void initText()
	{
		if (paint == null)
		{

			paint = new TextPaint();
		}
		paint.setColor(Color.BLACK);
		paint.setTextSize(20);
	}


	/**
	 * Only changes the paint; nothing here requests a redraw.
	 */
	public void setTextSize(float textsize)
	{
		paint.setTextSize(textsize);
	}
}
