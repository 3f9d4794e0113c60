// Stand-in for com.roamer.slidelistview's SlideBaseAdapter (not on Maven Central): a row holds the front view with the back views beside it.
package com.roamer.slidelistview;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class SlideBaseAdapter extends BaseAdapter {
    protected Context mContext;

    public SlideBaseAdapter(Context context) {
        mContext = context;
    }

    protected View createConvertView(int position) {
        LinearLayout row = new LinearLayout(mContext);
        View left = getLeftBackViewId(position);
        if (left != null) {
            row.addView(left);
        }
        row.addView(getFrontViewId(position), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        View right = getRightBackViewId(position);
        if (right != null) {
            row.addView(right);
        }
        return row;
    }

    public abstract View getFrontViewId(int position);

    public abstract View getLeftBackViewId(int position);

    public abstract View getRightBackViewId(int position);
}
