/*
 * Runs a password-reset dialog with a form for user name, new password, picture code and SMS code,
 * which it checks locally and then submits through a remote call. Each network request (picture
 * code, SMS code, reset) runs through FrameworkManager.doTask off the calling thread. Each one
 * always posts its EntityBean result, or null on failure, to _handler, and handleMessage
 * dispatches it by what code to setImageCode, setSmsCode or setSubmit. The same handler drives the
 * one-second countdown on the SMS button and clears the red tip line after a delay. Callers must
 * call setConfig before a submit or SMS request can pass its checks. They must also call
 * loadImageCode for the first picture code, since the code image starts disabled and the checks
 * refuse while no code is stored.
 */
package com.quarador.sgp.phone.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.UIManager;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.widget.LAlert;
import com.quarador.android.widget.LBorderLinearLayout;
import com.quarador.android.widget.LInputView;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginRestPasswordDialog extends LAlert implements Handler.Callback {
    /**
     * Built in the constructor with this dialog as callback, so it is bound to the looper of the
     * constructing thread; worker results posted here are handled on that thread, where touching
     * the views is allowed.
     */
    private Handler _handler = null;
    private LInputView _userview = null;
    private LInputView _pwdview = null;
    private LEyeIcon _eyeicon = null;
    private LInputView _vercodeview = null;
    private LoginCodeImageView _vercodeimage = null;
    private LInputView _smsview = null;
    private TextView _smsbtnview = null;
    private TextView _tipsview = null;
    private LBorderLinearLayout _btnview = null;
    /**
     * Multiplied into every pixel size in init, so for example 10 * 2.0 gives a 20-pixel margin on
     * a density of 2.0.
     */
    private float _density = 1f;
    /**
     * Set only by setConfig and sent with both the SMS and reset calls; if either this or _sysarea
     * is empty, both checks stop with a tip that never auto-clears.
     */
    private String _sysname = null;
    private String _sysarea = null;
    /**
     * Plain picture code from the last successful load, compared against the typed code and sent
     * with the SMS request; null after a failed load, so both checks refuse.
     */
    private String _imagecode = null;

    /**
     * Config from setConfig, read for the keys ischeck, passexp and passtip.
     */
    private EntityBean _configbean = null;

    /**
     * Absolute expiry of the current picture code in epoch milliseconds; 0 means none has loaded
     * and the expiry checks are skipped.
     */
    private long _imagecodetimeout = 0l;
    /**
     * Remaining milliseconds of the SMS button countdown, lowered by 1000 per tick; a value at or
     * below 1000 ends the countdown on the next tick.
     */
    private long _smscodetimeout = 0l;

    /**
     * Delay in milliseconds after which a tip shown with it is cleared by message 0.
     */
    private long _tipstime = 2000l;

    public LoginRestPasswordDialog(Context context) {
        super(context);
        _handler = new Handler(this);
        // Views are built here so that setters called right after construction find them.
        init();
    }

    /**
     * Handles one countdown tick, called first by setSmsCode and then by message -1 every second.
     */
    private void setSmsCodeText() {
        try {
            // Example: starting from 90000, the ticks show 89 down to 1, and when the value
            // reaches 1000 the else branch restores the button, about 89 seconds after the first
            // call.
            if(1000l < _smscodetimeout){
                _smscodetimeout -= 1000l;
                if(0 < _smscodetimeout && null != _smsbtnview){
                    _smsbtnview.setText("验证码(" + _smscodetimeout/1000l + ")");
                }
                // schedule the next countdown tick
                if(null != _handler){
                    // Message -1 leads back here through handleMessage, so ticks continue only
                    // while the value stays above 1000.
                    _handler.sendEmptyMessageDelayed(-1, 1000l);
                }
            }else{
                // Also reached right away when submit or a failed SMS request has set the value to
                // 0, which ends the countdown at once.
                if(null != _smsbtnview){
                    _smsbtnview.setEnabled(true);
                    _smsbtnview.setText("获取验证码");
                }
            }
        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }

    /**
     * Receives the reset result on the handler thread; code 1 means success.
     */
    private void setSubmit(EntityBean parambean){
        try {
            String perr = null;
            if(null != parambean){
                if(1 == parambean.getInt("code",0)){
                    Toast.makeText(getContext(), "重置成功", Toast.LENGTH_SHORT).show();
                    // The dialog closes while still locked, so only the failure path needs
                    // lock(false).
                    cancel();
                    return;
                }else{
                    perr = parambean.getString("error");
                }
            }
            // A null result (the worker call threw) or a missing error text falls back to the
            // generic failure text.
            if(TextUtils.isEmpty(perr)){
                perr = "重置失败";
            }
            // Unlocks the fields that submit locked, so the user can correct them and resend.
            lock(false);
            setTips(perr, _tipstime);

        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }

    /**
     * Receives the SMS request result. On code 1 the countdown starts from the server timeout,
     * used as milliseconds, or from 90000 when that value is not positive.
     */
    private void setSmsCode(EntityBean parambean) {
        try {
            if(null != parambean && 1 == parambean.getInt("code",0)){
                if(0 < parambean.getInt("timeout")){
                    _smscodetimeout = parambean.getInt("timeout");
                }else{
                    _smscodetimeout = 90*1000;
                }
            }else{
                // Zero makes the finally call restore the button at once instead of counting down.
                _smscodetimeout = 0l;
                setTips(null == parambean ? "获取验证失败" : parambean.getString("error","获取验证失败"), _tipstime);
            }
        } catch (Exception e) {

        } finally{
            // Always hands over to the countdown logic, so the button disabled by loadSmsCode
            // either counts down or is re-enabled.
            setSmsCodeText();
        }
    }

    /**
     * The code image's enabled flag works as an in-flight guard. It is cleared here and set again
     * only by setImageCode, so taps during a load, or before the first result (init starts it
     * disabled), send no second request.
     */
    private void reloadImageCode() {
        try {
            if(null != _vercodeimage && _vercodeimage.isEnabled()){
                _vercodeimage.setEnabled(false);
                _vercodeimage.setText("加载中", 0);
                loadImageCode();
            }
        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }

    /**
     * Receives the picture code result; clearing _imagecode first means a failed load leaves the
     * checks refusing instead of accepting an older code.
     */
    private void setImageCode(EntityBean parambean) {
        try {
            _imagecode = null;
            if(null != _vercodeimage){
                _vercodeimage.setEnabled(true);
                if(null!= parambean && !TextUtils.isEmpty(parambean.getString("code"))){
                    // The server sends the code encrypted; the decrypted value is drawn on the
                    // image with mode 1 and kept for the local comparison.
                    _imagecode = FrameworkManager.getInstance().DESDeEncrypt(parambean.getString("code"));
                    _vercodeimage.setText(_imagecode,1);

                    // Expiry is now plus the server timeout in milliseconds, or 15*60*1000 =
                    // 900000 ms by default; for example a timeout of 60000 at time T expires at
                    // T+60000.
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    if(null!= calendar){
                        calendar.setTime(new Date());
                        if(0 < parambean.getInt("timeout",0)){
                            calendar.add(Calendar.MILLISECOND, parambean.getInt("timeout"));
                        }else{
                            calendar.add(Calendar.MILLISECOND, 15*60*1000);
                        }
                        _imagecodetimeout = calendar.getTimeInMillis();
                    }
                }else{
                    _vercodeimage.setText("加载失败", 0);
                }
            }

        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }

    /**
     * Toggles the confirm button and all four inputs together; the SMS button and code image keep
     * their own enabled state, which serves as their guards.
     */
    private void lock(boolean block){
        try {
            if(null != _btnview){
                _btnview.setEnabled(!block);
            }
            if(null != _userview){
                _userview.setEnabled(!block);
            }
            if(null != _pwdview){
                _pwdview.setEnabled(!block);
            }
            if(null != _vercodeview){
                _vercodeview.setEnabled(!block);
            }
            if(null != _smsview){
                _smsview.setEnabled(!block);
            }
        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }

    /**
     * Writes the red tip line. A positive delay posts message 0, which clears the line after that
     * many milliseconds, while 0 leaves the text until it is replaced.
     */
    private void setTips(String perr, long milli){
        if(null != _tipsview){
            _tipsview.setText(perr);
        }

        if(0 < milli && null != _handler){
            _handler.sendEmptyMessageDelayed(0, milli);
        }
    }

    /**
     * Validates the reset form in a fixed order: system parameters, user name, password, stored
     * picture code, typed picture code, SMS code, then picture code expiry. It stops at the first
     * failure, showing a tip and focusing the field at fault.
     */
    private boolean check(){
        try {
            // Masks the password again and resets the eye icon, so the entered password is hidden
            // while the request runs.
            if(null != _pwdview) {
                _pwdview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if(null != _eyeicon){
                _eyeicon.setType(LEyeIcon.Type.FILL);
            }
            // Delay 0 keeps this tip visible, since no input by the user can fix it.
            if(TextUtils.isEmpty(_sysname) || TextUtils.isEmpty(_sysarea)){
                setTips("系统参数错误", 0);
                return false;
            }
            if(null != _userview && TextUtils.isEmpty(_userview.getText())){
                _userview.requestFocus();
                setTips("请输入[用户名]", _tipstime);
                return false;
            }
            if(null != _pwdview && TextUtils.isEmpty(_pwdview.getText())){
                _pwdview.requestFocus();
                setTips("请输入[密码]", _tipstime);
                return false;
            }

            // Null when no picture code has loaded successfully.
            if(TextUtils.isEmpty(_imagecode)){
                setTips("验证码错误", _tipstime);
                return false;
            }

            if(null != _vercodeview){
                if(TextUtils.isEmpty(_vercodeview.getText())){
                    _vercodeview.requestFocus();
                    setTips("请输入[验证码]", _tipstime);
                    return false;
                }
                else if(!_imagecode.equalsIgnoreCase(_vercodeview.getText().toString())){
                    _vercodeview.requestFocus();
                    setTips("验证码错误", _tipstime);
                    return false;
                }
            }

            if(null != _smsview && TextUtils.isEmpty(_smsview.getText())){
                _smsview.requestFocus();
                setTips("请输入[短信验证码]", _tipstime);
                return false;
            }

            // An expired code starts a fresh load and refuses this submit; a timeout of 0 means
            // nothing loaded yet and is skipped.
            if(0 < _imagecodetimeout && new Date().getTime() > _imagecodetimeout){
                setTips("图片验证码超时", _tipstime);
                reloadImageCode();
                return false;
            }
        } catch (Exception e) {
        } catch(Throwable e){
            throw   e;
        }
        // Also reached when a swallowed exception cut the checks short.
        return true;
    }

    /**
     * Runs after every password edit. When ischeck is 1 and passexp is non-empty, the whole
     * password must match the expression, since matches is used rather than find. The result stays
     * shown as a tip until replaced: the pass text or the configured passtip.
     */
    private void checkpwd(){
        try {
            if(null != _configbean && null != _pwdview){
                if(1 == _configbean.getInt("ischeck", 0)){
                    String passexp = _configbean.getString("passexp");
                    String passtxt = _pwdview.getText().toString();
                    if(!TextUtils.isEmpty(passexp) && !TextUtils.isEmpty(passtxt)){
                        // An invalid expression makes compile throw PatternSyntaxException, which
                        // is swallowed below, so no tip is shown.
                        Pattern patt = Pattern.compile(passexp);
                        if(null != patt){
                            Matcher match = patt.matcher(passtxt);
                            if(null != match){
                                setTips(match.matches()?"密码符合要求":_configbean.getString("passtip", ""), 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }

    /**
     * After check passes, reads the four fields, locks the form and runs app_resetPassword2 on a
     * worker; the result goes back as message 3 to setSubmit.
     */
    private void submit(){
        if(check()){
            // Zeroing ends any running SMS countdown at its next tick.
            _smscodetimeout = 0l;
            lock(true);
            // The view texts are read here on the UI thread and captured as finals, because the
            // Runnable runs on another thread.
            final String username = _userview.getText().toString();
            final String password = _pwdview.getText().toString();
            final String imagecode = _vercodeview.getText().toString();
            final String smscode = _smsview.getText().toString();
            FrameworkManager.getInstance().doTask(new Runnable() {
                @Override
                public void run() {
                    EntityBean parambean = null;
                    try {
                        // The password is sent encrypted with DESEncrypt, while both codes go as
                        // typed.
                        parambean = Global.getInstance().call("app_resetPassword2",
                                EntityBean.class,
                                username,
                                FrameworkManager.getInstance().DESEncrypt(password),
                                imagecode,
                                smscode,
                                _sysarea,
                                _sysname
                        );
                        // On success, a locally stored login row with the same user name gets the
                        // new encrypted password, so the saved record matches the reset; if no row
                        // exists, nothing is written.
                        if(null != parambean && 1 == parambean.getInt("code",0)){
                            QueryBuilder builder = LDBHelper.getQueryBuilder(getContext(), LoginUserInfo.class);
                            if(null != builder){
                                builder.where().eq("userName", username);
                                LoginUserInfo info = LDBHelper.queryForFirst(getContext(),
                                        LoginUserInfo.class,
                                        builder.prepare());
                                if(null != info){
                                    info.setPassWord(FrameworkManager.getInstance().DESEncrypt(password));
                                    LDBHelper.update(getContext(), LoginUserInfo.class, info);
                                }
                            }
                        }

                    } catch (Exception e) {

                    } finally {
                        // Always posts, with null when the call threw, so setSubmit always either
                        // unlocks the form or closes the dialog.
                        if(null != _handler)
                        {
                            Message msg = _handler.obtainMessage();
                            if(null != msg)
                            {
                                msg.what = 3;
                                msg.obj = parambean;
                                _handler.sendMessage(msg);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches a new picture code on a worker and posts the result, or null, as message 1 to
     * setImageCode. Unlike reloadImageCode it does not disable the code image, so repeated direct
     * calls are not guarded.
     */
    public void loadImageCode(){
        FrameworkManager.getInstance().doTask(new Runnable() {
            @Override
            public void run() {
                EntityBean parambean = null;
                try {
                    parambean = Global.getInstance().call("app_getValidateCode", EntityBean.class);
                } catch (Exception e) {

                }finally{
                    if(null != _handler)
                    {
                        Message msg = _handler.obtainMessage();
                        if(null != msg)
                        {
                            msg.what = 1;
                            msg.obj = parambean;
                            _handler.sendMessage(msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same order as check, but it needs only the system parameters, user name and picture code;
     * password and SMS code are not required to request the SMS.
     */
    private boolean checkSms(){
        try {
            if(TextUtils.isEmpty(_sysname) || TextUtils.isEmpty(_sysarea)){
                setTips("系统参数错误", 0);
                return false;
            }
            if(null != _userview && TextUtils.isEmpty(_userview.getText())){
                _userview.requestFocus();
                setTips("请输入[用户名]", _tipstime);
                return false;
            }

            if(TextUtils.isEmpty(_imagecode)){
                setTips("验证码错误", _tipstime);
                return false;
            }

            if(null != _vercodeview){
                if(TextUtils.isEmpty(_vercodeview.getText())){
                    _vercodeview.requestFocus();
                    setTips("请输入[验证码]", _tipstime);
                    return false;
                }
                else if(!_imagecode.equalsIgnoreCase(_vercodeview.getText().toString())){
                    _vercodeview.requestFocus();
                    setTips("验证码错误", _tipstime);
                    return false;
                }
            }

            // Same expiry rule as in check: an expired code reloads and refuses the request.
            if(0 < _imagecodetimeout && new Date().getTime() > _imagecodetimeout){
                setTips("验证码超时", _tipstime);
                reloadImageCode();
                return false;
            }
        } catch (Exception e) {
        } catch(Throwable e){
            throw   e;
        }
        return true;
    }

    /**
     * Requests an SMS code once checkSms passes. The disabled button guards against a second
     * request and stays disabled through the countdown, so only setSmsCodeText re-enables it.
     */
    public void loadSmsCode(){
        if(checkSms()){
            if(null != _smsbtnview && _smsbtnview.isEnabled()){
                _smsbtnview.setEnabled(false);
                _smsbtnview.setText("获取中");

                // Read on the UI thread and captured for the worker.
                final String name = _userview.getText().toString();
                FrameworkManager.getInstance().doTask(new Runnable() {
                    @Override
                    public void run() {
                        EntityBean parambean = null;
                        try {
                            // Sends the stored decrypted picture code, which after checkSms equals
                            // the typed one apart from case.
                            parambean = Global.getInstance().call(
                                    "app_sendValidateCode",
                                    EntityBean.class,
                                    name,
                                    _imagecode,
                                    _sysarea,
                                    _sysname,
                                    1);
                        } catch (Exception e) {

                        } finally {
                            // Always posts, with null on failure, so setSmsCode runs and resets
                            // the button.
                            if(null != _handler){
                                Message msg = _handler.obtainMessage();
                                if(null != msg){
                                    msg.what = 2;
                                    msg.obj = parambean;
                                    _handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void setPasswordFocus(){
        if(null != _pwdview){
            _pwdview.requestFocus();
        }
    }

    public void setUserName(String name){
        if(null != _userview){
            _userview.setText(name);
        }
    }

    /**
     * Must come before submit or loadSmsCode, otherwise both stop with the system parameter tip. A
     * non-empty passtip is shown at once and stays, because its delay is 0.
     */
    public void setConfig(String sysname, String sysarea, EntityBean configbean){
        _sysname = sysname;
        _sysarea = sysarea;
        _configbean = configbean;
        if(null != configbean){
            if(!TextUtils.isEmpty(configbean.getString("passtip"))){
                setTips(configbean.getString("passtip"), 0l);
            }
        }
    }

    /**
     * Builds the dialog body: a bordered card with a title row and rows for user name, password
     * with eye toggle, picture code with code image, and SMS code with request button. Below them
     * come the tip line and the confirm button, and every size is scaled by _density.
     */
    public void init(){
        try {
            _density = FrameworkManager.getInstance().getDensity();
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFilletRadius(2);
            setTitleVisibility(View.GONE);
            getBodyView().setOrientation(LinearLayout.VERTICAL);
            // Empties the body before the card is added, so it holds only the views built here.
            getBodyView().removeAllViews();
            LBorderLinearLayout llayout = new LBorderLinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llayout.setLayoutParams(layoutParams);
            llayout.setOrientation(LinearLayout.VERTICAL);
            llayout.setGravity(Gravity.CENTER);
            llayout.setFilletRadius(2);
            llayout.setBorderColor(Color.parseColor("#EFEFEF"));
            // Density-scaled padding; on a density of 2.0 this gives 10, 4, 10 and 20 pixels.
            llayout.setPadding((int)(5 * _density), (int)(2 * _density), (int)(5 * _density), (int)(10 * _density));
            getBodyView().addView(llayout);
            {
                LBorderLinearLayout glayout = new LBorderLinearLayout(getContext());
                LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                glayout.setLayoutParams(tparams);
                glayout.setPadding(0, (int)(12 * _density), 0, (int)(12 * _density));
                glayout.setGravity(Gravity.CENTER);
                glayout.setBorderVisibility(false, false, false, true);
                glayout.setBorderColor(Color.parseColor("#EFEFEF"));
                llayout.addView(glayout);
                TextView tview = new TextView(getContext());
                LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tview.setLayoutParams(tvparams);
                tview.setTextSize(UIManager.getInstance().FontSize16);
                tview.setTextColor(Color.parseColor("#333333"));
                tview.setText("重置密码");
                glayout.addView(tview);
            }

            {
                LinearLayout glayout = new LinearLayout(getContext());
                LinearLayout.LayoutParams gparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                glayout.setLayoutParams(gparams);
                glayout.setPadding((int)(5 * _density), 0, (int)(5 * _density), 0);
                glayout.setOrientation(LinearLayout.VERTICAL);
                glayout.setGravity(Gravity.CENTER);
                llayout.addView(glayout);

                {
                    LBorderLinearLayout hlayout = new LBorderLinearLayout(getContext());
                    LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    hparams.setMargins(0, (int)(10 * _density), 0, 0);
                    hlayout.setLayoutParams(hparams);
                    hlayout.setOrientation(LinearLayout.HORIZONTAL);
                    hlayout.setBorderVisibility(false, false, false, true);
                    hlayout.setBorderColor(Color.rgb(0xf7, 0xf7, 0xf7));
                    hlayout.setPadding(0, (int)(10 * _density), 0, (int)(10 * _density));
                    glayout.addView(hlayout);

                    _userview = new LInputView(getContext());
                    if(null != _userview){
                        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        vparams.setMargins((int)(5 * _density), 0, 0,0);
                        vparams.weight = 1;
                        _userview.setLayoutParams(vparams);
                        _userview.setSingleLine();
                        _userview.setTextSize(UIManager.getInstance().FontSize15);
                        _userview.setTextColor(Color.parseColor("#333333"));
                        _userview.setHint("请输入用户名");
                        _userview.setHintTextColor(Color.parseColor("#ff999999"));
                        hlayout.addView(_userview);
                    }
                }

                {
                    LBorderLinearLayout hlayout = new LBorderLinearLayout(getContext());
                    LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    hlayout.setLayoutParams(hparams);
                    hlayout.setOrientation(LinearLayout.HORIZONTAL);
                    hlayout.setBorderVisibility(false, false, false, true);
                    hlayout.setBorderColor(Color.rgb(0xf7, 0xf7, 0xf7));
                    hlayout.setPadding(0, (int)(10 * _density), 0, (int)(10 * _density));
                    glayout.addView(hlayout);

                    _pwdview = new LInputView(getContext());
                    if(null != _pwdview){
                        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        vparams.setMargins((int)(5 * _density), 0, 0,0);
                        vparams.weight = 1;
                        _pwdview.setLayoutParams(vparams);
                        _pwdview.setSingleLine();
                        _pwdview.setTextSize(UIManager.getInstance().FontSize15);
                        _pwdview.setTextColor(Color.parseColor("#333333"));
                        _pwdview.setHint("请输入密码");
                        _pwdview.setHintTextColor(Color.parseColor("#ff999999"));
                        _pwdview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        hlayout.addView(_pwdview);

                        // Each edit runs checkpwd again, so the rule tip follows the typing.
                        _pwdview.addTextChangedListener(new TextWatcher(){

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                checkpwd();
                            }
                        });
                    }

                    _eyeicon = new LEyeIcon(getContext());
                    if(null != _eyeicon){
                        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        _eyeicon.setLayoutParams(vparams);
                        _eyeicon.setScaleSize(0.32f);
                        hlayout.addView(_eyeicon);

                        // Each tap flips the icon with doChange and then sets the input type from
                        // its new state: FILL masks the password and STROKE shows it.
                        _eyeicon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(null != v){
                                    try{
                                        ((LEyeIcon)v).doChange();
                                        if(LEyeIcon.Type.FILL == ((LEyeIcon)v).getType()){
                                            _pwdview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        }else if(LEyeIcon.Type.STROKE == ((LEyeIcon)v).getType()){
                                            _pwdview.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                        }
                                    } catch (Exception e){

                                    } catch(Throwable e){
                                        throw   e;
                                    }
                                }
                            }
                        });
                    }

                }

                {
                    LBorderLinearLayout hlayout = new LBorderLinearLayout(getContext());
                    LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    hlayout.setLayoutParams(hparams);
                    hlayout.setOrientation(LinearLayout.HORIZONTAL);
                    hlayout.setBorderVisibility(false, false, false, true);
                    hlayout.setBorderColor(Color.rgb(0xf7, 0xf7, 0xf7));
                    hlayout.setPadding(0, (int)(10 * _density), 0, (int)(10 * _density));
                    glayout.addView(hlayout);

                    _vercodeview = new LInputView(getContext());
                    if(null != _vercodeview){
                        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        vparams.setMargins((int)(5 * _density), 0, 0,0);
                        vparams.weight = 1;
                        _vercodeview.setLayoutParams(vparams);
                        _vercodeview.setSingleLine();
                        _vercodeview.setTextSize(UIManager.getInstance().FontSize15);
                        _vercodeview.setTextColor(Color.parseColor("#333333"));
                        _vercodeview.setHint("请输入图片验证码");
                        _vercodeview.setHintTextColor(Color.parseColor("#ff999999"));
                        _vercodeview.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        hlayout.addView(_vercodeview);
                    }

                    _vercodeimage = new LoginCodeImageView(getContext());
                    if(null != _vercodeimage){
                        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams((int)(60 * _density), ViewGroup.LayoutParams.WRAP_CONTENT);
                        _vercodeimage.setLayoutParams(vparams);
                        hlayout.addView(_vercodeimage);
                        // Starts disabled, so reloadImageCode does nothing on tap until the first
                        // loadImageCode result enables it.
                        _vercodeimage.setEnabled(false);

                        _vercodeimage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reloadImageCode();
                            }
                        });
                    }
                }

                {
                    LBorderLinearLayout hlayout = new LBorderLinearLayout(getContext());
                    LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    hlayout.setLayoutParams(hparams);
                    hlayout.setOrientation(LinearLayout.HORIZONTAL);
                    hlayout.setBorderVisibility(false, false, false, true);
                    hlayout.setBorderColor(Color.rgb(0xf7, 0xf7, 0xf7));
                    hlayout.setPadding(0, (int)(10 * _density), 0, (int)(10 * _density));
                    glayout.addView(hlayout);

                    _smsview = new LInputView(getContext());
                    if(null != _smsview){
                        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        vparams.setMargins((int)(5 * _density), 0, 0,0);
                        vparams.weight = 1;
                        _smsview.setLayoutParams(vparams);
                        _smsview.setSingleLine();
                        _smsview.setTextSize(UIManager.getInstance().FontSize15);
                        _smsview.setTextColor(Color.parseColor("#333333"));
                        _smsview.setHint("请输入短信验证码");
                        _smsview.setHintTextColor(Color.parseColor("#ff999999"));
                        _smsview.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        hlayout.addView(_smsview);
                    }

                    _smsbtnview = new TextView(getContext());
                    if(null != _smsbtnview){
                        LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        _smsbtnview.setLayoutParams(sparams);
                        _smsbtnview.setTextSize(UIManager.getInstance().FontSize14);
                        _smsbtnview.setTextColor(Color.parseColor("#2296E7"));
                        _smsbtnview.setText("获取验证码");
                        hlayout.addView(_smsbtnview);
                        _smsbtnview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadSmsCode();

                            }
                        });
                    }

                }

                {
                    _tipsview = new TextView(getContext());
                    if(null != _tipsview){
                        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tparams.setMargins(0, (int)(10 * _density), 0, 0);
                        _tipsview.setLayoutParams(tparams);
                        _tipsview.setTextSize(UIManager.getInstance().FontSize12);
                        _tipsview.setTextColor(Color.RED);
                        glayout.addView(_tipsview);
                    }
                }

                // A layout serving as the confirm button; lock disables it while a reset is in
                // flight.
                _btnview = new LBorderLinearLayout(getContext());
                if(null != _btnview)
                {
                    LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(36*_density));
                    bparams.setMargins(0, (int)(10 * _density), 0, 0);
                    _btnview.setLayoutParams(bparams);
                    _btnview.setBackgroundColor(Color.parseColor("#2296E7"));
                    _btnview.setFilletRadius(2);
                    _btnview.setBorderColor(Color.parseColor("#2296E7"));
                    _btnview.setGravity(Gravity.CENTER);
                    glayout.addView(_btnview);

                    _btnview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submit();
                        }
                    });

                    TextView tv = new TextView(getContext());
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                    tv.setTextSize(UIManager.getInstance().FontSize18);
                    tv.setText("确 定");
                    _btnview.addView(tv);
                }
            }
        } catch (Exception e) {

        } catch(Throwable e){
            throw   e;
        }
    }


    /**
     * Dispatches by what: -1 countdown tick, 0 tip clear, 1 picture code, 2 SMS result, 3 reset
     * result. Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(null != msg){
            try {
                if(-1 == msg.what){
                    setSmsCodeText();
                }else if(0 == msg.what){
                    setTips(null, 0);
                }
                else if(1 == msg.what){
                    // The worker posts either null or an EntityBean, so the cast matches what the
                    // three tasks send.
                    setImageCode(null==msg.obj?null:(EntityBean)msg.obj);
                }
                else if(2 == msg.what){
                    setSmsCode(null==msg.obj?null:(EntityBean)msg.obj);
                }
                else if(3 == msg.what){
                    setSubmit(null==msg.obj?null:(EntityBean)msg.obj);
                }
            } catch (Exception e) {

            } catch(Throwable e){
                throw   e;
            }
        }
        return false;
    }
}
