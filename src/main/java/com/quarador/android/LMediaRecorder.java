package com.quarador.android;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

public class LMediaRecorder {

	public interface ILMediaRecorderListener {
		public void onLMediaRecorderStart(String path);

		public void onLMediaRecorderFinish(String path, long duration);

		public void onLMediaRecorderError(String error);
	}

	private static LMediaRecorder _instance = null;
	private Context _context = null;
	private MediaRecorder _recorder = null;
	private ILMediaRecorderListener _listener = null;
	private int _audiosource = MediaRecorder.AudioSource.MIC;
	private int _outputformat = MediaRecorder.OutputFormat.AMR_NB;
	private int _audioencoder = MediaRecorder.AudioEncoder.AMR_NB;
	private int _samplingrate = 8000;
	private String _path = null;
	private long _starttime = 0L;

	public static synchronized LMediaRecorder getInstance() {
		if (_instance == null)
			_instance = new LMediaRecorder();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void setListener(ILMediaRecorderListener listener) {
		_listener = listener;
	}

	public void setAudioSource(int source) {
		_audiosource = source;
	}

	public void setOutputFormat(int format) {
		_outputformat = format;
	}

	public void setAudioEncoder(int encoder) {
		_audioencoder = encoder;
	}

	public void setSamplingRate(int rate) {
		_samplingrate = rate;
	}

	public synchronized void start() {
		if (_recorder != null || _context == null)
			return;
		if (!LPermissionHelper.getInstance().checkPermission(_context, LPermissionHelper.PERMISSION_RECORD_AUDIO)) {
			if (_listener != null)
				_listener.onLMediaRecorderError("no permission " + LPermissionHelper.PERMISSION_RECORD_AUDIO);
			return;
		}
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), FrameworkManager.getInstance().getAppdir() + File.separator + "audio");
			dir.mkdirs();
			_path = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".amr").getAbsolutePath();
			_recorder = new MediaRecorder();
			_recorder.setAudioSource(_audiosource);
			_recorder.setOutputFormat(_outputformat);
			_recorder.setAudioEncoder(_audioencoder);
			_recorder.setAudioSamplingRate(_samplingrate);
			_recorder.setOutputFile(_path);
			_recorder.prepare();
			_recorder.start();
			_starttime = System.currentTimeMillis();
			if (_listener != null)
				_listener.onLMediaRecorderStart(_path);
		} catch (Exception e) {
			release();
			if (_listener != null)
				_listener.onLMediaRecorderError(String.valueOf(e.getMessage()));
		}
	}

	public synchronized void stop() {
		if (_recorder == null)
			return;
		try {
			_recorder.stop();
			release();
			if (_listener != null)
				_listener.onLMediaRecorderFinish(_path, System.currentTimeMillis() - _starttime);
		} catch (Exception e) {
			release();
			if (_listener != null)
				_listener.onLMediaRecorderError(String.valueOf(e.getMessage()));
		}
	}

	private void release() {
		if (_recorder != null)
			_recorder.release();
		_recorder = null;
	}

	public void destroy() {
		stop();
		_listener = null;
		_context = null;
	}
}
