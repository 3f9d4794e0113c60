/*
 * Drives LoginActivity under Robolectric against a LeapServer started for each test, walking the
 * terms panel, the runtime permission request, the login form and the start of MainActivity. setUp
 * runs before any activity is built. It clears the user name and password held by the
 * FrameworkManager singleton and stores a LoginSettingInfo row with the server's URL, so every
 * launch reads a known server and starts from an empty form. Views are found through the static
 * helpers of LoginTestSupport, and idle lets the main looper and the server's replies run between
 * steps. tearDown stops the server.
 */
package com.quarador.sgp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quarador.sgp.phone.LoginTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.LLoginHelper;
import com.quarador.android.LTermsHelper;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginSettingInfo;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.widget.LInputView;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

/**
 * The login screen from the launcher against the LEAP stand-in: terms gate, permission gate,
 * login form and the hand-over to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The four permissions the screen asks for; permissionsAreAskedAndGrantedGoesOnToLogin checks
	 * that the request holds exactly four, and granting all of them beforehand is how tests reach
	 * the form.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};

	private LeapServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		app = RuntimeEnvironment.getApplication();
		// Registers this device on the server; deviceNotOnTheServersListGetsNoEntry shows that an
		// unlisted device is refused entry.
		LoginTestSupport.allowDevice(server);
		// The FrameworkManager singleton outlives a test, so stored credentials are cleared to
		// keep one test's login from filling the next form.
		FrameworkManager.getInstance().setUserName(null);
		FrameworkManager.getInstance().setPassWord(null);
		Global.getInstance().setServiceName("leap");
		LoginSettingInfo setting = new LoginSettingInfo();
		setting.setId("s1");
		setting.setServerUrl(server.getUrl());
		setting.setCreattime(new Date());
		// Points the login screen at this test's server through the stored setting row.
		LDBHelper.create(app, LoginSettingInfo.class, setting);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Counts visible TextViews whose whole text equals the given text, e.g. 2 when a tab label is
	 * also the title of the page it opened.
	 */
	static int count(Activity activity, String text) {
		int n = 0;
		for (TextView view : find(activity.getWindow().getDecorView(), TextView.class))
			n += text.equals(view.getText().toString()) ? 1 : 0;
		return n;
	}

	private LoginActivity launch() throws Exception {
		// Built from the package's launch intent, so the activity starts as it would from the
		// launcher; setup() runs create, start and resume, and the second of idling lets startup
		// work finish.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idle(1000);
		return controller.get();
	}

	/** Agreed terms and granted permissions: the login form shows. */
	static LoginActivity loginForm(Application app, LoginActivityTest test) throws Exception {
		LTermsHelper.getInstance().setAgree(app);
		shadowOf(app).grantPermissions(PERMISSIONS);
		return test.launch();
	}

	/**
	 * Fills the first two LInputViews as user and password, taps the button and idles for wait ms;
	 * a wait of 0 returns at once, leaving the caller to await the tip it expects.
	 */
	private void submit(Activity activity, String user, String pwd, int wait) throws Exception {
		List<LInputView> inputs = find(activity.getWindow().getDecorView(), LInputView.class);
		inputs.get(0).setText(user);
		inputs.get(1).setText(pwd);
		click(text(activity, "登 录"));
		idle(wait);
	}

	@Test
	public void firstStartShowsTermsAndAgreeIsRemembered() throws Exception {
		// Permissions are granted but the terms are not agreed, so only the terms panel stands in
		// the way.
		shadowOf(app).grantPermissions(PERMISSIONS);
		LoginActivity activity = launch();
		assertNotNull(text(activity, "同意"));
		// The terms text loads from an asset page into the first visible WebView; tapping the
		// agreement link swaps the same WebView to the detail page.
		WebView terms = find(activity.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("file:///android_asset/terms/main.html", shadowOf(terms).getLastLoadedUrl());
		click(text(activity, "《用户使用协议》"));
		assertEquals("file:///android_asset/terms/detail.html", shadowOf(terms).getLastLoadedUrl());
		text(activity, "同意").performClick();
		idle(1000);
		assertTrue(LTermsHelper.getInstance().getAgree(app));
		assertNotNull(text(activity, "登 录"));

		// A second launch must read the stored agreement and skip the panel.
		LoginActivity next = launch();
		assertEquals(null, text(next, "同意"));
		assertNotNull(text(next, "登 录"));
	}

	@Test
	public void disagreeClosesTheScreen() throws Exception {
		LoginActivity activity = launch();
		// Declining finishes the activity and leaves no agreement stored.
		text(activity, "不同意").performClick();
		assertTrue(activity.isFinishing());
		assertFalse(LTermsHelper.getInstance().getAgree(app));
	}

	@Test
	public void permissionsAreAskedAndGrantedGoesOnToLogin() throws Exception {
		LTermsHelper.getInstance().setAgree(app);
		LoginActivity activity = launch();
		assertEquals(null, text(activity, "登 录"));
		// Terms are agreed but nothing is granted, so the form stays hidden while the four
		// permissions are requested.
		assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		// Granting in the shadow first keeps any later permission check in line with the
		// all-granted result passed next.
		shadowOf(app).grantPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		idle(1000);
		assertNotNull(text(activity, "登 录"));
	}

	@Test
	public void deniedPermissionIsAskedAgain() throws Exception {
		LTermsHelper.getInstance().setAgree(app);
		LoginActivity activity = launch();
		// With a rationale allowed for CAMERA, a denied result leads to a fresh request object,
		// and the form still stays hidden.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		Object first = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(first != shadowOf(activity).getLastRequestedPermission());
		assertEquals(null, text(activity, "登 录"));
	}

	@Test
	public void loginFormTips() throws Exception {
		LoginActivity activity = loginForm(app, this);
		// A wrong password shows the error tip, enables the fields again for another try and
		// records no login. Empty fields then give the user name tip, and a user name alone gives
		// the password tip, each after 100 ms.
		submit(activity, "admin", "wrong", 0);
		assertNotNull(await(activity, "用户名或密码错误"));
		assertTrue(find(activity.getWindow().getDecorView(), LInputView.class).get(0).isEnabled());
		assertFalse(LLoginHelper.getInstance().islogin());
		submit(activity, "", "", 100);
		assertNotNull(text(activity, "请输入用户名"));
		submit(activity, "admin", "", 100);
		assertNotNull(text(activity, "请输入密码"));
	}

	@Test
	public void rightPasswordOpensMainActivityThatStays() throws Exception {
		LoginActivity activity = loginForm(app, this);
		// The right password finishes the login screen, records the login and stores a
		// LoginUserInfo row keyed by the user name.
		submit(activity, "admin", "123456", 0);
		assertNotNull(await(activity, "登录成功"));
		assertTrue(activity.isFinishing());
		assertTrue(LLoginHelper.getInstance().islogin());
		assertNotNull(LDBHelper.queryForId(app, LoginUserInfo.class, "admin"));
		// MainActivity is built from the intent the login screen queued, then given five seconds
		// to settle before the test checks that it did not finish on its own.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		idle(5000);
		assertFalse(mainActivity.isFinishing());
		assertNotNull(text(mainActivity, "首页"));
		assertNotNull(text(mainActivity, "应用"));
		assertNotNull(text(mainActivity, "我的"));
		click(text(mainActivity, "应用"));
		idle(2000);
		// Opening the tab puts its label on screen twice, once in the menu and once on the opened
		// page.
		assertEquals(2, count(mainActivity, "应用"));
	}

	@Test
	public void mainActivityWithoutLoginGoesBackToLogin() throws Exception {
		// Built with no login done, MainActivity finishes at once; onDestroy is called by hand
		// because setup() does not destroy it, and afterwards LoginActivity must be the next
		// started activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		main.onDestroy();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void heldBackKeyKeepsTheScreen() throws Exception {
		LoginActivity activity = loginForm(app, this);
		// A back key event with repeat count 1, as when the key is held, is consumed and leaves
		// the screen open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
		assertFalse(activity.isFinishing());
	}
}
