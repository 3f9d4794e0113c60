// Stand-in for the Weex SDK's WXSDKInstance: one page, hosted by an activity (its context).
package com.taobao.weex;

import android.content.Context;

/**
 * Holds only the hosting context; none of the Weex instance's page rendering or lifecycle methods
 * exist here.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
