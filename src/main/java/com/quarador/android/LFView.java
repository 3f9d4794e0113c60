/*
 * Base class for a framework form. Subclasses supply the view, the parameters and the refresh
 * logic. This class keeps the display flags (back-key close, topmost, close on outside click,
 * event interception), the drag-and-dock state and the message listeners. FrameworkManager calls
 * initOnce so that init runs exactly once, and LFMsgCall fans a message out to every listener.
 * moveTo takes the touch stream of a dragged form and snaps the form to enabled edges on release.
 */
package com.quarador.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class LFView {

	private Context _context = null;
	private String _name = null;
	private boolean _inited = false;
	private boolean _backkeyclose = true;
	private boolean _top = false;
	private boolean _closeonoutside = false;
	private boolean _interceptevent = true;
	/**
	 * Both dock arrays are indexed left, top, right, bottom, in the same order as setDockEnable
	 * and setDockIndent.
	 */
	private boolean[] _dockenable = new boolean[]{false, false, false, false};
	private int _dockdistance = 0;
	private int[] _dockindent = new int[]{0, 0, 0, 0};
	private float _touchx = 0f;
	private float _touchy = 0f;
	private IFormDockListener _docklistener = null;
	private final List<ILFMsgListener> _listeners = new ArrayList<>();

	public LFView(Context context) {
		_context = context;
	}

	public abstract FormParameter getFormParameter();

	public abstract void init();

	public abstract View getView();

	public abstract void refresh();

	public abstract void refreshByTime();

	public void OnDestroy() {
		// Clears the listeners and the dock listener so that a destroyed form dispatches to no
		// one.
		_listeners.clear();
		_docklistener = null;
	}

	public Context getContext() {
		return _context;
	}

	public float getDensity() {
		return FrameworkManager.getInstance().getDensity();
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Returns true only on the first call, so the caller can tell whether init just ran; later
	 * calls do nothing.
	 */
	boolean initOnce() {
		if (_inited)
			return false;
		_inited = true;
		init();
		return true;
	}

	public void closeForm(boolean destroy) {
		FrameworkManager.getInstance().closeForm(this, destroy);
	}

	public void setBackKeyClose(boolean value) {
		_backkeyclose = value;
	}

	public boolean getBackKeyClose() {
		return _backkeyclose;
	}

	/**
	 * A form's frame keeps taps from the forms beneath unless the form sets setInterceptEvent(false).
	 */
	public void setModalFrom(boolean value) {
	}

	public void setTopFrom(boolean value) {
		_top = value;
	}

	public boolean getTopFrom() {
		return _top;
	}

	public void setCloseFormOnOutsideClick(boolean value) {
		_closeonoutside = value;
	}

	public boolean getCloseFormOnOutsideClick() {
		return _closeonoutside;
	}

	public void setInterceptEvent(boolean value) {
		_interceptevent = value;
	}

	public boolean getInterceptEvent() {
		return _interceptevent;
	}

	public void setDockEnable(boolean left, boolean top, boolean right, boolean bottom) {
		_dockenable = new boolean[]{left, top, right, bottom};
	}

	public void setDockEdgeDistance(int distance) {
		_dockdistance = distance;
	}

	public void setDockIndent(int left, int top, int right, int bottom) {
		_dockindent = new int[]{left, top, right, bottom};
	}

	public void setFormDockListener(IFormDockListener listener) {
		_docklistener = listener;
	}

	public void moveTo(MotionEvent event) {
		View frame = getView();
		View parent = frame != null ? (View) frame.getParent() : null;
		// The form can move only when getView returns a view that is attached to a parent;
		// otherwise every event is ignored.
		if (parent == null || event == null)
			return;
		if (MotionEvent.ACTION_DOWN == event.getAction()) {
			// Stores where the finger sits inside the frame, so the frame follows the finger
			// without jumping.
			_touchx = event.getRawX() - frame.getX();
			_touchy = event.getRawY() - frame.getY();
		} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
			frame.setX(event.getRawX() - _touchx);
			frame.setY(event.getRawY() - _touchy);
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			float x = frame.getX();
			float y = frame.getY();
			float w = frame.getWidth();
			float h = frame.getHeight();
			boolean left = _dockenable[0] && x < _dockdistance;
			boolean top = _dockenable[1] && y < _dockdistance;
			// The right and bottom tests measure the gap between the frame's far edge and the
			// parent's edge. Example: parent width 1000, x 880, width 100 and distance 30 give a
			// gap of 20, so the frame docks right at x = 900 minus the right indent.
			boolean right = _dockenable[2] && parent.getWidth() - x - w < _dockdistance;
			boolean bottom = _dockenable[3] && parent.getHeight() - y - h < _dockdistance;
			if (left)
				x = _dockindent[0];
			if (top)
				y = _dockindent[1];
			// Right and bottom are applied after left and top, so when both opposite edges
			// qualify, right or bottom wins.
			if (right)
				x = parent.getWidth() - w - _dockindent[2];
			if (bottom)
				y = parent.getHeight() - h - _dockindent[3];
			frame.setX(x);
			frame.setY(y);
			// The listener is told only when some edge snapped, and it receives the edges in the
			// order right, bottom, left, top.
			if (_docklistener != null && (left || top || right || bottom))
				_docklistener.onFormDocked(FrameworkManager.getInstance().getForm(this), right, bottom, left, top, x, y, w, h);
		}
	}

	public void addILFMsgListener(ILFMsgListener listener) {
		if (listener != null && !_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeILFMsgListener(ILFMsgListener listener) {
		_listeners.remove(listener);
	}

	Object LFMsgCall(int id, Object... data) {
		Object ret = null;
		// Iterating over a copy lets a listener add or remove listeners during dispatch without a
		// ConcurrentModificationException.
		List<ILFMsgListener> list = new ArrayList<>(_listeners);
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i).onLFMsg(id, data);
			// Every listener is called, but the first non-null reply is the one returned.
			if (ret == null)
				ret = o;
		}
		return ret;
	}
}
