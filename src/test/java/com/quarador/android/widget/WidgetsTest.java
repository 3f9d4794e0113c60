/*
 * Robolectric tests that render the project's custom widgets into ARGB bitmaps and check pixels,
 * invalidation and touch handling, plus two tests that show forms through the FrameworkManager
 * singleton. Each widget test builds a fresh view on the Activity made in setUp and passes it
 * through draw, which measures it, lays it out at the origin and draws it into a bitmap of the
 * laid-out size. The tests then count or sample pixels, and tap sends a down/up pair at one point.
 * The form tests set the singleton's main layout before showing a form and close that form at the
 * end.
 */
package com.quarador.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarador.android.FormLevel;
import com.quarador.android.FrameworkManager;
import com.quarador.android.LMediaPlayer;
import com.quarador.android.R;
import com.quarador.sgp.phone.login.LEditView;
import com.quarador.sgp.phone.login.LEyeIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which every pixel assertion here
 * depends on. The plain Application replaces the app's own Application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	private Activity activity;

	@Before
	public void setUp() {
		// A created and resumed activity gives the views a context with real resources and display
		// metrics.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Leaves the height UNSPECIFIED so the view picks its own height from its content.
	 */
	private Bitmap draw(View v, int widthSpec) {
		return draw(v, widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Measure, layout, then draw is the order Android needs. A view that measures to zero width or
	 * height makes createBitmap throw.
	 */
	private Bitmap draw(View v, int widthSpec, int heightSpec) {
		v.measure(widthSpec, heightSpec);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A new ARGB_8888 bitmap starts fully transparent, so any pixel with alpha above zero was
	 * drawn by the view; a view that draws nothing gives 0.
	 */
	private int painted(Bitmap b) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Color.alpha(b.getPixel(x, y)) > 0)
					n++;
		return n;
	}

	/**
	 * For example, exactly(40) on both axes forces the round view to a 40x40 square.
	 */
	private static int exactly(int px) {
		return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void roundViewDrawsOneCircleOfItsColor() {
		LRoundView round = new LRoundView(activity);
		round.setColor(Color.RED);
		round.setStrokeWidth(2);
		round.setPaintStyle(Paint.Style.FILL);
		// In a 40x40 filled circle the centre (20,20) is solid red, while the corner pixel (1,1)
		// lies outside the circle and stays transparent.
		Bitmap b = draw(round, exactly(40), exactly(40));
		assertEquals(Color.RED, b.getPixel(20, 20));
		assertEquals(0, Color.alpha(b.getPixel(1, 1)));
		// Clearing the flag first proves that setAlpha itself invalidated the view, not an earlier
		// draw.
		shadowOf(round).clearWasInvalidated();
		round.setAlpha(0);
		assertTrue(shadowOf(round).wasInvalidated());
		// With alpha 0 nothing reaches the bitmap, so the painted count is exactly 0.
		assertEquals(0, painted(draw(round, exactly(40), exactly(40))));
		shadowOf(round).clearWasInvalidated();
		round.setColor(Color.BLUE);
		assertTrue(shadowOf(round).wasInvalidated());
	}

	@Test
	public void lableViewBackgroundKeepsItsAlphaAndPlaceWhenScrolled() {
		LLableView lable = new LLableView(activity);
		lable.setBackgroundColor(Color.RED);
		lable.setBackgroundAlpha(128);
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(lable, new FrameLayout.LayoutParams(300, 100));
		lable.setText("1\n2\n3\n4\n5\n6\n7\n8\n9");
		// The first draw lays out the nine-line text so there is content to scroll.
		draw(parent, exactly(300), exactly(100));
		// After scrolling by 30 px, the top row sampled at (150,5) must still be red with alpha
		// 128, within 2 for rounding. So the background neither moved with the text nor lost its
		// alpha.
		lable.scrollTo(0, 30);
		int pixel = draw(parent, exactly(300), exactly(100)).getPixel(150, 5);
		assertEquals(128, Color.alpha(pixel), 2);
		assertEquals(255, Color.red(pixel));
	}

	@Test
	public void lableViewDrawsNoTitleOnceItsTextIsGone() {
		LLableView lable = new LLableView(activity);
		// -2 is WRAP_CONTENT, so the height comes from the content.
		lable.setLayoutParams(new ViewGroup.LayoutParams(300, -2));
		lable.setTitleText("姓名");
		assertTrue(painted(draw(lable, exactly(300))) > 0);
		// No text is set, so once the title is GONE the view must paint no pixel at all.
		lable.setTitleTextVisibility(View.GONE);
		assertEquals(0, painted(draw(lable, exactly(300))));
	}

	@Test
	public void lableViewLinkFiresOncePerTap() {
		LLableView lable = new LLableView(activity);
		lable.setLayoutParams(new ViewGroup.LayoutParams(300, -2));
		// An array lets the anonymous span change the count it captures.
		final int[] clicks = {0};
		SpannableString text = new SpannableString("链接链接");
		text.setSpan(new ClickableSpan() {
			public void onClick(View v) { clicks[0]++; }
		}, 0, text.length(), 0);
		lable.setText(text);
		// LinkMovementMethod is what turns a touch on the text into a ClickableSpan click.
		lable.setMovementMethod(LinkMovementMethod.getInstance());
		draw(lable, exactly(300));
		// The tap lands 5 px inside the padded text area, on the span that covers the whole text.
		// Exactly one click must result from the down/up pair.
		tap(lable, lable.getTotalPaddingLeft() + 5, lable.getTotalPaddingTop() + 5);
		assertEquals(1, clicks[0]);
	}

	@Test
	public void playerBubbleTapResumesPausedAudio() {
		String song = "/sdcard/quarador/system/player/song.mp3";
		// Registers the path with ShadowMediaPlayer as media 600000 ms long with no preparation
		// delay, so the player can prepare it without a real file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(600000, 0));
		RelativeLayout main = new RelativeLayout(activity);
		activity.setContentView(main);
		FrameworkManager.getInstance().setMainLayout(main);
		// The window width is taken from the display metrics of the test activity.
		FrameworkManager.getInstance().setWinwidth(activity.getResources().getDisplayMetrics().widthPixels);
		LSimplePlayer player = new LSimplePlayer(activity);
		player.setDataSource(song);
		FrameworkManager.getInstance().showForm(activity, player, FormLevel.SimplePlayerForm);
		// Runs queued main-thread work so the form is attached before the taps.
		shadowOf(Looper.getMainLooper()).idle();
		// Three taps with 5 s of simulated time after the first. The position read after the
		// second tap must still hold, within 50 ms, once the third tap leaves the player playing.
		tap(player.getView(), 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		tap(player.getView(), 10, 10);
		int at = LMediaPlayer.getInstance().getCurrentPosition();
		tap(player.getView(), 10, 10);
		assertTrue(LMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		assertEquals(at, LMediaPlayer.getInstance().getCurrentPosition(), 50f);
		// Closes the form and destroys the shared media player used here.
		FrameworkManager.getInstance().closeForm(FormLevel.SimplePlayerForm, true);
		LMediaPlayer.getInstance().destory();
	}

	private void tap(View v, float x, float y) {
		// Both events share one timestamp and zero meta state, giving a down then an up at the
		// same point.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void lableViewDrawsTitleAndTextAndItsDeleteImageClearsTheText() {
		LLableView lable = new LLableView(activity);
		lable.setLayoutParams(new ViewGroup.LayoutParams(300, -2));
		lable.setTitleText("姓名");
		lable.setText("张三");
		lable.setEndImage(R.drawable.del_bg_circle, 16);
		lable.setEndImageVisibility(View.VISIBLE);
		lable.setBorderColor(Color.RED);
		// Only the last flag is true, and the bottom row is then checked for red, so that flag
		// controls the bottom border.
		lable.setBorderVisibility(false, false, false, true);
		final List<View> clicks = new ArrayList<View>();
		lable.setOnLLableViewButtonClickListener(new LLableView.OnLLableViewButtonClickListener() {
			public void onLLableViewButtonClick(View v) { clicks.add(v); }
		});
		Bitmap b = draw(lable, exactly(300));
		assertEquals(Color.RED, b.getPixel(150, b.getHeight() - 1));
		// The bottom border alone is 300 pixels wide, so more than 300 painted pixels means the
		// title and text were drawn as well.
		assertTrue(painted(b) > 300);
		// x=295 is within the last 5 px of the 300-wide view, where the end image sits. The tap
		// must fire the listener once, empty the text and leave the title.
		tap(lable, 295, b.getHeight() / 2f);
		assertEquals(1, clicks.size());
		assertEquals("", lable.getText().toString());
		assertEquals("姓名", lable.getTitleText());
	}

	@Test
	public void eyeIconTogglesBetweenFillAndStroke() {
		LEyeIcon eye = new LEyeIcon(activity);
		eye.setScaleSize(0.5f);
		int fill = painted(draw(eye, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
		// At scale 0.5 the icon measures 40 px wide under an UNSPECIFIED spec.
		assertEquals(40, eye.getWidth());
		assertEquals(1, eye.getStatus());
		// doChange switches to STROKE with status 0. An outline must paint some pixels but fewer
		// than the filled icon.
		eye.doChange();
		assertEquals(LEyeIcon.Type.STROKE, eye.getType());
		assertEquals(0, eye.getStatus());
		int stroke = painted(draw(eye, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
		assertTrue(stroke > 0 && stroke < fill);
	}

	@Test
	public void editViewSizesToItsTextAndDrawsIt() {
		LEditView edit = new LEditView(activity);
		edit.setText("127.0.0.1");
		// An UNSPECIFIED width lets the edit view size itself to its text, which must exceed
		// 40x16.
		Bitmap text = draw(edit, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue(text.getWidth() > 40 && text.getHeight() > 16);
		Bitmap wide = draw(edit, exactly(300));
		// At an exact width of 300 px, the bottom-right pixel is the opaque grey 0xFFDDDDDD. More
		// than 350 painted pixels means the text was drawn on top of that bottom row.
		assertEquals(0xFFDDDDDD, wide.getPixel(299, wide.getHeight() - 1));
		assertTrue(painted(wide) > 300 + 50);
	}

	@Test
	public void taskFormShowsTaskStepAndPercent() {
		RelativeLayout main = new RelativeLayout(activity);
		activity.setContentView(main);
		FrameworkManager.getInstance().setMainLayout(main);
		LTaskForm form = new LTaskForm(activity);
		form.setTitle("资源加载");
		FrameworkManager.getInstance().showForm(activity, form, FormLevel.TaskForm);
		// The setters run after showForm, and the main looper is idled before checking, so any
		// work they post is included.
		form.setTask("下载模块 QuaradorAndroidWidgetIcons");
		form.setStep("2/3");
		form.setProgress(40);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		// Walks the whole main layout, collecting every TextView's text and the ProgressBar.
		ProgressBar bar = collect(main, texts);
		assertTrue(texts.contains("资源加载"));
		assertTrue(texts.contains("下载模块 QuaradorAndroidWidgetIcons"));
		assertTrue(texts.contains("2/3"));
		assertEquals(40, bar.getProgress());
		FrameworkManager.getInstance().closeForm(FormLevel.TaskForm, true);
	}

	/**
	 * Depth-first walk that adds each TextView's text and returns the last ProgressBar found, or
	 * null if there is none. A ProgressBar returns at once without being searched further.
	 */
	private ProgressBar collect(View v, List<String> texts) {
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ProgressBar)
			return (ProgressBar) v;
		ProgressBar bar = null;
		// Putting the instanceof check in the loop condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ProgressBar b = collect(((ViewGroup) v).getChildAt(i), texts);
			if (b != null)
				bar = b;
		}
		return bar;
	}
}
