/*
 * Wraps one lazily created MediaPlayer with a prepared flag, so that start, pause, seek and
 * position queries can be called before asynchronous preparation finishes without touching an
 * unprepared player. setDataSource resets the player and prepares it asynchronously. A start that
 * arrives early is remembered in _autostart and replayed by onPrepared. All events go to a single
 * ILMediaPlayerListener.
 */
package com.quarador.android;

import android.content.Context;
import android.media.MediaPlayer;

public class LMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface ILMediaPlayerListener {
		public void onLMediaPlayerStart(int position, int duration);

		public void onLMediaPlayerPause(int position, int duration);

		public void onLMediaPlayerStop();

		public void onLMediaPlayerComplete();

		public void onLMediaPlayerError(String error);
	}

	private static LMediaPlayer _instance = null;
	private Context _context = null;
	private MediaPlayer _player = null;
	private ILMediaPlayerListener _listener = null;
	private boolean _prepared = false;
	private boolean _autostart = false;

	public static synchronized LMediaPlayer getInstance() {
		if (_instance == null)
			_instance = new LMediaPlayer();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public MediaPlayer getMediaPlayer() {
		if (_player == null) {
			_player = new MediaPlayer();
			// This object is registered as the player's prepared, completion and error listener,
			// which connects the callbacks below to the state flags.
			_player.setOnPreparedListener(this);
			_player.setOnCompletionListener(this);
			_player.setOnErrorListener(this);
		}
		return _player;
	}

	public void setListener(ILMediaPlayerListener listener) {
		_listener = listener;
	}

	public void setDataSource(String path) {
		try {
			// Clearing both flags first keeps a start requested for the previous source from
			// carrying over to the new one.
			_prepared = false;
			_autostart = false;
			getMediaPlayer().reset();
			getMediaPlayer().setDataSource(path);
			getMediaPlayer().prepareAsync();
		} catch (Exception e) {
			if (_listener != null)
				_listener.onLMediaPlayerError(e.getMessage());
		}
	}

	public void start() {
		if (_prepared) {
			getMediaPlayer().start();
			if (_listener != null)
				_listener.onLMediaPlayerStart(getCurrentPosition(), getDuration());
		} else {
			// The start is deferred; onPrepared calls start again once the source is ready.
			_autostart = true;
		}
	}

	public void pause() {
		// Also cancels a pending deferred start, so a pause that comes before preparation finishes
		// wins.
		_autostart = false;
		if (_prepared && getMediaPlayer().isPlaying()) {
			getMediaPlayer().pause();
			if (_listener != null)
				_listener.onLMediaPlayerPause(getCurrentPosition(), getDuration());
		}
	}

	public void stop() {
		_autostart = false;
		if (_prepared) {
			getMediaPlayer().stop();
			// MediaPlayer must be prepared again after stop, so the flag is cleared to keep later
			// calls away from the stopped player.
			_prepared = false;
			if (_listener != null)
				_listener.onLMediaPlayerStop();
		}
	}

	public void seekTo(int msec) {
		if (_prepared)
			getMediaPlayer().seekTo(msec);
	}

	public int getCurrentPosition() {
		// Returns 0 instead of querying a player that is not prepared.
		return _prepared ? getMediaPlayer().getCurrentPosition() : 0;
	}

	public int getDuration() {
		return _prepared ? getMediaPlayer().getDuration() : 0;
	}

	/**
	 * Releases the native player. The next getMediaPlayer call builds a new one and attaches the
	 * listeners again.
	 */
	public void destory() {
		if (_player != null)
			_player.release();
		_player = null;
		_prepared = false;
		_listener = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_prepared = true;
		if (_autostart)
			start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (_listener != null)
			_listener.onLMediaPlayerComplete();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The flag is cleared so that start, seek and position calls stop using the player once it
		// has reported an error.
		_prepared = false;
		if (_listener != null)
			_listener.onLMediaPlayerError(what + ":" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}
}
