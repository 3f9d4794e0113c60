/*
 * Shared base for the login screen tests: a LeapServer is started and stopped around every test, a
 * LoginSettingInfo row points at it, and static helpers launch activities, let the main looper
 * run, search the visible view tree and press buttons by their label. Tests that do not extend
 * this class also import the static helpers. idle, until and await advance the Robolectric main
 * looper while real time passes, so replies from the server can arrive between steps.
 */
package com.quarador.sgp.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.LTermsHelper;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginSettingInfo;
import com.quarador.android.widget.LInputView;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Starts the login screen against the LEAP stand-in, which a LoginSettingInfo row points at. */
public abstract class LoginTestSupport {

	protected LeapServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = LeapServer.startCopy();
		app = RuntimeEnvironment.getApplication();
		FrameworkManager.getInstance().setUserName(null);
		FrameworkManager.getInstance().setPassWord(null);
		// All four permissions are granted up front, so launches go past the permission gate
		// straight to the terms or the form.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
		pointAt(server);
		allowDevice(server);
	}

	/** Turns the device check on, as LoginActivity does, and lets the test device in on the test's copy of the stand-in's data. */
	public static void allowDevice(LeapServer server) throws IOException {
		// The device id and the server's allowed list must name the same device; devices.json
		// holds only this one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		FrameworkManager.getInstance().setDeviceVerificationEnable(true);
		server.write("devices.json", Collections.singletonList("test-device"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void pointAt(LeapServer target) throws InterruptedException {
		// The pause keeps this row's creation time apart from any row written just before it; the
		// random id lets repeated calls add rows rather than collide.
		Thread.sleep(5);
		LoginSettingInfo setting = new LoginSettingInfo();
		setting.setId(UUID.randomUUID().toString());
		setting.setServerUrl(target.getUrl());
		setting.setCreattime(new Date());
		LDBHelper.create(app, LoginSettingInfo.class, setting);
	}

	protected <A extends LoginActivity> ActivityController<A> launch(Class<A> cls, boolean agreed) throws Exception {
		if (agreed)
			LTermsHelper.getInstance().setAgree(app);
		// setup() runs create, start and resume; the second of idling lets the terms or login step
		// that follows startup run.
		ActivityController<A> controller = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
		idle(1000);
		return controller;
	}

	protected LoginActivity form() throws Exception {
		return launch(LoginActivity.class, true).get();
	}

	/** Starts and waits for the login form. */
	protected LoginActivity formShown() throws Exception {
		LoginActivity activity = form();
		await(activity, "登 录");
		return activity;
	}

	/**
	 * Runs ms / 50 rounds, each advancing the main looper 50 ms and sleeping 50 ms, e.g. 1000
	 * gives 20 rounds; a value below 50 does nothing.
	 */
	static void idle(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 50; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/** Lets the main looper run until the condition holds, up to 10 s (the machine may be busy). */
	static boolean until(Callable<Boolean> condition) throws Exception {
		// Each round is idle(50), one looper step plus 50 ms of sleep, so 200 rounds bound the
		// wait near 10 s; the result is the condition's last value.
		for (int i = 0; i < 200 && !condition.call(); i++)
			idle(50);
		return condition.call();
	}

	static TextView await(final Activity activity, final String text) throws Exception {
		until(() -> text(activity, text) != null);
		// Returns the view once it shows, or null after the time-out.
		return text(activity, text);
	}

	static <T extends View> List<T> find(View view, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		// Views that are not VISIBLE are skipped with their whole subtree, so hidden panels never
		// match; matches come in depth-first order.
		if (view.getVisibility() == View.VISIBLE) {
			if (cls.isInstance(view))
				out.add(cls.cast(view));
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(find(((ViewGroup) view).getChildAt(i), cls));
		}
		return out;
	}

	static TextView text(View root, String text) {
		// Returns the first visible TextView whose whole text equals the given text, or null.
		for (TextView view : find(root, TextView.class)) {
			if (text.equals(view.getText().toString()))
				return view;
		}
		return null;
	}

	static TextView text(Activity activity, String text) {
		return text(activity.getWindow().getDecorView(), text);
	}

	static List<LInputView> inputs(Activity activity) {
		return find(activity.getWindow().getDecorView(), LInputView.class);
	}

	static void click(View view) {
		// Climbs from a label to the nearest ancestor with a click listener, so a text inside a
		// clickable row or button still fires it.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Types into the form (null leaves a field as it is) and taps 登 录. */
	static void submit(final Activity activity, String user, String pwd) throws Exception {
		// Waits for the login button first, since the form may still be loading.
		until(() -> text(activity, "登 录") != null);
		if (user != null)
			inputs(activity).get(0).setText(user);
		if (pwd != null)
			inputs(activity).get(1).setText(pwd);
		click(text(activity, "登 录"));
		idle(1500);
	}

	protected String started() throws Exception {
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Pops the queued intent after waiting up to 10 s and returns its class name, its action
		// when it has no component, or null when nothing started.
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
	}
}
