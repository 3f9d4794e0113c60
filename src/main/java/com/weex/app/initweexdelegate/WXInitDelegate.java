/*
 * Starts the Weex SDK engine when the application is created and drops the stored application
 * reference on terminate.
 */
package com.weex.app.initweexdelegate;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;

public class WXInitDelegate
{
    private Application _application = null;
    private int _loadUrlType = 0;

    public void onCreate(Application application)
    {
        _application = application;
        WXSDKEngine.initialize(application);
    }

    public void setLoadUrlType(int type)
    {
        _loadUrlType = type;
    }

    public void onTerminate()
    {
        _application = null;
    }
}
