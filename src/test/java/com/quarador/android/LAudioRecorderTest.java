/*
 * Exercises the LAudioRecorder singleton with Robolectric's ShadowAudioRecord as the audio source,
 * which fills every read with the byte 7 after a 10 ms pause. Listener callbacks arrive from the
 * recording thread, so events is a synchronized list and outputs is volatile, and the test thread
 * polls them while idling the main looper. Each test grants or withholds RECORD_AUDIO before start
 * and then checks the event order and the recorded file. tearDown destroys the recorder and drops
 * the listener, so the singleton does not carry one test's state into the next.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LAudioRecorderTest {

	private final LAudioRecorder recorder = LAudioRecorder.getInstance();
	/**
	 * Written by the recorder's thread and read by the test thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private volatile int outputs = 0;
	private String path;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					// The pause throttles reads, so pause and stop can land while audio is still
					// flowing.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				return sizeInBytes;
			}
		});
		recorder.init(activity);
		recorder.setListener(new LAudioRecorder.ILAudioRecorderListener() {
			public void onLAudioRecorderStart() { events.add("start"); }
			public void onLAudioRecorderOutput(byte[] bytes, int len) { outputs++; }
			public void onLAudioRecorderPause() { events.add("pause"); }
			public void onLAudioRecorderFinish(String p, long duration) { events.add("finish"); path = p; }
			public void onLAudioRecorderError(String error) { events.add("error"); }
		});
	}

	@After
	public void tearDown() {
		recorder.destroy();
		// Drops this test's listener so the singleton cannot call into an old test instance.
		recorder.setListener(null);
		ShadowAudioRecord.clearSource();
	}

	private void waitFor(String event) throws Exception {
		// Waits up to 100 × 50 ms = 5 s, idling the main looper so posted callbacks are delivered.
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void withPermissionRecordsToAFileUnderTheAppFolder() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// A short maximum lets the recording end by itself with finish, without an explicit stop.
		recorder.setMaxDuration(300);
		recorder.start();
		waitFor("finish");
		assertEquals(Arrays.asList("start", "finish"), events);
		File file = new File(path);
		// The file must be a .pcm directly in the app's audio folder under external storage, and
		// hold data.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "quarador/audio"), file.getParentFile());
		assertTrue(file.getName().endsWith(".pcm"));
		assertTrue(file.length() > 0);
	}

	@Test
	public void withoutPermissionItAsksAndRecordsNothing() throws Exception {
		// Without the permission, start only asks the activity for RECORD_AUDIO. No listener event
		// fires and no audio is read.
		recorder.start();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
		assertEquals(0, outputs);
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
	}

	@Test
	public void stopRightAfterStartEndsTheRecording() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		recorder.start();
		// A stop issued before any audio arrives must still produce the full start-then-finish
		// pair.
		recorder.stop();
		waitFor("finish");
		assertEquals(Arrays.asList("start", "finish"), events);
	}

	@Test
	public void pauseEndsTheRecordingWithPauseThenFinish() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		recorder.start();
		// Waits up to 100 × 20 ms for the first chunk, so the file has data when pause is called.
		for (int i = 0; i < 100 && outputs == 0; i++)
			Thread.sleep(20);
		recorder.pause();
		waitFor("finish");
		// Pause ends the recording, reporting pause before finish.
		assertEquals(Arrays.asList("start", "pause", "finish"), events);
		assertTrue(new File(path).length() > 0);
	}
}
