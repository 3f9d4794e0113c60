/*
 * Drives LoginActivity and its reset-password dialog against a LeapServer copy whose JSON files
 * the tests read and rewrite. setUp stores a LoginSettingInfo row whose ServerUrl is the server's
 * URL, so the screen talks to that server. The tests work only through visible text: they find
 * views by their text or class, read the image code from the code view's content description, and
 * take the tip from the first red TextView. waitFor pumps the main looper between checks, so every
 * step that goes to the server is followed by a wait rather than an immediate assertion.
 */
package com.quarador.sgp.phone.login;

import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.LTermsHelper;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginSettingInfo;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.database.table.configTable;
import com.quarador.android.widget.LInputView;
import com.quarador.sgp.phone.LoginActivity;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job D1: the 重置密码 link of the login screen opens LoginRestPasswordDialog against the LEAP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRestPasswordDialogTest
{
    /**
     * _dialog and _inputs are set only by openDialog; the dialog helpers (imageCode, tips) fail
     * with a null dialog if they run before it.
     */
    private final Application _app = RuntimeEnvironment.getApplication();
    private LeapServer _server;
    private View _dialog;
    private List<LInputView> _inputs;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets its own server from startCopy, and tearDown stops it, so a test that
        // rewrites the server's JSON does not affect the next test.
        _server = LeapServer.startCopy();
        LTermsHelper.getInstance().setAgree(_app);
        shadowOf(_app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION");
        // Writing the settings row with id "1" before any activity starts makes the login screen
        // read this server's URL as its ServerUrl.
        LDBHelper.createTable(_app, LoginSettingInfo.class);
        LoginSettingInfo setting = new LoginSettingInfo();
        setting.setId("1");
        setting.setServerUrl(_server.getUrl());
        setting.setCreattime(new Date());
        LDBHelper.createOrUpdate(_app, LoginSettingInfo.class, setting);
    }

    @After
    public void tearDown()
    {
        _server.stop();
    }

    @Test
    public void resetChangesThePasswordForTheNextLogin() throws Exception
    {
        // The user is stored with a DES-encrypted password, which is the same form that is
        // compared after the reset.
        LDBHelper.createTable(_app, LoginUserInfo.class, 5);
        LoginUserInfo user = new LoginUserInfo();
        user.setUserName("admin");
        user.setPassWord(FrameworkManager.getInstance().DESEncrypt("123456"));
        user.setCreattime(new Date());
        LDBHelper.createOrUpdate(_app, LoginUserInfo.class, user);
        View screen = startLogin();
        openDialog(screen);
        // The dialog fills its first input from the stored user, so only the password, image code
        // and SMS code are typed.
        assertEquals("admin", _inputs.get(0).getText().toString());
        _inputs.get(1).setText("654321");
        _inputs.get(2).setText(imageCode());
        find(_dialog, "获取验证码").performClick();
        // The wait ends once a dialog text starts with "验证码(", which shows the SMS request was
        // accepted; only then has the server written the code that is read next.
        waitFor(() -> find(_dialog, "验证码(", true) != null);
        // smscodes.json maps each user name to an object whose "code" field holds the SMS code
        // that was sent.
        String sms = ((Map<String, Map<String, Object>>) _server.read("smscodes.json", Map.class)).get("admin").get("code").toString();

        // A wrong code is tried first by prefixing "x", so the error tip is checked before the
        // successful reset.
        _inputs.get(3).setText("x" + sms);
        click(_dialog, "确 定");
        waitFor(() -> "短信验证码错误".equals(tips()));
        _inputs.get(3).setText(sms);
        click(_dialog, "确 定");
        waitFor(() -> "重置成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful reset the dialog must be closed and the stored password must equal
        // the DES form of the new password.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(FrameworkManager.getInstance().DESEncrypt("654321"),
                LDBHelper.queryForId(_app, LoginUserInfo.class, "admin").getPassWord());

        // The old password is now expected to be rejected and the new one accepted, which proves
        // the server side changed and not only the local row.
        inputs(screen).get(1).setText("123456");
        click(screen, "登 录");
        waitFor(() -> find(screen, "用户名或密码错误") != null);
        inputs(screen).get(1).setText("654321");
        click(screen, "登 录");
        waitFor(() -> find(screen, "登录成功") != null);
    }

    @Test
    public void linkFollowsTheConfigAndEachCheckGivesItsTip() throws Exception
    {
        // With resetpassword set to 0, the login screen must hide the reset link's container after
        // it has fetched the config.
        Map<String, Object> config = _server.read("systemconfig.json", LinkedHashMap.class);
        config.put("resetpassword", 0);
        _server.write("systemconfig.json", config);
        View screen = startLogin();
        // The wait holds until a configTable row of type 7 has been stored. The second waitFor
        // runs one more idle round, so the UI change that follows storing the row has been applied
        // before the visibility check.
        waitFor(() -> LDBHelper.queryForFirst(_app, configTable.class, LDBHelper.getQueryBuilder(_app, configTable.class).where().eq("type", 7).prepare()) != null);
        waitFor(() -> true);
        assertEquals(View.GONE, ((View) find(screen, "重置密码").getParent()).getVisibility());

        config.put("resetpassword", 1);
        _server.write("systemconfig.json", config);
        Map<String, Object> codes = new LinkedHashMap<String, Object>();
        // A timeout of 1 makes any image code expire before it is checked, which produces the
        // timeout tips further down. smstimeout only has to be large enough not to get in the way.
        codes.put("timeout", 1);
        codes.put("smstimeout", 90000);
        _server.write("validatecode.json", codes);
        openDialog(startLogin());
        String passtip = "密码长度不能少于6位，请修改密码";
        // The password-length tip already shows while the password field is still empty.
        assertEquals(passtip, tips());

        // Each click on "获取验证码" fixes one more missing or wrong field. The tips come in this
        // order: user name, image code, wrong code, and finally expiry for a correct but timed-out
        // code.
        View sms = find(_dialog, "获取验证码");
        sms.performClick();
        assertEquals("请输入[用户名]", tips());
        _inputs.get(0).setText("admin");
        sms.performClick();
        assertEquals("请输入[验证码]", tips());
        _inputs.get(2).setText("0000");
        sms.performClick();
        assertEquals("验证码错误", tips());
        String code = imageCode();
        _inputs.get(2).setText(code);
        sms.performClick();
        assertEquals("验证码超时", tips());
        View image = find(_dialog, LoginCodeImageView.class).get(0);
        // After the expiry the image view reports "加载中" until a new code arrives; clicking it must
        // then load a different code.
        assertEquals("加载中", image.getContentDescription());
        code = imageCode();
        image.performClick();
        assertNotEquals(code, imageCode());

        // Confirm checks the password first. The password tip then updates as the text changes,
        // with no further click: 5 characters give the length tip and 6 give "密码符合要求".
        click(_dialog, "确 定");
        assertEquals("请输入[密码]", tips());
        _inputs.get(1).setText("12345");
        assertEquals(passtip, tips());
        _inputs.get(1).setText("123456");
        assertEquals("密码符合要求", tips());
        // Clicking the eye icon changes the password field's input type; pressing confirm puts the
        // earlier input type back before the SMS check runs.
        find(_dialog, LEyeIcon.class).get(0).performClick();
        assertEquals(0x90, _inputs.get(1).getInputType());
        _inputs.get(2).setText(imageCode());
        click(_dialog, "确 定");
        assertEquals(0x81, _inputs.get(1).getInputType());
        assertEquals("请输入[短信验证码]", tips());
        _inputs.get(3).setText("123456");
        click(_dialog, "确 定");
        // With the SMS code filled in, confirm fails on the expired image code, which shows that
        // the image code is checked after the SMS code is present.
        assertEquals("图片验证码超时", tips());
    }

    private View startLogin() throws Exception
    {
        // A fresh LoginActivity is built on each call; the wait for "请输入登录信息" means the screen has
        // been laid out and filled in.
        View screen = Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> find(screen, "请输入登录信息") != null);
        return screen;
    }

    private void openDialog(View screen) throws Exception
    {
        // The link's parent is the view whose visibility the config controls, so the wait is on
        // the parent becoming VISIBLE.
        waitFor(() -> ((View) find(screen, "重置密码").getParent()).getVisibility() == View.VISIBLE);
        click(screen, "重置密码");
        // The dialog is taken as the most recently shown one, and its inputs are collected in
        // layout order: user name, password, image code, SMS code.
        _dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        _inputs = inputs(_dialog);
        // A 4-character description means the first image code has loaded.
        waitFor(() -> imageCode().length() == 4);
    }

    /**
     * A text view often has no click listener of its own; when it has none, the click goes to its
     * parent.
     */
    private static void click(View root, String text)
    {
        View view = find(root, text);
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
    }

    /**
     * The code view is disabled while a code loads, so the wait for isEnabled keeps the test from
     * reading "加载中" or an old code.
     */
    private String imageCode() throws Exception
    {
        waitFor(() -> find(_dialog, LoginCodeImageView.class).get(0).isEnabled());
        return String.valueOf(find(_dialog, LoginCodeImageView.class).get(0).getContentDescription());
    }

    /**
     * The tip is the first TextView in layout order whose text colour is exactly Color.RED; the
     * result is null when no tip is shown.
     */
    private String tips()
    {
        for (TextView view : find(_dialog, TextView.class))
        {
            if (Color.RED == view.getCurrentTextColor())
            {
                return view.getText().toString();
            }
        }
        return null;
    }

    /**
     * Tries up to 200 times. Each try sleeps 50 ms of real time so worker threads can progress,
     * then runs 50 ms of main-looper time before checking the condition. That is about 10 s in all
     * before the test fails.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call())
            {
                return;
            }
        }
        fail();
    }

    private static List<LInputView> inputs(View root)
    {
        return find(root, LInputView.class);
    }

    private static TextView find(View root, String text)
    {
        return find(root, text, false);
    }

    /**
     * With prefix false the text must match exactly; the first match in depth-first order is
     * returned, or null when nothing matches.
     */
    private static TextView find(View root, String text, boolean prefix)
    {
        for (TextView view : find(root, TextView.class))
        {
            String s = view.getText().toString();
            if (prefix ? s.startsWith(text) : s.equals(text))
            {
                return view;
            }
        }
        return null;
    }

    /**
     * Collects matches in pre-order, root included, so get(0) is the first such view in layout
     * order.
     */
    private static <T extends View> List<T> find(View root, Class<T> cls)
    {
        List<T> list = new ArrayList<T>();
        if (cls.isInstance(root))
        {
            list.add(cls.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            list.addAll(find(((ViewGroup) root).getChildAt(i), cls));
        }
        return list;
    }
}
