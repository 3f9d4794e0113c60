// Stand-in for the Baidu map SDK's initializer (a native SDK that talks to Baidu's servers).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
