/*
 * Base activity for Weex pages that creates the page's WXSDKInstance in onCreate and lets page
 * code ask for runtime permissions. requestPermission stores the listener and tip, then either
 * calls the listener at once when all permissions are held or asks the system.
 * onRequestPermissionsResult shows the tip if any permission was refused and otherwise calls the
 * stored listener. Only one request is tracked at a time, since a second call overwrites the
 * stored listener and tip.
 */
package com.weex.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.taobao.weex.WXSDKInstance;

/**
 * Hosts a Weex page: the page's instance has this activity as its context, and its modules ask for
 * permissions through it.
 */
public class QuaradorWeexFatherActivity extends Activity
{
    private static final int PERMISSION_REQUEST = 1001;
    protected WXSDKInstance mWXSDKInstance = null;
    private OnWeexRequestPremessionResultListener _listener = null;
    private String _tip = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mWXSDKInstance = new WXSDKInstance(this);
    }

    public WXSDKInstance getWXSDKInstance()
    {
        return mWXSDKInstance;
    }

    public void requestPermission(String[] permissions, String tip, OnWeexRequestPremessionResultListener listener)
    {
        _listener = listener;
        _tip = tip;
        for (String permission : permissions)
        {
            // A single missing permission is enough to ask for the whole array again, including
            // those already granted.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(permissions, PERMISSION_REQUEST);
                return;
            }
        }
        if (listener != null)
        {
            listener.onAllowPremession();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST)
        {
            return;
        }
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, _tip, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // neither granted nor refused.
        if (grantResults.length > 0 && _listener != null)
        {
            _listener.onAllowPremession();
        }
    }
}
