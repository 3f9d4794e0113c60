/*
 * Application class that starts the IM helper and the Weex delegate before the framework base
 * class starts. The IM helper gets its server settings from string resources and the main
 * activity's class name. A location module is registered with Weex under a fixed name; a failure
 * is only printed. After super.onCreate, the load URL type is set. onTerminate shuts down the base
 * class and then the delegate.
 */
package com.quarador.sgp.phone;

import android.content.Context;

import com.quarador.android.LApplication;
import com.quarador.android.gps.QuaradorLocationModule;
import com.sk.weichat.IMAppHelper;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.weex.app.initweexdelegate.WXInitDelegate;

import lim.longrise.com.lim.R;

public class MyApp extends LApplication
{
    private final WXInitDelegate mWXDegate = new WXInitDelegate();

    @Override
    public void onCreate()
    {
        IMAppHelper.getInstance().initIMApplication(this,
                getString(R.string.im_config_url),
                getString(R.string.im_api_url),
                getString(R.string.im_upload_url),
                getString(R.string.im_avatar_url),
                getString(R.string.im_xmpp_host),
                getString(R.string.im_xmpp_domain),
                //MainActivity
                "com.quarador.sgp.phone.MainActivity"
        );

        mWXDegate.onCreate(this);
        //注册模块FIXME:此处注册模块为硬编码
        try
        {
						// Registered under the name "QuaradorLocationModule"; if registration
						// throws WXException, the stack trace is printed and startup goes on.
						WXSDKEngine.registerModule("QuaradorLocationModule", QuaradorLocationModule.class);
        }
        catch (WXException e)
        {
            e.printStackTrace();
        }
        super.onCreate();
        // Called after super.onCreate, so the type is set once the base application has started.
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
