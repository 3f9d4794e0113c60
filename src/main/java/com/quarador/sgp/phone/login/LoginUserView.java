/*
 * Builds the login form in code (header image, username and password rows, remember-password and
 * auto-login checkboxes, a login button and a hidden reset-password link) and fills it from the
 * saved-user table. Pressing login validates both fields, locks the form, hides the keyboard and
 * hands the credentials to the login listener. The form stays locked until the public setData is
 * called, which always ends by unlocking it. Whether the reset-password link shows is decided on
 * the UI thread in handleMessage from two background sources: the cached config row read by
 * initConfig, and the remote config fetched by loadConfig after setConfig. Each lock change is
 * also reported to the user listener so the parent view can follow.
 */
package com.quarador.sgp.phone.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.LKeyboardHelper;
import com.quarador.android.LLoginActivity;
import com.quarador.android.UIManager;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.database.table.configTable;
import com.quarador.android.widget.LBorderLinearLayout;
import com.quarador.android.widget.LCheckView;
import com.quarador.android.widget.LInputView;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lim.longrise.com.lim.R;

public class LoginUserView extends FrameLayout implements Handler.Callback
{

    private LLoginActivity _activity = null;

    private LInputView _userview = null;
    private LInputView _pwdview = null;
    private LinearLayout _switchview = null;

    private LCheckView _lockpwdview = null;
    private LCheckView _autologinview = null;

    private LBorderLinearLayout _submitview = null;
    private LBorderLinearLayout _restpwdview = null;

    /**
     * Layout sizes are in pixels: design sizes in dp are multiplied by the screen density, so with
     * density 2.0 each row is 600 px wide and 72 px tall.
     */
    private float _density = 1.0f;
    private float _width = 0.0f;
    private float _itemheight = 0.0f;

    private ILoginUserListener _listener = null;
    private ILoginListener _loginlistener = null;

    /**
     * System name and area given through setConfig; loadConfig contacts the server only when both
     * are non-empty.
     */
    private String _sysname = null;
    private String _sysarea = null;
    /**
     * Remote config bean, set from a background task in loadConfig, read on the UI thread by
     * handleMessage and passed to the reset-password dialog; it stays null until a remote call
     * returns one.
     */
    private EntityBean _pwdconfigbean = null;

    /**
     * Bound to the Looper of the thread that constructs the view, so messages sent from background
     * tasks run handleMessage on that thread, where views may be touched.
     */
    private Handler _handler = null;

    public LoginUserView(LLoginActivity activity)
    {
        super(activity);
        _activity = activity;
        _density = FrameworkManager.getInstance().getDensity();
        _width = 300.0f * _density;
        _itemheight = 36.0f * _density;
        // The handler must exist before requestConfig starts the background read, because that
        // read posts its result to it.
        _handler = new Handler(this);
        // init builds the views before initData writes saved values into them; in the other order,
        // every null check in initData would skip its view.
        init();
        initData();
        requestConfig();
    }

    /**
     * Opens the reset-password dialog prefilled with the typed user name and the current system
     * name, area and remote config; any failure while building or showing it is swallowed, and
     * then nothing is shown.
     */
    private void showRestPassword()
    {
        try
        {
            LoginRestPasswordDialog dialog = new LoginRestPasswordDialog(getContext());
            dialog.setUserName(_userview.getText().toString());
            dialog.setConfig(_sysname, _sysarea, _pwdconfigbean);
            dialog.setPasswordFocus();
            dialog.loadImageCode();
            dialog.show();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Checks the username first and the password only when the username is non-empty, so one press
     * shows at most one tip; the empty field gets focus and false is returned, otherwise true.
     */
    private boolean check()
    {
        boolean b = true;
        try
        {
            if(_userview != null && _userview.getText().length() <= 0)
            {
                if(_activity != null)
                {
                    _activity.setTips("请输入用户名", 2000);
                }
                _userview.requestFocus();
                b = false;
            }
            else if(_pwdview != null && _pwdview.getText().length() <= 0)
            {
                if(_activity != null)
                {
                    _activity.setTips("请输入密码", 2000);

                }
                _pwdview.requestFocus();
                b = false;
            }
        }
        catch(Exception e)
        {
        }
        return b;
    }

    /**
     * Runs when the login button is pressed: once check passes, it disables the form, hides the
     * soft keyboard for both inputs and passes user, password and both checkbox states to the
     * login listener. Nothing here re-enables the form; only lock(false), called by the public
     * setData, does that.
     */
    private void submit()
    {
        try
        {
            if(check())
            {
                // Locking first disables the login button, so further presses cannot reach the
                // listener again while the login is pending.
                lock(true);
                if(_activity != null)
                {
                    InputMethodManager inputMgr = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The no-argument isActive reports whether the input method is active at all;
                    // each field's window token is then used to hide it.
                    if(inputMgr != null && inputMgr.isActive())
                    {
                        if(_userview != null)
                        {
                            inputMgr.hideSoftInputFromWindow(_userview.getWindowToken(), 0);
                        }
                        if(_pwdview != null)
                        {
                            inputMgr.hideSoftInputFromWindow(_pwdview.getWindowToken(), 0);
                        }
                    }
                }

                if(_loginlistener != null)
                {
                    // The password passed is whatever the field holds, which after initData can be
                    // the six-asterisk mask rather than a typed password.
                    _loginlistener.onLogin(_userview.getText().toString(), _pwdview.getText().toString(), _lockpwdview.getChecked(), _autologinview.getChecked());
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns the first saved row whose userName column equals the name, or null for an empty
     * name, no query builder, no match or a database error.
     */
    private LoginUserInfo getLoginUserInfo(String userName)
    {
        LoginUserInfo loginUserInfo = null;
        try
        {
            if(!TextUtils.isEmpty(userName))
            {
                QueryBuilder qb = LDBHelper.getQueryBuilder(getContext(), LoginUserInfo.class);
                if(qb != null)
                {
                    qb.where().eq("userName", userName);
                    loginUserInfo = LDBHelper.queryForFirst(getContext(), LoginUserInfo.class, qb.prepare());
                }
            }
        }
        catch(Exception e)
        {
        }
        return loginUserInfo;
    }

    /**
     * Fills the form from the saved users, newest first by creattime (false in orderBy means
     * descending).
     */
    private void initData()
    {
        try
        {
            QueryBuilder qb = LDBHelper.getQueryBuilder(getContext(), LoginUserInfo.class);
            if(qb != null)
            {
                qb.orderBy("creattime", false);
                List<LoginUserInfo> list = LDBHelper.query(getContext(), LoginUserInfo.class, qb.prepare());
                if(list != null)
                {
                    if(_switchview != null)
                    {
                        // The switch link appears only when at least two users are saved; with a
                        // single user there is nothing to switch to.
                        _switchview.setVisibility(1 < list.size() ? View.VISIBLE : View.GONE);
                    }
                    LoginUserInfo info = list.get(0);
                    if(_userview != null)
                    {
                        _userview.setText(info.getUserName());
                    }
                    if(_pwdview != null)
                    {
                        // The stored password is never put in the field: a remembered password
                        // shows as a fixed six-character mask, and otherwise the field is empty.
                        _pwdview.setText(1 == info.getLockPassword() ? "******" : "");
                    }
                    if(_lockpwdview != null)
                    {
                        _lockpwdview.setChecked(1 == info.getLockPassword());
                    }
                    if(_autologinview != null)
                    {
                        _autologinview.setChecked(1 == info.getAutoLogin());
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Reads the cached reset-password flag off the UI thread; the result comes back through the
     * handler.
     */
    private void requestConfig()
    {
        FrameworkManager.getInstance().doTask(new Runnable()
        {

            @Override
            public void run()
            {
                initConfig();
            }
        });
    }

    /**
     * Applies the user picked in the switch dialog, looked up by primary key (the user name),
     * through the public setData with a null password. The password field is therefore emptied
     * even when that user remembers it, and the form is unlocked.
     */
    private void setData(String userName)
    {
        try
        {
            if(!TextUtils.isEmpty(userName))
            {
                LoginUserInfo info = LDBHelper.queryForId(getContext(), LoginUserInfo.class, userName);
                if(info != null)
                {
                    setData(0, info.getUserName(), null, 1 == info.getLockPassword(), 1 == info.getAutoLogin());
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Shows the saved-user picker; the chosen name is routed to setData(String).
     */
    private void showSwitchDialog()
    {
        try
        {
            LoginUserDialog dialog = new LoginUserDialog(getContext());
            dialog.setLoginUserDialogListener(new ILoginUserDialogListener()
            {
                @Override
                public void onLoginUserDialogFinish(String userName)
                {
                    setData(userName);
                }
            });
            dialog.show();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Builds the view tree: a vertical column with the header image on top and, below it, a
     * weighted main area that takes the remaining height and centres the form rows.
     */
    private void init()
    {
        try
        {
            LinearLayout _allvl = new LinearLayout(getContext());
            _allvl.setOrientation(LinearLayout.VERTICAL);
            addView(_allvl);

            LinearLayout _headview = new LinearLayout(getContext());
            _headview.setBackgroundResource(R.drawable.login_top);
            // The header keeps a 1127:780 width-to-height ratio of the window width; for example,
            // a 1127 px wide window gives a 780 px high header.
            float headviewheight = FrameworkManager.getInstance().getWinwidth() * 780 / 1127;
            _allvl.addView(_headview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)headviewheight));

            LinearLayout _mainview = new LinearLayout(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            lp.weight = 1.0f;
            _mainview.setLayoutParams(lp);
            _mainview.setOrientation(LinearLayout.VERTICAL);
            _mainview.setGravity(Gravity.CENTER);
            _allvl.addView(_mainview);

            LBorderLinearLayout _userlayout = new LBorderLinearLayout(getContext());
            // Each form row is 300 dp wide unless the window is narrower, in which case it fills
            // the width; at density 2.0 a 540 px window gets MATCH_PARENT instead of 600 px.
            lp = FrameworkManager.getInstance().getWinwidth() < _width ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)_itemheight) : new LinearLayout.LayoutParams((int)_width, (int)_itemheight);
            _userlayout.setLayoutParams(lp);
            _userlayout.setPadding((int)(1.0f * 10.0f * _density), 0, 0, 0);
            _userlayout.setBorderVisibility(false, false, false, true);
            _userlayout.setBorderColor(Color.rgb(247, 247, 247));
            _userlayout.setBackgroundColor(Color.WHITE);
            _userlayout.setGravity(Gravity.CENTER_VERTICAL);
            _userlayout.setOrientation(LinearLayout.HORIZONTAL);
            _mainview.addView(_userlayout);

            ImageView _userimage = new ImageView(getContext());
            _userimage.setImageResource(R.drawable.login_user_icon);
            _userlayout.addView(_userimage, new FrameLayout.LayoutParams((int)(22.0f * _density), (int)(22.0f * _density)));

            _userview = new LInputView(getContext());
            if(_userview != null)
            {
                lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                lp.setMargins((int)(10.0f * _density), 0, 0, 0);
                lp.weight = 1.0f;
                _userview.setLayoutParams(lp);
                _userview.setSingleLine();
                _userview.setTextSize(UIManager.getInstance().FontSize17);
                _userview.setTextColor(Color.parseColor("#333333"));
                _userview.setHint("请输入用户名");
                _userview.setHintTextColor(Color.parseColor("#bfbfbf"));
                _userlayout.addView(_userview);
            }

            // The switch link starts hidden; initData shows it when more than one user is saved.
            _switchview = new LinearLayout(getContext());
            if(_switchview != null)
            {
                _switchview.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                _switchview.setVisibility(View.GONE);
                _switchview.setPadding((int)(10.0f * _density), 0, 0, 0);
                _userlayout.addView(_switchview, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                TextView switchtv = new TextView(getContext());
                switchtv.setText("切换");
                switchtv.setTextSize(UIManager.getInstance().FontSize14);
                switchtv.setTextColor(Color.rgb(34, 150, 231));
                _switchview.addView(switchtv);
                _switchview.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showSwitchDialog();
                    }
                });
            }

            LBorderLinearLayout _pwdlayout = new LBorderLinearLayout(getContext());
            lp = FrameworkManager.getInstance().getWinwidth() < _width ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)_itemheight) : new LinearLayout.LayoutParams((int)_width, (int)_itemheight);
            lp.setMargins(0, (int)(1.0f * 8.0f * _density), 0, 0);
            _pwdlayout.setLayoutParams(lp);
            _pwdlayout.setPadding((int)(1.0f * 10.0f * _density), 0, 0, 0);
            _pwdlayout.setBorderVisibility(false, false, false, true);
            _pwdlayout.setBorderColor(Color.rgb(247, 247, 247));
            _pwdlayout.setBackgroundColor(Color.WHITE);
            _pwdlayout.setGravity(Gravity.CENTER_VERTICAL);
            _pwdlayout.setOrientation(LinearLayout.HORIZONTAL);
            _mainview.addView(_pwdlayout);

            ImageView _pwdimage = new ImageView(getContext());
            _pwdimage.setImageResource(R.drawable.login_pwd_icon);
            _pwdlayout.addView(_pwdimage, new FrameLayout.LayoutParams((int)(22.0f * _density), (int)(22.0f * _density)));

            _pwdview = new LInputView(getContext());
            if(_pwdview != null)
            {
                lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                lp.setMargins((int)(10.0f * _density), 0, 0, 0);
                lp.weight = 1.0f;
                _pwdview.setLayoutParams(lp);
                _pwdview.setSingleLine();
                _pwdview.setTextSize(UIManager.getInstance().FontSize17);
                _pwdview.setTextColor(Color.parseColor("#333333"));
                _pwdview.setHint("请输入密码");
                _pwdview.setHintTextColor(Color.parseColor("#bfbfbf"));
                _pwdview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                _pwdlayout.addView(_pwdview);
                LKeyboardHelper.getInstance().bind(_pwdview);
            }

            LBorderLinearLayout _lockpwdlayout = new LBorderLinearLayout(getContext());
            lp = FrameworkManager.getInstance().getWinwidth() < _width ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)_itemheight) : new LinearLayout.LayoutParams((int)_width, (int)_itemheight);
            lp.setMargins(0, (int)(1.0f * 8.0f * _density), 0, 0);
            _lockpwdlayout.setLayoutParams(lp);
            _lockpwdlayout.setPadding((int)(1.0f * 10.0f * _density), 0, 0, 0);
            _lockpwdlayout.setBorderVisibility(false, false, false, false);
            _lockpwdlayout.setGravity(Gravity.CENTER_VERTICAL);
            _lockpwdlayout.setOrientation(LinearLayout.HORIZONTAL);
            _mainview.addView(_lockpwdlayout);

            // Both checkboxes start checked and are overwritten by initData when a saved user is
            // read.
            _lockpwdview = new LCheckView(getContext());
            if(_lockpwdview != null)
            {
                _lockpwdview.setText("记住密码");
                _lockpwdview.setTextSize(14.0f);
                _lockpwdview.setTextColor(Color.parseColor("#9E9E9F"));
                _lockpwdview.setChecked(true);
                _lockpwdlayout.addView(_lockpwdview);
            }

            // The weighted spacer takes the free width and pushes the auto-login checkbox to the
            // right end of the row.
            LinearLayout _emptyview = new LinearLayout(getContext());
            lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            lp.weight = 1.0f;
            _emptyview.setLayoutParams(lp);

            _lockpwdlayout.addView(_emptyview);

            _autologinview = new LCheckView(getContext());
            if(_autologinview != null)
            {
                _autologinview.setText("自动登录");
                _autologinview.setTextSize(14.0f);
                _autologinview.setTextColor(Color.parseColor("#9E9E9F"));
                _autologinview.setChecked(true);
                _lockpwdlayout.addView(_autologinview);
                // Checking auto-login also checks remember-password; unchecking it leaves
                // remember-password as it is.
                _autologinview.setListener(new LCheckView.ILCheckViewListener()
                {
                    @Override
                    public void onLCheckViewChange(View view, boolean checked, Object other)
                    {
                        try
                        {
                            // auto login needs the password to be remembered
                            if(checked && _lockpwdview != null)
                            {
                                _lockpwdview.setChecked(true);
                            }
                        }
                        catch(Exception e)
                        {
                        }
                    }
                });
            }

            _submitview = new LBorderLinearLayout(getContext());
            if(_submitview != null)
            {
                lp = FrameworkManager.getInstance().getWinwidth() < _width ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)_itemheight) : new LinearLayout.LayoutParams((int)_width, (int)_itemheight);
                lp.setMargins(0, (int)(1.0f * 40.0f * _density), 0, 0);
                _submitview.setLayoutParams(lp);
                _submitview.setGravity(Gravity.CENTER);
                _submitview.setBackgroundColor(Color.parseColor("#249fea"));
                _submitview.setFilletRadius(2.0f);
                _submitview.setBorderColor(Color.parseColor("#249fea"));
                _mainview.addView(_submitview);
                // Clicks reach submit only while the button is enabled; lock(true) disables it.
                _submitview.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        submit();
                    }
                });
                TextView submittv = new TextView(getContext());
                submittv.setTextColor(Color.parseColor("#FFFFFF"));
                submittv.setTextSize(UIManager.getInstance().FontSize18);
                submittv.setText("登 录");
                _submitview.addView(submittv);
            }

            // The reset-password link stays hidden until handleMessage finds it enabled in the
            // config.
            _restpwdview = new LBorderLinearLayout(getContext());
            if(_restpwdview != null)
            {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)_itemheight);
                lp.setMargins(0, (int)(1.0f * 20.0f * _density), 0, 0);
                _restpwdview.setLayoutParams(lp);
                _restpwdview.setBorderVisibility(false, false, false, true);
                _restpwdview.setBorderColor(Color.rgb(247, 247, 247));
                _restpwdview.setBackgroundColor(Color.WHITE);
                _restpwdview.setGravity(Gravity.BOTTOM);
                _restpwdview.setVisibility(View.GONE);
                _restpwdview.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showRestPassword();
                    }
                });
                _mainview.addView(_restpwdview);

                TextView restpwdtv = new TextView(getContext());
                restpwdtv.setTextColor(Color.parseColor("#2296E7"));
                restpwdtv.setTextSize(UIManager.getInstance().FontSize15);
                restpwdtv.setText("重置密码");
                _restpwdview.addView(restpwdtv);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Runs on a background task: reads the intother value of the cached config row of type 7 and
     * posts it as arg1 of a what=0 message. The post sits in finally, so the UI thread hears back
     * even when the read fails, with arg1 left at 0.
     */
    private void initConfig()
    {
        int pwdconfig = 0;
        try
        {
            QueryBuilder qb = LDBHelper.getQueryBuilder(getContext(), configTable.class);
            if(qb != null)
            {
                qb.where().eq("type", 7);
                configTable table = LDBHelper.queryForFirst(getContext(), configTable.class, qb.prepare());
                if(table != null)
                {
                    pwdconfig = table.getIntother();
                }
            }
        }
        catch(Exception e)
        {

        }
        finally
        {
            if(_handler != null)
            {
                Message msg = _handler.obtainMessage();
                if(msg != null)
                {
                    msg.what = 0;
                    msg.arg1 = pwdconfig;
                    _handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Fetches the system config from the server using the system name and area, then inserts or
     * updates the type-7 config row: resetpassword goes to intother and the serialized bean to
     * config, so a later initConfig finds the flag without a network call. Does nothing when
     * either name or area is empty.
     */
    private void loadConfig()
    {
        if(!TextUtils.isEmpty(_sysname) && !TextUtils.isEmpty(_sysarea))
        {
            FrameworkManager.getInstance().doTask(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        _pwdconfigbean = Global.getInstance().call("app_searchSystemConfig", EntityBean.class, new String[]{_sysname, _sysarea});
                        if(_pwdconfigbean != null)
                        {
                            // A missing resetpassword key counts as 0.
                            int resetpassword = _pwdconfigbean.getInt("resetpassword", 0);
                            QueryBuilder qb = LDBHelper.getQueryBuilder(getContext(), configTable.class);
                            if(qb != null)
                            {
                                qb.where().eq("type", 7);
                                configTable table = LDBHelper.queryForFirst(getContext(), configTable.class, qb.prepare());
                                if(table == null)
                                {
                                    table = new configTable();
                                    // A new row gets a random UUID with the dashes removed (32 hex
                                    // characters) as its id.
                                    table.setId(UUID.randomUUID().toString().replace("-", ""));
                                    table.setType(7);
                                    table.setDescriptor("重置密码");
                                    table.setCreattime(new Date());
                                }
                                if(table != null)
                                {
                                    table.setIntother(resetpassword);
                                    table.setConfig(FrameworkManager.getInstance().Serialize(_pwdconfigbean));
                                    LDBHelper.createOrUpdate(getContext(), configTable.class, table);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("Quarador", String.valueOf(e.getMessage()));
                    }
                    finally
                    {
                        // This message carries no arg1, so it arrives as 0 and handleMessage
                        // decides from _pwdconfigbean alone; when the call failed and the bean is
                        // null, the message changes nothing.
                        if(_handler != null)
                        {
                            Message msg = _handler.obtainMessage();
                            if(msg != null)
                            {
                                msg.what = 0;
                                _handler.sendMessage(msg);
                            }
                        }
                    }
                }
            });
        }
    }

    public void setListener(ILoginUserListener listener)
    {
        _listener = listener;
    }

    public void setLoginListener(ILoginListener listener)
    {
        _loginlistener = listener;
    }

    /**
     * Stores the system name and area, then starts the remote config load with them.
     */
    public void setConfig(String appname, String area)
    {
        _sysname = appname;
        _sysarea = area;
        loadConfig();
    }

    /**
     * Applies login values from the owner and always ends by unlocking the form, which releases
     * the lock taken by submit. The password is shown only when remembered. The remember box is
     * checked when either flag is set, keeping the rule that auto-login implies a remembered
     * password.
     */
    public void setData(int type, String user, String pwd, boolean islockpwd, boolean isautologin)
    {
        try
        {
            if(_userview != null)
            {
                _userview.setText(user);
            }
            if(_pwdview != null)
            {
                _pwdview.setText(islockpwd ? pwd : null);
            }

            if(_lockpwdview != null)
            {
                _lockpwdview.setChecked(islockpwd || isautologin);
            }
            if(_autologinview != null)
            {
                _autologinview.setChecked(isautologin);
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            lock(false);
        }
    }

    /**
     * Enables or disables the inputs, both checkboxes, the switch link and the login button
     * together, then tells the user listener; the reset-password link is left as it is.
     */
    public void lock(boolean b)
    {
        try
        {
            if(_userview != null)
            {
                _userview.setEnabled(!b);
            }
            if(_pwdview != null)
            {
                _pwdview.setEnabled(!b);
            }

            if(_lockpwdview != null)
            {
                _lockpwdview.setEnabled(!b);
            }
            if(_autologinview != null)
            {
                _autologinview.setEnabled(!b);
            }
            if(_switchview != null)
            {
                _switchview.setEnabled(!b);
            }

            if(_submitview != null)
            {
                _submitview.setEnabled(!b);
            }

            if(_listener != null)
            {
                _listener.onLoginUserLock(b);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Handles the what=0 messages from both background tasks. A loaded remote bean decides both
     * ways: resetpassword 1 shows the link and anything else hides it. Without a bean, arg1 from
     * the cached row can only show it: 1 shows the link, and other values leave it unchanged. For
     * example, with cached 1 and server 0, if initConfig's message arrives first the link appears,
     * and loadConfig's message then hides it.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            if(msg != null && msg.what == 0)
            {
                // show the reset-password entry only when the loaded config enables it
                if(_pwdconfigbean != null && _restpwdview != null)
                {
                    int resetpassword = _pwdconfigbean.getInt("resetpassword", 0);
                    _restpwdview.setVisibility(1 == resetpassword ? View.VISIBLE : View.GONE);
                }
                else if(_restpwdview != null && 1 == msg.arg1)
                {
                    _restpwdview.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception e)
        {

        }
        // Returning true marks the message as handled.
        return true;
    }
}
