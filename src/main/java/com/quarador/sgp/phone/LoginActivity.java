/*
 * Sets up the inherited login framework for this app and drives the steps that lead into the main
 * screen. onCreate sets resource names, the login system name and area, provider and preference
 * values, the face and fingerprint verifiers, disabled offline login and the terms pages, handing
 * itself in as the terms listener. Once the terms finish, onTermsFinish asks for four runtime
 * permissions, and onPermissionFinish then starts the no-argument login. onLoginUI builds one
 * LoginView and sends each submitted credential set to login(...). onLoginFinish goes on to
 * MainActivity through gotoMain.
 */
package com.quarador.sgp.phone;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quarador.android.FingerprinLogin;
import com.quarador.android.ITermsListener;
import com.quarador.android.LLoginActivity;
import com.quarador.android.LPermissionHelper;
import com.quarador.android.facelogin.FaceLogin;
import com.quarador.mobile.util.PrefUtils;
import com.quarador.mobile.util.PreferenceUtils;
import com.quarador.sgp.phone.login.ILoginListener;
import com.quarador.sgp.phone.login.LoginView;

import lim.longrise.com.lim.R;

public class LoginActivity extends LLoginActivity implements LPermissionHelper.IPermissionListener, ITermsListener
{
    public static final String shareSP = "shareSP";              //共享
    public static final String shareCircleResKey = "shareResKey";//共享资源
    public static final String shareCircleUrlKey = "shareUrlKey";//共享地址

    /**
     * Built on the first onLoginUI call with a non-null parent and reused on later calls.
     */
    private LoginView _loginui = null;

    public LoginActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setLaunchImageMode(LaunchImageMode.Sequential);

        setResourceName("AndroidPMPhone");
        setWidgetResourceName("QuaradorAndroidWidget");
        setUpdateResourceName("AndroidPMPhone_Version");
        setZxingResourceName("QuaradorAndroidWidgetZxing");

        setLoginSystemName("quaradorOA");
        setLoginSystemArea("00");//登陆系统代码

        setFileProvider("lim.longrise.com.lim.provider");
        setDevingResId(R.drawable.deving);
        setNothingResId(R.drawable.nothing);
        setQueryResId(R.drawable.query);

        PrefUtils.setBoolean(this, "isDebugModeKey", false);
        PrefUtils.setString(this, "weexFileProviderNameKey", "lim.longrise.com.lim.provider");
        PrefUtils.setString(this, "weexIMPClassPathKey", "com.quarador.weex.module.RegisterModule");
        setWeexActivity("com.quarador.longriseweexandoalib.QuaradorWeexOAActivity");
        setShareInfo("AndroidPMPhone_Share_Module", "com.quarador.sharelib.QuaradorShareHelper");
        PreferenceUtils.setPrefString(shareSP, MODE_PRIVATE, this, shareCircleResKey, "AndroidPMPhoneDefinition_Weex_Discover");
        PreferenceUtils.setPrefString(shareSP, MODE_PRIVATE, this, shareCircleUrlKey, "dist/government/apply/workring/writeDynamic.js");

        setServerUpdateImageResource(R.drawable.update);

        // Face and fingerprint verifiers are added only on API 21 and up, so older devices get no
        // extra verification step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //加入人脸识别的验证
            FaceLogin f = new FaceLogin(this);
            // The face verifier's background is decoded from a drawable resource before it is
            // registered.
            f.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.face_login));
            addVerify(f);
            addVerify(new FingerprinLogin(this));
        }

        setDeviceVerificationEnable(true);
        setDownloadResources(false);

        // Offline login is switched off and offline confirmation is disabled.
        setOfflineLogin(false);
        setOfflineLoginEnable(false);
        setOfflineLoginConfirmEnable(false);
        setOfflineLoginFailureTime(0);

        addModuleDefinition("AndroidPMPhoneDefinition");

        setTermsSize(300, 480);
        addTerms("《用户使用协议》", "file:///android_asset/terms/detail.html");
        // This activity is passed as the ITermsListener, which is how onTermsFinish gets called.
        loadTerms("file:///android_asset/terms/main.html", this);
    }

    @Override
    public void onTermsFinish()
    {
        //1、动态权限
        removeAllPermission();
        addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPermission(Manifest.permission.READ_PHONE_STATE);
        addPermission(Manifest.permission.CAMERA);
        addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The listener is added before requestPermission so the result reaches onPermissionFinish.
        addPermissionListener(this);
        requestPermission();
    }

    @Override
    public void onLoginUI(LinearLayout parent, int type, String user, String pwd, boolean checkSave, boolean checkAuto)
    {
        try
        {
            setBackgroundColor(Color.WHITE);
            setTipsTextColor(Color.BLACK);
            setCopyRightTextColor(Color.BLACK);

            // With a null parent nothing is built or added, but the colours above are still
            // applied.
            if (parent != null)
            {
                if (_loginui == null)
                {
                    _loginui = new LoginView(this);
                    if (_loginui != null)
                    {
                        _loginui.setListener(new ILoginListener()
                        {
                            @Override
                            public void onLogin(String username, String psd, boolean checkSavePsd, boolean checkAutoLogin)
                            {
                                // The outer-class qualifier calls the activity's inherited login
                                // with the values typed into the view, including both checkbox
                                // states.
                                LoginActivity.this.login(username, psd, checkSavePsd, checkAutoLogin);
                            }
                        });
                    }
                }
                if (_loginui != null)
                {
                    parent.addView(_loginui, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                    // Fills the view with the values the framework passed in, such as the saved
                    // user and password and the two checkbox states.
                    _loginui.setData(type, user, pwd, checkSave, checkAuto);
                    // Passes the system name and area set in onCreate, so the view shows the same
                    // configuration the login uses.
                    _loginui.setConfig(getLoginSystemName(), getLoginSystemArea());
                }
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
    }

    private void gotoMain()
    {
        try
        {
            // If the framework gives no main intent, nothing happens and the login screen stays
            // open.
            Intent intent = getMainIntent();
            if (intent != null)
            {
                // The framework's intent is pointed at MainActivity and keeps its extras; finish()
                // then removes the login screen from the back stack.
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
    }

    @Override
    public void onLoginFinish()
    {
        try
        {
            gotoMain();
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
    }

    /**
     * Calls only the no-argument login(). The credential path runs through the listener set in
     * onLoginUI instead.
     */
    private void initVpn()
    {
        try
        {
            login();
        }
        catch (Exception ex)
        {

        }
        finally
        {

        }
    }

    @Override
    public void onPermissionFinish()
    {
        // Unregistering first means any later permission result does not start another login.
        removePermissionListener(this);

        initVpn();
    }

}
