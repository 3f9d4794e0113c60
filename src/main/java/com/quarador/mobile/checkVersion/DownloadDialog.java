/*
 * A ProgressBar that also draws its percentage as text centred inside the bar. The text is painted
 * after the bar itself, in black at size 20 by default.
 */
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
		// 在进度条中间绘制进度百分比
		String text = (int) (getProgress() * 100f / getMax()) + "%";
		// The x value centres the text's measured width. The y baseline is (height − ascent −
		// descent)/2, and because ascent is negative this places the glyphs midway. Example:
		// progress 37 of max 200 gives 18.5, which is cast to "18%".
		canvas.drawText(text, (getWidth() - paint.measureText(text)) / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
	}


	/**
	 * Called from every constructor, so paint is always set before onDraw uses it.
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
	 * invalidate forces a redraw so the new size shows at once.
	 */
	public void setTextSize(float textsize)
	{
		paint.setTextSize(textsize);
		invalidate();
	}
}
