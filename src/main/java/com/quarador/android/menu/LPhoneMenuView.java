/*
 * Bottom tab bar, 56 dp tall, whose tabs come from module rows stored in the local database for
 * one menu name. loadMenu rebuilds every tab, each with an optional icon, a label and a red badge.
 * Tapping a tab optionally clears its badge, calls the framework's closeForm and then setSelected,
 * which highlights the label and loads that module by name. The bar reserves its height through
 * the framework's bottom form margin and reloads the same menu when the framework reports that
 * initialisation has finished.
 */
package com.quarador.android.menu;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quarador.android.FormLevel;
import com.quarador.android.FrameworkManager;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.ILSMsgListener;
import com.quarador.android.LLoadHelper;
import com.quarador.android.UIManager;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.moduleTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LPhoneMenuView extends LinearLayout implements ILSMsgListener {

	private LinearLayout _barview = null;
	private String _menuname = null;
	private List<moduleTable> _items = new ArrayList<>();
	/**
	 * Badge counts keyed by module name; unlike the views map they survive reloads, so a count set
	 * before a tab exists is shown once loadMenu creates it.
	 */
	private final Map<String, Integer> _badges = new HashMap<>();
	private final Map<String, TextView> _badgeviews = new HashMap<>();
	private final List<TextView> _textviews = new ArrayList<>();
	private boolean _badgevisible = true;
	private boolean _badgetextvisible = true;
	private boolean _cleanbadgeonclick = true;
	private float _badgeradius = 8f;
	/**
	 * Index of the highlighted tab, -1 for none; kept across reloads so the same position is
	 * reselected.
	 */
	private int _selected = -1;
	private float _density = 1f;

	public LPhoneMenuView(Context context) {
		super(context);
		_density = FrameworkManager.getInstance().getDensity();
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.BOTTOM);
		_barview = new LinearLayout(context);
		_barview.setBackgroundColor(Color.parseColor("#F8F8F8"));
		addView(_barview, new LinearLayout.LayoutParams(-1, (int) (56 * _density)));
		FrameworkManager.getInstance().setFormMargin(0, 0, 0, (int) (56 * _density));
		FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.InitFinish, this);
	}

	public void setBadgeVisible(boolean visible) {
		_badgevisible = visible;
	}

	/**
	 * Radius in dp; applies only to badges created afterwards, that is, on the next loadMenu.
	 */
	public void setBadgeRadius(float radius) {
		_badgeradius = radius;
	}

	public void setBadgeTextVisible(boolean visible) {
		_badgetextvisible = visible;
	}

	public void setCleanBadgeOnClick(boolean value) {
		_cleanbadgeonclick = value;
	}

	public void loadMenu(String name, String userflag) {
		_menuname = name;
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(getContext(), moduleTable.class);
			builder.where().eq("other", name);
			builder.orderBy("id", true);
			List<moduleTable> list = LDBHelper.query(getContext(), moduleTable.class, builder.prepare());
			// On a failed query the exception is swallowed and the previous item list stays, so
			// the bar is rebuilt from old data.
			_items = list != null ? list : new ArrayList<moduleTable>();
		} catch (Exception e) {
		}
		_barview.removeAllViews();
		_badgeviews.clear();
		_textviews.clear();
		for (int i = 0; i < _items.size(); i++) {
			_barview.addView(createItem(i), new LinearLayout.LayoutParams(0, -1, 1f));
		}
		// Reselecting after a rebuild also loads that module again, since setSelected always loads
		// when the index is in range.
		if (_selected >= 0 && _selected < _items.size())
			setSelected(_selected);
	}

	private View createItem(final int index) {
		moduleTable item = _items.get(index);
		FrameLayout layout = new FrameLayout(getContext());
		LinearLayout itemview = new LinearLayout(getContext());
		itemview.setOrientation(LinearLayout.VERTICAL);
		itemview.setGravity(Gravity.CENTER);
		layout.addView(itemview, new FrameLayout.LayoutParams(-1, -1));
		// Icon is optional: looked up as the item name plus .png in the app's external icons
		// folder and skipped when absent.
		File icon = new File(getContext().getExternalFilesDir("icons"), item.getName() + ".png");
		if (icon.exists()) {
			ImageView image = new ImageView(getContext());
			image.setImageBitmap(BitmapFactory.decodeFile(icon.getAbsolutePath()));
			itemview.addView(image, new LinearLayout.LayoutParams((int) (24 * _density), (int) (24 * _density)));
		}
		TextView text = new TextView(getContext());
		text.setText(item.getShowname());
		text.setTextSize(UIManager.getInstance().FontSize12);
		itemview.addView(text);
		_textviews.add(text);
		TextView badge = new TextView(getContext());
		badge.setTextSize(UIManager.getInstance().FontSize12 * 0.8f);
		badge.setTextColor(Color.WHITE);
		badge.setGravity(Gravity.CENTER);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.RED);
		drawable.setCornerRadius(_badgeradius * _density);
		badge.setBackground(drawable);
		// Minimum size is twice the radius, e.g. radius 8 at density 2 gives a 32-pixel circle
		// with a 16-pixel corner radius.
		badge.setMinWidth((int) (_badgeradius * 2 * _density));
		badge.setMinHeight((int) (_badgeradius * 2 * _density));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lp.setMargins((int) (16 * _density), (int) (4 * _density), 0, 0);
		layout.addView(badge, lp);
		_badgeviews.put(item.getName(), badge);
		showBadge(item.getName());
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When enabled, the badge is cleared for the item read at tap time through the
				// captured index, not the one seen when the tab was built.
				if (_cleanbadgeonclick)
					setBadge(_items.get(index).getName(), 0);
				FrameworkManager.getInstance().closeForm(0, true);
				setSelected(index);
			}
		});
		return layout;
	}

	private void showBadge(String name) {
		TextView badge = _badgeviews.get(name);
		if (badge != null) {
			int count = _badges.containsKey(name) ? _badges.get(name) : 0;
			// A negative count shows the badge with no text, and so does any count when badge text
			// is hidden; zero hides it.
			badge.setText(_badgetextvisible && count > 0 ? String.valueOf(count) : "");
			badge.setVisibility(_badgevisible && count != 0 ? View.VISIBLE : View.GONE);
		}
	}

	public void setBadge(String name, Integer count) {
		// Null counts are stored as 0; names with no tab are kept and applied on a later load.
		_badges.put(name, count != null ? count : 0);
		showBadge(name);
	}

	public void setSelected(int index) {
		_selected = index;
		for (int i = 0; i < _textviews.size(); i++) {
			_textviews.get(i).setTextColor(i == index ? Color.parseColor("#2296e7") : Color.parseColor("#666666"));
		}
		// Out-of-range indexes only recolour the labels, all grey, and load nothing.
		if (index >= 0 && index < _items.size()) {
			FrameworkManager.getInstance().closeForm(-1, true);
			// The form level is -1 only while load runs and is reset to LoadForm right after, so
			// the order of these calls matters.
			LLoadHelper.getInstance().setFormLevel(-1);
			LLoadHelper.getInstance().load(_items.get(index).getName());
			LLoadHelper.getInstance().setFormLevel(FormLevel.LoadForm);
		}
	}

	@Override
	public <T> Object onLSMsg(int what, T... args) {
		if (GlobalEventCode.InitFinish == what && _menuname != null)
			loadMenu(_menuname, null);
		return null;
	}
}
