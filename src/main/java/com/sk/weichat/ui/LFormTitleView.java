/*
 * A horizontal title bar built in code: a back text view, a title that takes the remaining width,
 * and any number of text buttons added after it on the right. All clicks go to one listener, and
 * buttons are told apart by the tag given to addButton.
 */
package com.sk.weichat.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar of the IM screens: a back button, the title and buttons on the right.
 */
public class LFormTitleView extends LinearLayout {
    private TextView mBackView;
    private TextView mTitleView;
    /**
     * Set after construction; until then, clicks do nothing.
     */
    private ILFormTitleViewListener mListener;

    public LFormTitleView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackView = new TextView(context);
        mBackView.setText("返回");
        mBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLFormTitleViewBackClick(LFormTitleView.this);
                }
            }
        });
        addView(mBackView);
        mTitleView = new TextView(context);
        // Width 0 with weight 1 makes the title fill the space between the back view and the
        // buttons.
        addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTitleGravity(int gravity) {
        mTitleView.setGravity(gravity);
    }

    /**
     * Buttons are appended in call order, the latest rightmost, and the tag is passed back on
     * click, so tags should differ between buttons.
     */
    public void addButton(final String tag, String title) {
        TextView button = new TextView(getContext());
        button.setText(title);
        button.setTag(tag);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLFormTitleViewButtonClick(LFormTitleView.this, tag);
                }
            }
        });
        addView(button);
    }

    public void setListener(ILFormTitleViewListener listener) {
        mListener = listener;
    }

    public interface ILFormTitleViewListener {
        void onLFormTitleViewBackClick(View titleView);

        void onLFormTitleViewButtonClick(View titleView, String tag);
    }
}
