/*
 * Covers LoginActivity behaviour beyond the first form, building on LoginTestSupport, whose setUp
 * starts a LeapServer, grants permissions, points the stored setting at the server and registers
 * the device. Each test first reaches a form with formShown or form and drives it with submit. It
 * then checks the outcome through tips found by await, the queued start read by started, or rows
 * in LDBHelper. Several tests log in once online so that a later launch finds a stored user, then
 * change that row, the server or the activity class before launching again.
 */
package com.quarador.sgp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.LLoginHelper;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.widget.LInputView;
import com.quarador.android.widget.LViewPager;
import com.quarador.sgp.phone.login.LoginSettingView;
import com.quarador.stub.LeapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Remembered and auto login, settings page, switch account, offline login, maintenance, verifiers, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends LoginTestSupport {

	/** A subclass that turns offline login on. */
	public static class OfflineLoginActivity extends LoginActivity {
		/**
		 * Offline login is switched on before the terms step hands over, so the form that follows
		 * already allows it.
		 */
		@Override
		public void onTermsFinish() {
			setOfflineLoginEnable(true);
			super.onTermsFinish();
		}
	}

	/**
	 * Logs in once with auto login left off, so the user and password are stored while the next
	 * launch still shows the form instead of logging in at once.
	 */
	private void loginWithoutAutoLogin(String user, String pwd) throws Exception {
		LoginActivity activity = formShown();
		assertFalse(((CheckBox) text(activity, "自动登录")).isChecked());
		submit(activity, user, pwd);
		assertEquals(MainActivity.class.getName(), started());
	}

	@Test
	public void rememberedPasswordFillsTheFormAndAutoLoginSkipsIt() throws Exception {
		loginWithoutAutoLogin("admin", "123456");

		LoginActivity next = formShown();
		assertEquals("admin", inputs(next).get(0).getText().toString());
		// The stored password comes back as six characters that are not the clear text.
		String masked = inputs(next).get(1).getText().toString();
		assertEquals(6, masked.length());
		assertFalse("123456".equals(masked));
		// Checking auto login also checks remember password.
		text(next, "自动登录").performClick();
		assertTrue(((CheckBox) text(next, "记住密码")).isChecked());
		// Null leaves the prefilled fields, so the stored password is what gets submitted.
		submit(next, null, null);
		assertNotNull(await(next, "登录成功"));
		assertEquals(MainActivity.class.getName(), started());

		// With auto login now stored, a plain launch logs in and finishes without a tap.
		LoginActivity third = form();
		assertNotNull(await(third, "登录成功"));
		assertTrue(third.isFinishing());
		assertEquals(MainActivity.class.getName(), started());
	}

	@Test
	public void settingsPageSendsTheNextLoginToAnotherServer() throws Exception {
		LeapServer second = LeapServer.startCopy();
		try {
			LoginActivity activity = formShown();
			// A leftward fling on the pager reveals the LoginSettingView that holds the server URL
			// field.
			fling(find(activity.getWindow().getDecorView(), LViewPager.class).get(0), 600, 500);
			LoginSettingView settings = find(activity.getWindow().getDecorView(), LoginSettingView.class).get(0);
			find(settings, LInputView.class).get(0).setText(second.getUrl());
			click(text(settings, "保 存"));
			// Saving hides the settings page; the first server is then stopped, so the success
			// that follows can only come from the second one.
			assertEquals(View.GONE, settings.getVisibility());
			server.stop();
			submit(activity, "admin", "123456");
			assertNotNull(await(activity, "登录成功"));
			// A fresh launch applies the stored setting, which must now name the second server.
			form();
			assertEquals(second.getUrl(), Global.getInstance().getServerUrl());
		} finally {
			second.stop();
		}
	}

	/** A leftward fling from (x, y). */
	private static void fling(View view, int x, int y) {
		// The three events share one down time and run 20 ms apart, moving 100 px left each step,
		// e.g. from (600, 500) to (400, 500).
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 200, y, 0));
	}

	@Test
	public void flingFromTheHeaderOrAFieldShowsTheSettingsPage() throws Exception {
		LoginActivity activity = formShown();
		// Flings started at two different heights both reveal the settings page; saving in between
		// closes it again.
		fling(activity.getWindow().getDecorView(), 250, 236);
		assertNotNull(text(activity, "服务器地址"));
		click(text(activity, "保 存"));
		fling(activity.getWindow().getDecorView(), 250, 60);
		assertNotNull(text(activity, "服务器地址"));
	}

	@Test
	public void switchListsSavedUsersPicksAndDeletes() throws Exception {
		// Two saved users: admin, created one second ago, and zhangsan, created two seconds ago.
		save("admin", 1000);
		save("zhangsan", 2000);
		LoginActivity activity = formShown();
		click(text(activity, "切换"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View list = dialog.getWindow().getDecorView();
		assertNotNull(text(list, "admin"));
		// Picking a user closes the dialog and puts that name in the user field.
		text(list, "zhangsan").performClick();
		assertFalse(dialog.isShowing());
		assertEquals("zhangsan", inputs(activity).get(0).getText().toString());

		click(text(activity, "切换"));
		list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((ViewGroup) text(list, "admin").getParent()).getChildAt(1).performClick();
		assertNull(text(list, "admin"));
		assertNull(LDBHelper.queryForId(app, LoginUserInfo.class, "admin"));
		assertNotNull(text(list, "zhangsan"));
	}

	/**
	 * Stores a LoginUserInfo keyed by the user name and created age ms before now; createOrUpdate
	 * lets a name be saved twice.
	 */
	private void save(String user, long age) {
		LoginUserInfo info = new LoginUserInfo();
		info.setUserName(user);
		info.setId(user);
		info.setCreattime(new Date(System.currentTimeMillis() - age));
		LDBHelper.createOrUpdate(app, LoginUserInfo.class, info);
	}

	@Test
	public void serverDownShowsTheFormAgainWithTheCachedResetLink() throws Exception {
		// The first launch waits until the reset link has been shown while the server is up; the
		// relaunch after stopping the server must still show it.
		await(formShown(), "重置密码");
		server.stop();
		LoginActivity activity = formShown();
		assertNotNull(await(activity, "重置密码"));
		// Logging in with no server gives the network tip, enables the fields again and starts
		// nothing.
		submit(activity, "admin", "123456");
		assertNotNull(await(activity, "网络验证失败"));
		assertTrue(inputs(activity).get(0).isEnabled());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void offlineLoginChecksTheStoredPassword() throws Exception {
		loginWithoutAutoLogin("admin", "123456");
		server.stop();
		// OfflineLoginActivity turns offline login on, so with the server down the stored password
		// decides.
		LoginActivity activity = launch(OfflineLoginActivity.class, true).get();
		submit(activity, "admin", "wrong");
		assertNotNull(await(activity, "密码验证失败"));
		assertNull(shadowOf(app).peekNextStartedActivity());
		submit(activity, "admin", "123456");
		assertEquals(MainActivity.class.getName(), started());
		assertTrue(LLoginHelper.getInstance().islogin());
	}

	@Test
	public void offlineLoginNeedsAnOnlineLoginToday() throws Exception {
		loginWithoutAutoLogin("admin", "123456");
		LoginUserInfo info = LDBHelper.queryForId(app, LoginUserInfo.class, "admin");
		// Moves the last online login back 86400000 ms, one full day, which is enough for offline
		// login to be refused.
		info.setCreattime(new Date(System.currentTimeMillis() - 86400000L));
		LDBHelper.update(app, LoginUserInfo.class, info);
		server.stop();
		LoginActivity activity = launch(OfflineLoginActivity.class, true).get();
		submit(activity, "admin", "123456");
		assertNotNull(await(activity, "网络验证失败"));
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void maintenanceShowsTheServerUpdateScreen() throws Exception {
		// The update title lives in the FrameworkManager singleton, so finally clears it for later
		// tests.
		FrameworkManager.getInstance().setServerUpdateTitle("系统维护中");
		try {
			server.setMaintenance(true);
			LoginActivity activity = form();
			assertNotNull(await(activity, "系统维护中"));
			assertNull(text(activity, "登 录"));
		} finally {
			FrameworkManager.getInstance().setServerUpdateTitle(null);
		}
	}

	@Test
	public void backOnTheTermsPanelClosesTheScreen() throws Exception {
		LoginActivity activity = launch(LoginActivity.class, false).get();
		assertNotNull(text(activity, "同意"));
		// Back on the terms panel finishes the screen rather than being consumed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseShowsToastAndResumeShowsTheLoginAgain() throws Exception {
		ActivityController<LoginActivity> controller = launch(LoginActivity.class, true);
		await(controller.get(), "登 录");
		inputs(controller.get()).get(0).setText("someone");
		// Going to the background shows a toast; coming back clears the typed user name.
		controller.pause().stop();
		assertEquals("Quarador进入后台运行", ShadowToast.getTextOfLatestToast());
		controller.restart().start().resume();
		idle(500);
		assertEquals("", inputs(controller.get()).get(0).getText().toString());
	}

	@Test
	public void fingerprintTurnedOnFallsBackToPassword() throws Exception {
		loginWithoutAutoLogin("admin", "123456");
		// Turns the fingerprint flag on for admin directly in the app's SQLite database.
		SQLiteDatabase db = app.openOrCreateDatabase("quarador.db", 0, null);
		db.execSQL("UPDATE LoginUserInfo SET fingerprinLogin = 1 WHERE userName = ?", new Object[]{"admin"});
		LoginActivity activity = form();
		// With the flag on, the screen offers the password fallback and starts nothing until the
		// form is submitted.
		assertNotNull(await(activity, "用户密码登录"));
		assertNull(shadowOf(app).peekNextStartedActivity());
		submit(activity, "admin", "123456");
		assertEquals(MainActivity.class.getName(), started());
	}
}
