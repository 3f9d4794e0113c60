package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LMediaRecorderTest {

	private final LMediaRecorder recorder = LMediaRecorder.getInstance();
	private final List<String> events = new ArrayList<String>();
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		recorder.init(activity);
		recorder.setListener(new LMediaRecorder.ILMediaRecorderListener() {
			public void onLMediaRecorderStart(String path) { events.add("start " + path); }
			public void onLMediaRecorderFinish(String path, long duration) { events.add("finish " + path); }
			public void onLMediaRecorderError(String error) { events.add("error " + error); }
		});
	}

	@After
	public void tearDown() {
		recorder.destroy();
	}

	@Test
	public void recordsAnAmrFileUnderTheAppFolder() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		recorder.start();
		recorder.stop();
		String path = events.get(0).substring("start ".length());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "quarador/audio"), new File(path).getParentFile());
		assertTrue(path.endsWith(".amr"));
		assertEquals("finish " + path, events.get(1));
	}

	@Test
	public void withoutPermissionNothingRecords() {
		recorder.start();
		recorder.stop();
		assertEquals(1, events.size());
		assertEquals("error no permission " + Manifest.permission.RECORD_AUDIO, events.get(0));
	}
}
