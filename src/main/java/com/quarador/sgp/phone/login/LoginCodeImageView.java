/*
 * Keeps the text and type in fields and repaints on every setText; onDraw chooses font size, color
 * and the extra lines from the type, and onMeasure supplies a default height. Until setText is
 * called nothing but the background is drawn.
 */
package com.quarador.sgp.phone.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.quarador.android.FrameworkManager;
import com.quarador.android.UIManager;

/**
 * Draws the image code (type 1, captcha style with noise lines) or a status text (type 0).
 */
public class LoginCodeImageView extends View
{
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String _text = null;
    private int _type = 0;

    public LoginCodeImageView(Context context)
    {
        super(context);
        setBackgroundColor(Color.parseColor("#F0F0F0"));
    }

    public void setText(String text, int type)
    {
        _text = text;
        _type = type;
        setContentDescription(text);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(MeasureSpec.EXACTLY != MeasureSpec.getMode(heightMeasureSpec))
        {
            // Unless the parent fixes the height, the view is 30 dp tall, e.g. 60 px at density 2.
            setMeasuredDimension(getMeasuredWidth(), (int)(30 * FrameworkManager.getInstance().getDensity()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(_text == null)
        {
            return;
        }
        float density = FrameworkManager.getInstance().getDensity();
        _paint.setTextSize((1 == _type ? UIManager.getInstance().FontSize18 : UIManager.getInstance().FontSize12) * density);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setColor(1 == _type ? Color.parseColor("#2296e7") : Color.GRAY);
        // Centers the text vertically: ascent is negative, so with height 60, ascent -20 and
        // descent 5 the baseline y is (60 + 20 - 5) / 2 = 37.5.
        canvas.drawText(_text, getWidth() / 2f, (getHeight() - _paint.ascent() - _paint.descent()) / 2f, _paint);
        if(1 == _type)
        {
            _paint.setColor(Color.LTGRAY);
            for(int i = 0; i < 4; i++)
            {
                // Line i runs from (i+1)/5 of the height on the left to (4-i)/5 on the right, so
                // all four lines pass through the view's center.
                canvas.drawLine(0, getHeight() * (i + 1) / 5f, getWidth(), getHeight() * (4 - i) / 5f, _paint);
            }
        }
    }
}
