/*
 * Main screen that runs after login. It hosts a phone menu view and listens for framework
 * messages. onCreate registers as a message listener, sets up the window, font size and
 * orientation, and fills the body with the menu. onLSMsg handles two messages: AppFinish, which
 * closes the activity and can set up a restart, and an unread-count update, which it forwards to
 * the UI thread. The restart flag and Intent saved in onLSMsg are read in onDestroy after finish()
 * runs. onDestroy tears down global state, starts LoginActivity again if a restart was set, and
 * kills the process.
 */
package com.quarador.sgp.phone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quarador.android.FrameworkManager;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.Global;
import com.quarador.android.ILSMsgListener;
import com.quarador.android.LFActivity;
import com.quarador.android.UIManager;
import com.quarador.android.menu.LPhoneMenuView;
import com.quarador.android.password.LPasswordHelper;

public class MainActivity extends LFActivity implements ILSMsgListener
{
    /**
     * Set only by an AppFinish message whose first argument is "restart"; read in onDestroy.
     */
    private boolean isReStart = false;
    /**
     * Optional Intent for the restart, taken from the AppFinish message's second argument.
     */
    private Intent _intent = null;
    /**
     * Created in onCreate on the main thread, so runnables posted from onLSMsg run on the UI
     * thread.
     */
    private Handler handler = null;
    private LPhoneMenuView menuview = null;

    public MainActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Registered before super.onCreate, so any message sent while the base class is being
            // created already reaches onLSMsg.
            addILSMsgListener(this);
            super.onCreate(savedInstanceState);

            handler = new Handler();

            // On API levels above 9 the thread policy is set to permit everything, so disk and
            // network calls on the main thread are not flagged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // From API 19 the status bar is translucent, and the activity paints its own status
            // bar area in the title colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                setStatusBarVisibility(LinearLayout.VISIBLE);
                setStatusBarBackgroundColor(Global.getInstance().getTitleColor());
            }

            // Font size is chosen per user flag, the same flag used below to load that user's
            // menu.
            UIManager.getInstance().initFontSizeByUserName(this, Global.getInstance().getUserflag());
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            setFormMargin(0, 0, 0, 0);
            LinearLayout body = getBodyView();
            if (body != null)
            {
                body.removeAllViews();
                body.setOrientation(LinearLayout.VERTICAL);

                menuview = new LPhoneMenuView(this);
                if (menuview != null)
                {
                    body.addView(menuview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // Badges show as dots with a radius of 5 and no text, and clicking an item
                    // does not clear its badge.
                    menuview.setBadgeVisible(true);
                    menuview.setBadgeRadius(5.0f);
                    menuview.setBadgeTextVisible(false);
                    menuview.setCleanBadgeOnClick(false);
                    // Menu entries come from the named resource, filtered by the current user
                    // flag.
                    menuview.loadMenu("AndroidPMPhone_Menu", Global.getInstance().getUserflag());
                    // Each of the three named entries starts with a badge value of -1.
                    menuview.setBadge("YTPhoneMenuMainPage", -1);
                    menuview.setBadge("YTPhoneMenuApplication", -1);
                    menuview.setBadge("YTPhoneMenuMe", -1);
                    // The first menu entry is selected at start.
                    menuview.setSelected(0);
                }
            }

            LPasswordHelper.getInstance().check(this);
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Message 10086 is sent on each resume, including the first one right after onCreate.
        LSMsgCall(10086, "refreshDongWord");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onLSMsg(int what, Object... args)
    {
        // Stays null for every message except AppFinish, which returns true.
        Object ret = null;
        try
        {
            // Any AppFinish message finishes the activity and returns true. Only a first argument
            // "restart" arms the relaunch in onDestroy, optionally with the Intent passed as the
            // second argument.
            if (what == GlobalEventCode.AppFinish)
            {
                if (args != null && 1 <= args.length && "restart".equals(args[0].toString()))
                {
                    _intent = null;
                    isReStart = true;
                    if (2 <= args.length && args[1] != null && args[1] instanceof Intent)
                    {
                        _intent = (Intent) args[1];
                    }
                }
                finish();

                ret = true;
            }
            else if (what == 2019718)
            {
                // Acts only when there are exactly two arguments and the first is the string
                // "UPDATE_UNREAD_NUM".
                if (args != null && args.length == 2 && "UPDATE_UNREAD_NUM".equals(args[0]))
                {
                    if (menuview != null && handler != null)
                    {
                        // The badge is changed inside a posted runnable because the message may
                        // come from a thread other than the UI thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (args[1] != null)
                                {
                                    // The second argument is cast to Integer, so a sender has to
                                    // pass an Integer count.
                                    Integer unreadcount = (Integer) args[1];
                                    menuview.setBadge("AndroidPMPhone_Menu_Home", unreadcount);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
        return ret;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // The cache is cleaned only when the framework's clean-on-exit setting is on for this
            // context.
            if (FrameworkManager.getInstance().getCleanCacheOnExit(this))
            {
                FrameworkManager.getInstance().cleanCache(this);
            }
            removeILSMsgListener(this);
            Global.getInstance().onDistory();
            if (isReStart)
            {
                if (_intent != null)
                {
                    // A passed Intent is retargeted to LoginActivity and keeps its extras;
                    // otherwise a fresh Intent is used.
                    _intent.setClass(this, LoginActivity.class);
                    startActivity(_intent);
                }
                else
                {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
            }
            super.onDestroy();

            // Killing the process ends the app, so the LoginActivity started above comes up in a
            // new process.
            Process.killProcess(Process.myPid());
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
    }
}
