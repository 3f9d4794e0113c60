/*
 * Checks that the media config helper syncs its video list from the stub server into mediaTable,
 * downloads the files, and shows a player bubble form. Each tap on that bubble starts
 * LPlayerActivity with the next video path. setUp must register the client, resource name and
 * window width, and create the table, before the helpers are initialised. syncedRows polls the
 * database until both downloads are marked done, and tap finds the bubble by walking the view tree
 * and returns the path sent in the launch intent.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.mediaTable;
import com.quarador.android.widget.LSimplePlayer;
import com.quarador.android.widget.LSimplePlayerView;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LMediaConfigHelperTest {

	private final FrameworkManager fm = FrameworkManager.getInstance();
	private LeapServer server;
	private Activity activity;
	private RelativeLayout main;

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		main = new RelativeLayout(activity);
		activity.setContentView(main);
		fm.setMainLayout(main);
		// The sync requests go through the "leap" client, which points at this stub server.
		fm.addClient("leap", "leap", server.getUrl());
		fm.setResourceName("AndroidPMPhone");
		fm.setWinwidth(activity.getResources().getDisplayMetrics().widthPixels);
		LConfigHelper.getInstance().init(activity);
		// The table must exist before the media helper starts reading and writing rows.
		LDBHelper.createTable(activity, mediaTable.class);
		LMediaConfigHelper.getInstance().init(activity);
	}

	@After
	public void tearDown() {
		fm.destroyAllForm();
		fm.removeClient("leap");
		server.stop();
	}

	private List<mediaTable> syncedRows() throws Exception {
		LMediaConfigHelper.getInstance().requestData();
		for (int i = 0; i < 200; i++) {
			// requestData works in the background, so this polls up to 200 × 100 ms = 20 s for
			// exactly two downloaded rows, ordered by their order column.
			List<mediaTable> rows = LDBHelper.query(activity, mediaTable.class, LDBHelper.getQueryBuilder(activity, mediaTable.class).orderBy("order", true).where().eq("downloadstatus", 1).prepare());
			if (rows.size() == 2)
				return rows;
			Thread.sleep(100);
		}
		throw new AssertionError("videos not downloaded");
	}

	private void drag(View bubble, float x, float y, float toX) {
		long t = SystemClock.uptimeMillis();
		bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// With no horizontal move the gesture is a plain down/up tap, which the bubble treats as a
		// click.
		if (toX != x)
			bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
		bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private String tap() {
		// Idles first so the bubble is laid out and its x and y are real, then taps 10 px inside
		// its top-left corner.
		shadowOf(Looper.getMainLooper()).idle();
		View bubble = find(main);
		drag(bubble, bubble.getX() + 10, bubble.getY() + 10, bubble.getX() + 10);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("datasource");
	}

	private View find(View v) {
		// The first LSimplePlayerView found depth-first has the touch-handling bubble as its
		// parent. Returns null when no player is shown.
		if (v instanceof LSimplePlayerView)
			return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void syncedVideosPlayInTurnInTheBubble() throws Exception {
		List<mediaTable> rows = syncedRows();
		File dir = new File(Environment.getExternalStorageDirectory(), "quarador/system/player");
		for (int i = 0; i < 2; i++) {
			assertEquals("start" + (i + 1) + ".mp4", rows.get(i).getName());
			assertEquals(new File(dir, rows.get(i).getName()).getAbsolutePath(), rows.get(i).getPath());
			assertEquals(server.getUrl() + "files/videos/" + rows.get(i).getName(), rows.get(i).getUrl());
			// Each file's MD5 must match the vercode stored in its row, which is also the check
			// that decides whether a video plays.
			assertTrue(fm.checkMD5(rows.get(i).getVercode(), rows.get(i).getPath()));
		}
		LMediaConfigHelper.getInstance().loadData();
		// Taps cycle through the rows in order and wrap around: first, second, first.
		assertEquals(rows.get(0).getPath(), tap());
		assertEquals(rows.get(1).getPath(), tap());
		assertEquals(rows.get(0).getPath(), tap());
	}

	@Test
	public void videoWithWrongMd5IsNotPlayed() throws Exception {
		List<mediaTable> rows = syncedRows();
		// Overwriting the second video breaks its MD5, so every tap skips it and plays the first.
		Files.write(new File(rows.get(1).getPath()).toPath(), "damaged".getBytes());
		fm.showForm(activity, new LSimplePlayer(activity), FormLevel.SimplePlayerForm);
		assertEquals(rows.get(0).getPath(), tap());
		assertEquals(rows.get(0).getPath(), tap());
	}

	@Test
	public void bubbleDockedAtTheEdgeIgnoresTapsUntilDraggedOff() throws Exception {
		List<mediaTable> rows = syncedRows();
		fm.showForm(activity, new LSimplePlayer(activity), FormLevel.SimplePlayerForm);
		shadowOf(Looper.getMainLooper()).idle();
		View bubble = find(main);
		// Dragging to 5 px from the right edge docks the bubble, and the assertion fixes its
		// resting x at width minus bubble width minus 34.
		drag(bubble, bubble.getX() + 10, bubble.getY() + 10, main.getWidth() - 5);
		assertEquals(main.getWidth() - bubble.getWidth() - 34, (int) bubble.getX());
		// A tap while docked starts no activity. Dragging 90 px left undocks the bubble, so the
		// next tap plays again.
		drag(bubble, bubble.getX() + 10, bubble.getY() + 10, bubble.getX() + 10);
		assertNull(shadowOf(activity).getNextStartedActivity());
		drag(bubble, bubble.getX() + 10, bubble.getY() + 10, bubble.getX() - 90);
		assertEquals(rows.get(0).getPath(), tap());
	}

	@Test
	public void bubbleStaysHiddenWhenSwitchedOff() throws Exception {
		syncedRows();
		// Switching off and back on before loadData must still leave no bubble in the layout, as
		// the assertion below requires.
		LMediaConfigHelper.getInstance().setEnable(false);
		LMediaConfigHelper.getInstance().setEnable(true);
		LMediaConfigHelper.getInstance().loadData();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(find(main));
	}
}
