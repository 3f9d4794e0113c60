/*
 * Launches LPlayerActivity from intent extras over a ShadowMediaPlayer that knows VIDEO as a 60 s
 * clip. Advancing the main looper clock drives playback, and every player status change is
 * recorded through an ILSMsgListener on OnPlayerStatusChange. Tests tap the play icon and scroll
 * bar found in the decor view, then check the player state, the activity finishing and the
 * recorded status sequence. tearDown removes the listener and destroys the shared LMediaPlayer, so
 * no playback state leaks between tests.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarador.android.icon.LPlayerIcon;
import com.quarador.android.icon.LPlayerScrollBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LPlayerActivityTest {

	private static final String VIDEO = "/sdcard/quarador/system/player/start1.mp4";
	private final List<String> events = new ArrayList<String>();
	/**
	 * Keeps only the first message argument, the status name, so whole sequences can be compared
	 * as strings.
	 */
	private final ILSMsgListener listener = new ILSMsgListener() {
		@Override
		public <T> Object onLSMsg(int what, T... args) {
			events.add(String.valueOf(args[0]));
			return null;
		}
	};

	@Before
	public void setUp() {
		// Real animations are a global Robolectric switch, which is why tearDown turns them off
		// again.
		ShadowView.setUseRealViewAnimations(true);
		// Duration 60000 ms with no preparation delay, so prepare finishes at once and the seek
		// and end times below are exact.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
		FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.OnPlayerStatusChange, listener);
	}

	@After
	public void tearDown() {
		FrameworkManager.getInstance().removeILSMsgListener(listener);
		// The media player is a singleton, and destroying it keeps one test's playback out of the
		// next.
		LMediaPlayer.getInstance().destory();
		ShadowView.setUseRealViewAnimations(false);
	}

	private ActivityController<LPlayerActivity> open(String path, boolean autoplay) {
		Intent intent = new Intent().putExtra("name", "playerform").putExtra("title", "start1.mp4").putExtra("datasource", path).putExtra("autoplay", autoplay);
		ActivityController<LPlayerActivity> controller = Robolectric.buildActivity(LPlayerActivity.class, intent).setup();
		idle(0);
		return controller;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <V extends View> V find(View v, Class<V> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		// Depth-first search that returns the first view of the given class, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V f = find(((ViewGroup) v).getChildAt(i), cls);
			if (f != null)
				return f;
		}
		return null;
	}

	private void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Touches at the vertical middle so the hit lands inside the bar at any height.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
	}

	@Test
	public void playsPausesSeeksByTheBarAndCloses() {
		ActivityController<LPlayerActivity> controller = open(VIDEO, true);
		View root = controller.get().getWindow().getDecorView();
		assertTrue(LMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		idle(15000);
		// 15 s of looper time gives about 15000 ms of playback, within 50 ms.
		assertEquals(15000f, LMediaPlayer.getInstance().getCurrentPosition(), 50f);

		find(root, LPlayerIcon.class).performClick();
		assertFalse(LMediaPlayer.getInstance().getMediaPlayer().isPlaying());

		LPlayerScrollBar bar = find(root, LPlayerScrollBar.class);
		// Half the bar's width maps to half of 60000 ms, so releasing there seeks to about 30000
		// and resumes playback.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
		idle(0);
		assertTrue(LMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		assertEquals(30000f, LMediaPlayer.getInstance().getCurrentPosition(), 50f);

		// 30 more seconds reach the 60000 ms end, so the clip completes and the activity finishes
		// itself. Destroying it then adds the stop status.
		idle(30000);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("start", "pause", "complete", "stop"), events);
	}

	@Test
	public void withoutAutoplayItWaitsForThePlayTap() {
		ActivityController<LPlayerActivity> controller = open(VIDEO, false);
		// Paused explicitly so the assertions hold whatever state the non-autoplay open left, and
		// the first status must come from the tap.
		LMediaPlayer.getInstance().pause();
		assertFalse(LMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		assertTrue(events.isEmpty());
		find(controller.get().getWindow().getDecorView(), LPlayerIcon.class).performClick();
		assertTrue(LMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		assertEquals(Arrays.asList("start"), events);
	}

	@Test
	public void unreadableFileShowsTheErrorAndCloses() {
		String bad = "/sdcard/quarador/system/player/bad.mp4";
		// Any data-source call for this path throws, and the activity must show the message as a
		// toast, finish, and report only error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("cannot read bad.mp4"));
		ActivityController<LPlayerActivity> controller = open(bad, true);
		assertEquals("cannot read bad.mp4", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		assertEquals(Arrays.asList("error"), events);
	}
}
