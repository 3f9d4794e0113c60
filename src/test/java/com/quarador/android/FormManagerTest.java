/*
 * Tests drive the shared FrameworkManager singleton against a fresh RelativeLayout that each test
 * installs as the main layout. Each shown form's view is added to that layout inside a wrapper
 * view, so stacking order is read from the wrapper's child index. Because fm outlives every test,
 * setUp re-points it at the new layout and resets the margins that an earlier test may have
 * changed. Shows, closes, back handling, margin and indent layout, edge docking and message
 * dispatch are each checked through what the layout and the views report afterwards.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {

	/**
	 * One instance shared by all tests, so any setter a test calls stays in force until something
	 * resets it.
	 */
	private final FrameworkManager fm = FrameworkManager.getInstance();
	private Activity activity;
	private RelativeLayout layout;

	/**
	 * Smallest form the manager accepts: one plain View, one FormParameter, and a counter that
	 * tells a re-show of the same form apart from a second creation.
	 */
	static class TestForm extends LFView {
		int inits = 0;
		final View view;
		final FormParameter parameter = new FormParameter();

		TestForm(Activity activity) {
			super(activity);
			view = new View(activity);
		}

		public FormParameter getFormParameter() {
			return parameter;
		}

		public void init() {
			inits++;
		}

		public View getView() {
			return view;
		}

		public void refresh() {
		}

		public void refreshByTime() {
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		fm.setMainLayout(layout);
		// Zero margins here because marginsAndIndentsLayOutTheForm sets a 56 px bottom margin on
		// the singleton, and it would otherwise shift the forms in later tests.
		fm.setFormMargin(0, 0, 0, 0);
	}

	/**
	 * The form's view sits inside a wrapper, so its parent is what the layout holds. The index is
	 * -1 once the form is no longer shown.
	 */
	private int z(TestForm form) {
		return layout.indexOfChild((View) form.view.getParent());
	}

	private TestForm show(int level) {
		TestForm form = new TestForm(activity);
		fm.showForm(activity, form, level);
		return form;
	}

	@Test
	public void formsStackByLevelThenShowTimeAndShowTwiceIsOneForm() {
		// Forms are shown out of level order (AIForm, 0, ConfirmForm twice) so the z assertions
		// can only pass if the manager sorts by level first and by show time within a level.
		TestForm top = show(FormLevel.AIForm);
		TestForm low = show(0);
		TestForm mid = show(FormLevel.ConfirmForm);
		TestForm mid2 = show(FormLevel.ConfirmForm);
		// Showing an already shown form again must neither call init a second time nor add a
		// wrapper, which leaves inits at 1 and the child count at 4.
		fm.showForm(activity, low, 0);
		assertEquals(1, low.inits);
		assertEquals(4, layout.getChildCount());
		assertTrue(z(low) < z(mid) && z(mid) < z(mid2) && z(mid2) < z(top));

		// Closing by level removes every form of that level, so both ConfirmForm instances lose
		// their parent.
		fm.closeForm(FormLevel.ConfirmForm, true);
		assertNull(mid.view.getParent());
		assertNull(mid2.view.getParent());
		fm.closeAllForm();
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void backClosesOnlyFormsThatCloseOnBack() {
		TestForm low = show(0);
		TestForm fixed = show(FormLevel.SimplePlayerForm);
		// Back-key closing is switched off after the form is shown. The assertion at 109 expects
		// hasVisibleForm to ignore such forms once low is gone.
		fixed.setBackKeyClose(false);
		assertTrue(fm.hasVisibleForm());
		fm.closeTopForm();
		assertNull(low.view.getParent());
		assertFalse(fm.hasVisibleForm());
		// A second back press finds only the fixed form, which must stay attached through its
		// wrapper.
		fm.closeTopForm();
		assertSame(layout, fixed.view.getParent().getParent());
		// destroyAllForm, unlike the back key, removes forms that refuse to close on back.
		fm.destroyAllForm();
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void marginsAndIndentsLayOutTheForm() {
		TestForm form = show(0);
		// Indents apply only when both the form's own parameter and the manager-wide switch are
		// on. restForms re-applies layout, giving bottom 56 from the margin and left 10 from the
		// indent.
		form.parameter.setIndentEnable(true);
		fm.setFormMargin(0, 0, 0, 56);
		fm.setFormIndent(10, 0, 10, 0);
		fm.setFormIndentEnable(true);
		fm.restForms();
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) form.view.getLayoutParams();
		assertEquals(56, lp.bottomMargin);
		assertEquals(10, lp.leftMargin);
		fm.setFormIndentEnable(false);
		// Resizing re-lays out the forms with the indent now off, so left falls back to the zero
		// left margin.
		fm.changeWinSize(0, -100);
		assertEquals(0, ((ViewGroup.MarginLayoutParams) form.view.getLayoutParams()).leftMargin);
	}

	@Test
	public void movedFormDocksToTheNearEdge() {
		TestForm form = new TestForm(activity);
		form.parameter.setWidthPx(100);
		form.parameter.setHeightPx(100);
		form.parameter.setGravity(android.view.Gravity.LEFT | android.view.Gravity.TOP);
		// The form is 100x100 at the top-left corner, and docking is allowed on the two edges
		// enabled here, with a 20 px snap distance.
		form.setDockEnable(true, false, true, false);
		form.setDockEdgeDistance(20);
		final List<Boolean> right = new ArrayList<>();
		form.setFormDockListener(new IFormDockListener() {
			public void onFormDocked(Form f, boolean r, boolean b, boolean l, boolean t, float x, float y, float w, float h) {
				right.add(r);
			}
		});
		fm.showForm(activity, form, 0);
		// Runs the pending layout pass so layout.getWidth() is not still 0.
		shadowOf(Looper.getMainLooper()).idle();
		int width = layout.getWidth();
		long now = SystemClock.uptimeMillis();
		form.moveTo(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Trace: the form starts at (0,0), and the drag from (10,10) to (width-95,200) moves it by
		// (width-105,190). Its right edge lands at width-5, within 20 px of the right edge, so on
		// release x snaps to width-100 while y stays at 190.
		form.moveTo(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width - 95, 200, 0));
		form.moveTo(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width - 95, 200, 0));
		assertEquals("[true]", right.toString());
		assertEquals(width - 100, form.view.getX(), 0.1f);
		assertEquals(190, form.view.getY(), 0.1f);
	}

	@Test
	public void lsMessageReachesListenersOfItsIdAndOfAllIds() {
		final List<String> got = new ArrayList<>();
		ILSMsgListener one = new ILSMsgListener() {
			public <T> Object onLSMsg(int what, T... args) {
				got.add("one" + what);
				return "first";
			}
		};
		ILSMsgListener all = new ILSMsgListener() {
			public <T> Object onLSMsg(int what, T... args) {
				got.add("all" + what);
				return null;
			}
		};
		// one hears only what -35, while all is registered without an id and hears every what.
		fm.addILSMsgListener(-35, one);
		fm.addILSMsgListener(all);
		// Expects the id-specific listener's non-null answer back, while all still records the
		// call. Message -36 reaches only all, and after both removals the -35 call records
		// nothing.
		assertEquals("first", fm.LSMsgCall(-35, "10086"));
		fm.LSMsgCall(-36, "10086");
		fm.removeILSMsgListener(one);
		fm.removeILSMsgListener(all);
		fm.LSMsgCall(-35);
		assertEquals("[one-35, all-35, all-36]", got.toString());
	}
}
