/*
 * Reports the app as in the foreground when the counter kept in IMAppHelper is above zero.
 */
package com.sk.weichat.util;

import android.content.Context;

import com.sk.weichat.IMAppHelper;

public class AppUtils {
    /**
     * True while an activity of the app is started.
     */
    public static boolean isAppForeground(Context context) {
        return IMAppHelper.getInstance().count > 0;
    }
}
