/*
 * Exercises MainActivity after a real login against a LeapServer: the bottom menu and its badges,
 * form stacking and the back key, the video bubble, device checks, messages routed through
 * FrameworkManager.LSMsgCall, session expiry, network tips, the password rule and the permission
 * flow. setUp configures the FrameworkManager and Global singletons, logs in through LLoginHelper
 * and builds the activity. It waits for four menu items before it starts recording, so messages
 * holds only what a test provokes. tearDown undoes the shared state it touched: the recorder, the
 * permission alert flag, the activity, the leap client and the server. The private helpers search
 * the whole view tree, hidden views included, unlike LoginTestSupport.find.
 */
package com.quarador.sgp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.FormLevel;
import com.quarador.android.FormParameter;
import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.ILSMsgListener;
import com.quarador.android.LConfirmHelper;
import com.quarador.android.LFView;
import com.quarador.android.LLoginHelper;
import com.quarador.android.LMediaConfigHelper;
import com.quarador.android.LPermissionHelper;
import com.quarador.android.StatusBarColor;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.database.table.configTable;
import com.quarador.android.menu.LPhoneMenuView;
import com.quarador.android.password.LPasswordHelper;
import com.quarador.android.widget.LSimplePlayerView;
import com.quarador.android.widget.LWebView;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private LeapServer server;
	/**
	 * Singleton shared by the whole app; every setting a test changes on it outlives the test
	 * unless it is undone.
	 */
	private final FrameworkManager fm = FrameworkManager.getInstance();
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Each entry is {what, first argument or null}, as recorded by recorder.
	 */
	private final List<Object[]> messages = new ArrayList<>();
	private final ILSMsgListener recorder = new ILSMsgListener() {
		public <T> Object onLSMsg(int what, T... args) {
			messages.add(new Object[]{what, args.length > 0 ? args[0] : null});
			return null;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		LoginTestSupport.allowDevice(server);
		Global.getInstance().setServiceName("leap");
		Global.getInstance().setServerUrl(server.getUrl());
		// The module definition, system name and area, and a user with the MD5 of the password,
		// are set before LLoginHelper.login(), which runs with no listener.
		fm.addModuleDefinition("AndroidPMPhoneDefinition");
		fm.setLoginSystemName("quaradorOA");
		fm.setLoginSystemArea("00");
		fm.setUserName("zhangsan");
		fm.setPassWord(fm.MD5Encrypt("quarador"));
		LLoginHelper.getInstance().setListener(null);
		LLoginHelper.getInstance().login();
		idle(1000);
		// MainActivity is built only after the login has had a second to complete.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Waits up to 50 × 200 ms for the menu to hold four items, then one more second.
		for (int i = 0; i < 50 && menuItems().getChildCount() < 4; i++)
			idle(200);
		idle(1000);
		// Added last, so messages sent during setup are not recorded.
		fm.addILSMsgListener(recorder);
	}

	@After
	public void tearDown() {
		fm.removeILSMsgListener(recorder);
		// LPermissionHelper is a singleton, so the alert flag that one test turns on is reset
		// here.
		LPermissionHelper.getInstance().setShowAlert(false);
		try {
			controller.pause().stop().destroy();
		} catch (Exception e) {
		}
		// Drops the client registered under the "leap" service name before the server stops.
		fm.removeClient("leap");
		server.stop();
	}

	private static void idle(long ms) throws InterruptedException {
		// Runs ms / 100 + 1 rounds of draining the main looper and sleeping 100 ms, e.g. 1000
		// gives 11 rounds, and 0 still gives one.
		for (long t = 0; t <= ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * Collects every instance of cls depth-first, visible or not.
	 */
	private static void find(View view, Class<?> cls, List<View> out) {
		if (cls.isInstance(view))
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), cls, out);
	}

	/**
	 * Keeps only non-empty texts whose views are shown, in tree order, so a page label and its
	 * menu copy both appear.
	 */
	private static List<String> texts(View root) {
		List<View> views = new ArrayList<>();
		find(root, TextView.class, views);
		List<String> out = new ArrayList<>();
		for (View v : views)
			if (v.isShown() && ((TextView) v).getText().length() > 0)
				out.add(((TextView) v).getText().toString());
		return out;
	}

	private ViewGroup menuItems() {
		List<View> menus = new ArrayList<>();
		find(main.getWindow().getDecorView(), LPhoneMenuView.class, menus);
		// The first LPhoneMenuView's first child holds one child per menu item.
		return (ViewGroup) ((ViewGroup) menus.get(0)).getChildAt(0);
	}

	private View badge(int item) {
		// The second child of a menu item is its badge.
		return ((ViewGroup) menuItems().getChildAt(item)).getChildAt(1);
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private boolean sent(int what, Object arg) {
		// A null arg matches a message with any argument.
		for (Object[] m : messages)
			if (m[0].equals(what) && (arg == null || arg.equals(m[1])))
				return true;
		return false;
	}

	private void expireSession() throws Exception {
		// Posts to the server's RPC endpoint with type 999 and the client's current sid; reading
		// the response code makes the request complete before the connection is closed.
		URL url = new URL(server.getUrl() + "LEAP/Service/RPC/RPC.DO?type=999&sid=" + fm.getClient().getsid());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.getResponseCode();
		con.disconnect();
	}

	/**
	 * A bare LFView whose content is one plain View; tests find the container a form is shown in
	 * through view.getParent().
	 */
	static class TestForm extends LFView {
		final View view;

		TestForm(Context context) {
			super(context);
			view = new View(context);
		}

		public FormParameter getFormParameter() {
			return new FormParameter();
		}

		public void init() {
		}

		public View getView() {
			return view;
		}

		public void refresh() {
		}

		public void refreshByTime() {
		}
	}

	@Test
	public void menuShowsServerItemsWithBadgeDotsAndOpensSelectedModule() throws Exception {
		List<String> shown = texts(menuItems());
		// Four items appear in menu order; item 0 shows an empty badge, a dot, and item 3 shows
		// none.
		assertEquals("[首页, 应用, 我的, 消息]", shown.toString());
		assertEquals(View.VISIBLE, badge(0).getVisibility());
		assertEquals("", ((TextView) badge(0)).getText().toString());
		assertEquals(View.GONE, badge(3).getVisibility());
		assertTrue(texts(main.getWindow().getDecorView()).contains("首页"));

		// Opening the second item puts its label on the page as well, and the page counts as a
		// visible form.
		menuItems().getChildAt(1).performClick();
		idle(1500);
		List<String> all = texts(main.getWindow().getDecorView());
		assertTrue(all.toString(), all.indexOf("应用") < all.lastIndexOf("应用"));
		assertTrue(fm.hasVisibleForm());

		// An unread count of 3 sent for UPDATE_UNREAD_NUM makes item 3's badge appear.
		fm.LSMsgCall(2019718, "UPDATE_UNREAD_NUM", 3);
		idle(200);
		assertEquals(View.VISIBLE, badge(3).getVisibility());
	}

	@Test
	public void pickingATabReplacesThePreviousPageUnderLaterForms() throws Exception {
		// Picking tab 1 and then tab 3 leaves a single LWebView, so the second page replaced the
		// first instead of stacking on it.
		menuItems().getChildAt(1).performClick();
		idle(1500);
		menuItems().getChildAt(3).performClick();
		idle(1500);
		List<View> webs = new ArrayList<>();
		find(main.getWindow().getDecorView(), LWebView.class, webs);
		assertEquals(1, webs.size());
		TestForm form = new TestForm(main);
		fm.showForm(main, form, 0);
		// A form shown at level 0 over the tab page is the top child of their shared layout;
		// picking another tab removes it.
		ViewGroup layout = (ViewGroup) form.view.getParent().getParent();
		assertEquals(layout.getChildCount() - 1, layout.indexOfChild((View) form.view.getParent()));
		menuItems().getChildAt(2).performClick();
		assertNull(form.view.getParent());
	}

	private void tap(float x, float y) throws Exception {
		// A down and an up 50 ms apart at the same point, sent through the activity so its touch
		// routing applies.
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	@Test
	public void startVideoBubbleLetsTapsBesideItReachThePageButModalDialogsDoNot() throws Exception {
		// The resource name and window width are set before the media config is requested; its
		// data is awaited for up to 10 s.
		fm.setResourceName("AndroidPMPhone");
		fm.setWinwidth(main.getResources().getDisplayMetrics().widthPixels);
		LMediaConfigHelper.getInstance().requestData();
		for (int i = 0; i < 50 && !LMediaConfigHelper.getInstance().hasData(); i++)
			idle(200);
		TestForm form = new TestForm(main);
		final int[] clicks = {0};
		form.view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicks[0]++;
			}
		});
		fm.showForm(main, form, 0);
		// Loading the config adds the player bubble; its container must sit in the lower right
		// quarter of the page.
		LMediaConfigHelper.getInstance().loadData();
		idle(200);
		List<View> players = new ArrayList<>();
		find(main.getWindow().getDecorView(), LSimplePlayerView.class, players);
		View bubble = (View) players.get(0).getParent();
		View page = (View) form.view.getParent();
		assertTrue(bubble.getX() > page.getWidth() / 2 && bubble.getY() > page.getHeight() / 2);
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// A tap at the page centre, outside the bubble, reaches the form's view.
		tap(at[0] + page.getWidth() / 2, at[1] + page.getHeight() / 2);
		assertEquals(1, clicks[0]);
		// With a confirm dialog up, a tap near the page's top left corner must not reach the form,
		// so the count stays 1.
		LConfirmHelper.getInstance().setText("?");
		LConfirmHelper.getInstance().show();
		idle(200);
		tap(at[0] + 5, at[1] + 5);
		assertEquals(1, clicks[0]);
	}

	@Test
	public void deviceNotOnTheServersListGetsNoEntry() throws Exception {
		// An empty allowed list on the server shuts this device out; a freshly built MainActivity
		// shows a toast and finishes.
		server.write("devices.json", new ArrayList<String>());
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		assertEquals("设备受限", ShadowToast.getTextOfLatestToast());
		assertTrue(other.isFinishing());
	}

	@Test
	public void backClosesHigherFormThenLowerThenAsksBeforeExit() throws Exception {
		// higher is shown first at FormLevel.AIForm and lower second at level 0, yet higher sits
		// above lower in the layout.
		fm.closeAllForm();
		TestForm lower = new TestForm(main);
		TestForm higher = new TestForm(main);
		final List<Integer> closed = new ArrayList<>();
		higher.addILFMsgListener(new com.quarador.android.ILFMsgListener() {
			public Object onLFMsg(int id, Object... data) {
				closed.add(id);
				return null;
			}
		});
		fm.showForm(main, higher, FormLevel.AIForm);
		fm.showForm(main, lower, 0);
		ViewGroup layout = (ViewGroup) lower.view.getParent().getParent();
		assertTrue(layout.indexOfChild((View) higher.view.getParent()) > layout.indexOfChild((View) lower.view.getParent()));

		// Back closes the top form first, reporting -10 to its listener, and then the lower form;
		// with no form left, the first back only shows a toast and the second finishes.
		back();
		assertNull(higher.view.getParent());
		assertEquals("[-10]", closed.toString());
		assertTrue(lower.view.isAttachedToWindow());
		back();
		assertNull(lower.view.getParent());
		assertFalse(fm.hasVisibleForm());
		back();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void lsMessagesDialTextTurnAndTintThenRestartToLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each code's effect is read back at once: a dial intent for the number, an SMS intent
		// with its body, the requested orientation and the status bar colour.
		fm.LSMsgCall(-35, "10086");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		fm.LSMsgCall(-36, "10086", "hello");
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		fm.LSMsgCall(-38, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		fm.LSMsgCall(-28, Color.RED, StatusBarColor.BLACK);
		assertEquals(Color.RED, main.getWindow().getStatusBarColor());

		// -6 with no argument shows the scan failure toast.
		fm.LSMsgCall(-6);
		assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());

		// restart finishes the activity; the LoginActivity start is checked only after the
		// controller destroys it.
		fm.LSMsgCall(-1, "restart");
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appfinishExitsWithoutLogin() throws Exception {
		// appfinish also finishes the activity, but destroying it starts nothing.
		fm.LSMsgCall(-1, "appfinish");
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sessionTimeoutLogsInSilentlyOrRestartsOnceThePasswordChanged() throws Exception {
		// After the session is dropped the call returns null; the app then logs in again quietly,
		// sending -26 with the user name, and later calls succeed.
		expireSession();
		assertNull(Global.getInstance().call("app_getUserInfo", EntityBean.class));
		idle(1500);
		assertTrue(sent(-26, "zhangsan"));
		assertFalse(main.isFinishing());
		assertTrue(Global.getInstance().call("app_getUserInfo", EntityBean.class).containsKey("detail"));

		// Changing every stored password to the MD5 of another word makes the quiet login fail, so
		// the next expiry sends -1 with restart and finishes the activity.
		List<Map<String, Object>> users = server.table("users.json");
		for (Map<String, Object> user : users)
			user.put("password", fm.MD5Encrypt("changed"));
		server.write("users.json", users);
		expireSession();
		Global.getInstance().call("app_getUserInfo", EntityBean.class);
		idle(1500);
		assertTrue(sent(-1, "restart"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void netTipsShowLostNetworkAndUnreachableServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network, a connectivity broadcast shows the no-network tip; restoring the
		// saved network info and broadcasting again hides it.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(200);
		assertTrue(texts(main.getWindow().getDecorView()).contains("网络连接不可用"));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(200);
		assertFalse(texts(main.getWindow().getDecorView()).contains("网络连接不可用"));

		// A failed call with the server stopped shows the unreachable tip. Restarting on the same
		// port and data directory and making one good call clears it. The field is reassigned so
		// that tearDown stops the new server.
		server.stop();
		Global.getInstance().call("app_getUserInfo", EntityBean.class);
		idle(1500);
		assertTrue(texts(main.getWindow().getDecorView()).contains("无法连接服务器"));
		server = LeapServer.start(server.getPort(), server.getDataDir());
		Global.getInstance().call("app_getUserInfo", EntityBean.class);
		idle(1500);
		assertFalse(texts(main.getWindow().getDecorView()).contains("无法连接服务器"));
	}

	@Test
	public void passwordCheckPromptsOnlyForSavedPasswordFailingTheRule() throws Exception {
		// The system config is stored as a type 7 configTable row and the user's password as DES
		// of 12345, five characters, so check fails and a dialog asks for a password of at least
		// six.
		EntityBean config = Global.getInstance().call("app_searchSystemConfig", EntityBean.class, new String[]{"quaradorOA", "00"});
		configTable table = new configTable();
		table.setId("c7");
		table.setType(7);
		table.setConfig(fm.Serialize(config));
		LDBHelper.createOrUpdate(main, configTable.class, table);
		LoginUserInfo user = new LoginUserInfo();
		user.setUserName("zhangsan");
		user.setPassWord(fm.DESEncrypt("12345"));
		LDBHelper.createOrUpdate(main, LoginUserInfo.class, user);

		assertFalse(LPasswordHelper.getInstance().check(main));
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密码长度不能少于6位，请修改密码"));

		ShadowDialog.getLatestDialog().dismiss();
		// reset clears the recorded latest dialog, so a null afterwards proves that check showed
		// none for the eight-character password.
		ShadowDialog.reset();
		user.setPassWord(fm.DESEncrypt("quarador"));
		LDBHelper.createOrUpdate(main, LoginUserInfo.class, user);
		assertTrue(LPasswordHelper.getInstance().check(main));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void permissionsFinishAskAgainOpenSettingsOrExit() throws Exception {
		LPermissionHelper helper = LPermissionHelper.getInstance();
		final int[] finished = {0};
		helper.addListener(new LPermissionHelper.IPermissionListener() {
			public void onPermissionFinish() {
				finished[0]++;
				// The listener removes itself after its first call, so the count can only reach 1.
				LPermissionHelper.getInstance().removeListener(this);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		ShadowActivity shadow = shadowOf(main);
		helper.requestPermission(main);
		ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
		// The helper asks for eight permissions; all are denied with a rationale allowed, so it
		// asks again with a new request.
		assertEquals(8, first.requestedPermissions.length);
		int[] denied = new int[8];
		java.util.Arrays.fill(denied, -1);
		for (String p : first.requestedPermissions)
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		main.onRequestPermissionsResult(1, first.requestedPermissions, denied);
		assertNotSame(first, shadow.getLastRequestedPermission());

		// Registers an app details settings activity for package URIs, so the intent the helper
		// starts has an activity to resolve to.
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppInfo");
		IntentFilter filter = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
		// Once the last permission may no longer show a rationale, a denial sends the user to this
		// app's details page.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(first.requestedPermissions[7], false);
		main.onRequestPermissionsResult(1, first.requestedPermissions, denied);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("package:" + app.getPackageName(), open.getDataString());

		// With everything granted, a request finishes at once and calls the listener.
		shadowOf(app).grantPermissions(first.requestedPermissions);
		helper.requestPermission(main);
		assertEquals(1, finished[0]);

		// With everything denied again and the alert on, the dialog's exit button finishes the
		// activity.
		shadowOf(app).denyPermissions(first.requestedPermissions);
		helper.setShowAlert(true);
		helper.requestPermission(main);
		List<View> buttons = new ArrayList<>();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, buttons);
		for (View b : buttons)
			if ("退出应用".equals(((TextView) b).getText().toString()))
				b.performClick();
		assertTrue(main.isFinishing());
	}
}
