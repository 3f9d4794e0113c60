package com.quarador.sgp.phone;

import android.content.Context;

import com.quarador.android.LApplication;
import com.quarador.android.gps.QuaradorLocationModule;
import com.sk.weichat.IMAppHelper;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.weex.app.initweexdelegate.WXInitDelegate;

/**
 * Application entry: sets up the IM helper and Weex, and registers the location module before
 * LApplication's own onCreate.
 */
public class MyApp extends LApplication
{
    private final WXInitDelegate mWXDegate = new WXInitDelegate();

    @Override
    public void onCreate()
    {
        IMAppHelper.getInstance().initIMApplication(this,
                "http://203.0.113.10:8092/config",
                "http://203.0.113.10:8092/",
                "http://203.0.113.10:8080/",
                "http://203.0.113.10:8089/",
                "203.0.113.10",
                "203.0.113.10",
                //MainActivity
                "com.quarador.sgp.phone.MainActivity"
        );

        mWXDegate.onCreate(this);
        //注册模块FIXME:此处注册模块为硬编码
        try
        {
						WXSDKEngine.registerModule("QuaradorLocationModule", QuaradorLocationModule.class);
        }
        catch (WXException e)
        {
            e.printStackTrace();
        }
        // Runs after the Weex delegate is created and the module is registered, so both exist when
        // the base class initialises.
        super.onCreate();
        mWXDegate.setLoadUrlType(2);

    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        mWXDegate.onTerminate();
    }
}
