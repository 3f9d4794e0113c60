package com.quarador.sgp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.ILoginListener;
import com.quarador.android.LLoginHelper;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private LeapServer server;
	private final FrameworkManager fm = FrameworkManager.getInstance();

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		Global.getInstance().setServiceName("leap");
		Global.getInstance().setServerUrl(server.getUrl());
		fm.setResourceName("AndroidPMPhone");
		fm.setWidgetResourceName("QuaradorAndroidWidget");
		fm.addModuleDefinition("AndroidPMPhoneDefinition");
		fm.setLoginSystemName("quaradorOA");
		fm.setLoginSystemArea("00");
		fm.setUserName("zhangsan");
		fm.setPassWord(fm.MD5Encrypt("quarador"));
	}

	@After
	public void tearDown() {
		fm.removeClient("leap");
		server.stop();
	}

	static void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void explore() throws Exception {
		final int[] what = {-9};
		LLoginHelper.getInstance().setListener(new ILoginListener() {
			public void onLoginFinish(int w, String u) { what[0] = w; }
		});
		LLoginHelper.getInstance().login();
		idle(2000);
		System.out.println("LOGIN " + what[0]);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle(8000);
		List<String> t = new ArrayList<>();
		texts(c.get().getWindow().getDecorView(), t);
		System.out.println("TEXTS " + t + " finishing=" + c.get().isFinishing());
		for (Object o : com.quarador.android.database.LDBHelper.getQueryBuilder(c.get(), com.quarador.android.database.table.moduleTable.class).query()) {
			com.quarador.android.database.table.moduleTable m = (com.quarador.android.database.table.moduleTable) o;
			System.out.println("ROW " + m.getName() + " t=" + m.getType() + " r=" + m.getRedownloadtype() + " f=" + m.getFloatother() + " p=" + m.getFilepath() + " u=" + m.getUrl() + " o=" + m.getOther());
		}
	}
}
