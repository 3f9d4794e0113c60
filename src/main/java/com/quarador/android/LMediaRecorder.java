/*
 * Records audio to a new, uniquely named .amr file in the audio folder under the app directory on
 * external storage, using the source, format, encoder and sampling rate the caller passes. start
 * always stops any earlier recording first, and getPath returns the last file path created. start
 * and stop are synchronized on the instance.
 */
package com.quarador.android;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

public class LMediaRecorder {

	private static LMediaRecorder _instance = null;
	private Context _context = null;
	private MediaRecorder _recorder = null;
	private String _path = null;

	public static synchronized LMediaRecorder getInstance() {
		if (_instance == null)
			_instance = new LMediaRecorder();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public synchronized boolean start(int source, int outputFormat, int encoder, int samplingRate) {
		try {
			stop();
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "audio");
			// The audio folder is created on demand, together with any missing parent folders.
			if (!dir.exists() || !dir.isDirectory())
				dir.mkdirs();
			// A random UUID with its dashes removed gives each recording its own name; the
			// extension is .amr whatever outputFormat is passed.
			_path = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".amr").getAbsolutePath();
			_recorder = new MediaRecorder();
			_recorder.setAudioSource(source);
			_recorder.setOutputFormat(outputFormat);
			_recorder.setAudioEncoder(encoder);
			_recorder.setAudioSamplingRate(samplingRate);
			_recorder.setOutputFile(_path);
			_recorder.prepare();
			_recorder.start();
			return true;
		} catch (Exception e) {
			LogHelper.getInstance().e(getClass(), "start error " + e);
			// On failure the half-built recorder is released, but _path still names the file that
			// was being set up.
			stop();
		}
		return false;
	}

	public synchronized void stop() {
		try {
			// MediaRecorder.stop throws when nothing was recorded. That exception is ignored, and
			// release still runs in finally.
			if (_recorder != null)
				_recorder.stop();
		} catch (Exception e) {
		} finally {
			if (_recorder != null)
				_recorder.release();
			_recorder = null;
		}
	}

	public String getPath() {
		return _path;
	}

	public void destroy() {
		stop();
		_context = null;
	}
}
