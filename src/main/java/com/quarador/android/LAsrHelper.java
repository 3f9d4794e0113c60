/*
 * Singleton that drives voice input: a small floating button starts and stops recording, the audio
 * goes to the current IAsrTask, and any recognized text is rebroadcast as a GlobalEventCode.AICall
 * message, which LAIHelper turns into a search. The shared flag _recording lets one click start
 * and the next click stop. With the LAudioRecorder recorder, chunks stream to the task while
 * recording and recognition starts from the recorder's finish callback; otherwise LMediaRecorder
 * records a file that is recognized right after it stops. init must run first, because it creates
 * the form and stores the context.
 */
package com.quarador.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class LAsrHelper implements IAsrTaskListener, LAudioRecorder.ILAudioRecorderListener {

	private static LAsrHelper _instance = null;
	private Context _context = null;
	private IAsrTask _task = null;
	private AsrForm _form = null;
	private boolean _recording = false;

	public static synchronized LAsrHelper getInstance() {
		if (_instance == null)
			_instance = new LAsrHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
		_form = new AsrForm(context);
	}

	public void setTask(IAsrTask task) {
		_task = task;
	}

	public void showForm() {
		FrameworkManager.getInstance().showForm(_context, _form, FormLevel.AsrForm);
	}

	// 按任务指定的录音器和参数录音, 点击语音窗体结束录音后识别
	public void load() {
		try {
			if (_recording)
				return;
			if (_task == null)
				_task = new LAsrIflytekTask();
			// The listener is set again on every load, so a task given through setTask also
			// reports back here.
			_task.setListener(this);
			showForm();
			if ("LAudioRecorder".equals(_task.getRecorder())) {
				LAudioRecorder recorder = LAudioRecorder.getInstance();
				recorder.setAudioSource(_task.getAudioSource());
				recorder.setSamplingRate(_task.getSamplingRate());
				recorder.setChannelConfig(_task.getChannelConfig());
				recorder.setAudioFormat(_task.getAudioFormat());
				recorder.setWriteToFile(_task.getRecordToFile());
				recorder.setListener(this);
				recorder.start();
				_recording = true;
			} else {
				// Here _recording is LMediaRecorder's start result, so a failed start leaves the
				// button idle and shows the toast below.
				_recording = LMediaRecorder.getInstance().start(_task.getAudioSource(), _task.getOutputFormat(), _task.getAudioEncoder(), _task.getSamplingRate());
			}
			_form.setText(_recording ? "聆听中" : "语音");
			if (!_recording)
				Toast.makeText(_context, "录音失败", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	private void finishRecording() {
		// Cleared first, so a click during recognition starts a new recording instead of stopping
		// again.
		_recording = false;
		_form.setText("识别中");
		if ("LAudioRecorder".equals(_task.getRecorder())) {
			// For this recorder, recognition runs from onLAudioRecorderFinish and not here.
			LAudioRecorder.getInstance().stop();
		} else {
			LMediaRecorder.getInstance().stop();
			recognize(LMediaRecorder.getInstance().getPath());
		}
	}

	private void recognize(String path) {
		_task.audioFile(path);
		_task.start();
	}

	@Override
	public void onAsrTaskStart() {
	}

	@Override
	public void onAsrTaskFinish(String text) {
		_form.setText("语音");
		// Non-empty text is rebroadcast as AICall, which LAIHelper handles as a search; null or
		// empty text only shows a toast.
		if (text != null && text.length() > 0)
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AICall, text);
		else
			Toast.makeText(_context, "未识别到语音", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLAudioRecorderStart() {
	}

	@Override
	public void onLAudioRecorderOutput(byte[] bytes, int len) {
		// Forwards each recorded chunk and its length to the task while recording.
		_task.audioBytes(bytes, len);
	}

	@Override
	public void onLAudioRecorderPause() {
	}

	@Override
	public void onLAudioRecorderFinish(String path, long duration) {
		recognize(path);
	}

	@Override
	public void onLAudioRecorderError(String error) {
		// Resets the flag, so the next click starts a new recording.
		_recording = false;
		_form.setText("语音");
	}

	private class AsrForm extends LFView {

		private TextView _view = null;

		public AsrForm(Context context) {
			super(context);
			setBackKeyClose(false);
		}

		public void setText(String text) {
			// init returns early once the view exists, so setText works even before the form is
			// shown.
			init();
			_view.setText(text);
		}

		@Override
		public FormParameter getFormParameter() {
			FormParameter p = new FormParameter();
			// A 64 by 64 button anchored bottom-right, offset 20 from the right and 80 from the
			// bottom.
			p.setWidth(64);
			p.setHeight(64);
			p.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			p.setRight(20);
			p.setBottom(80);
			return p;
		}

		@Override
		public void init() {
			if (_view != null)
				return;
			_view = new TextView(getContext());
			_view.setText("语音");
			_view.setGravity(Gravity.CENTER);
			_view.setTextColor(Color.WHITE);
			_view.setBackgroundColor(Color.parseColor("#2296e7"));
			_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_recording)
						finishRecording();
					else
						load();
				}
			});
		}

		@Override
		public View getView() {
			return _view;
		}

		@Override
		public void refresh() {
		}

		@Override
		public void refreshByTime() {
		}
	}
}
