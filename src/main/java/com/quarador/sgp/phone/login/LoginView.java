/*
 * Hosts the login screen in a two-page pager, with the login form at index 0 and the settings view
 * at index 1, and listens to both. Listener, config and data calls are forwarded to the login
 * form. Finishing settings returns the pager to index 0, and while the form is locked for a login
 * the pager is disabled.
 */
package com.quarador.sgp.phone.login;

import android.widget.LinearLayout;

import com.quarador.android.FrameworkManager;
import com.quarador.android.LLoginActivity;
import com.quarador.android.widget.LViewPager;

public class LoginView extends LinearLayout implements ILoginSettingListener, ILoginUserListener
{

    private LLoginActivity _activity = null;

    private LViewPager _viewpager = null;

    private LoginUserView _loginview = null;

    private float _density = 1.0f;

    public LoginView(LLoginActivity activity)
    {
        super(activity);
        _activity = activity;
        _density = FrameworkManager.getInstance().getDensity();
        init();
    }

    private void init()
    {
        try
        {
            setOrientation(LinearLayout.VERTICAL);

            _viewpager = new LViewPager(getContext());
            if(_viewpager != null)
            {
                addView(_viewpager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // The form reports its lock changes back here through onLoginUserLock.
                _loginview = new LoginUserView(_activity);
                if(_loginview != null)
                {
                    _viewpager.addItem(_loginview);
                    _loginview.setListener(this);
                }

                LoginSettingView settingview = new LoginSettingView(_activity);
                _viewpager.addItem(settingview);
                settingview.setListener(this);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Forwards to the login form; if the form was not created, the call does nothing.
     */
    public void setListener(ILoginListener listener)
    {
        if(_loginview != null)
        {
            _loginview.setLoginListener(listener);
        }
    }

    public void setConfig(String appname, String area)
    {
        if(_loginview != null)
        {
            _loginview.setConfig(appname, area);
        }
    }

    public void setData(int type, String user, String pwd, boolean islockpwd, boolean isautologin)
    {
        try
        {
            if(_loginview != null)
            {
                _loginview.setData(type, user, pwd, islockpwd, isautologin);
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onSettingFinish()
    {
        try
        {
            if(_viewpager != null)
            {
                // Index 0 is the login form, added first in init.
                _viewpager.setSelected(0);
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onLoginUserLock(boolean b)
    {
        // The pager follows the form's lock state inverted: a locked form means a disabled pager.
        if(_viewpager != null)
        {
            _viewpager.setEnabled(!b);
        }
    }
}
