/*
 * Screen with a camera preview surface and one button that toggles recording. The first tap opens
 * the camera and records into an MPEG-4 file named by the current time in the app's video
 * directory; the next tap stops, frees the recorder and camera, posts the path, byte length and
 * whole seconds on the EventBus and closes.
 */
package com.sk.weichat.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.xmpp.MessageVideoFile;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Records a video with the camera; the finished file is posted as a MessageVideoFile.
 */
public class CameraDemoActivity extends Activity {
    private SurfaceView mSurfaceView;
    private Button mRecordBtn;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mSurfaceView = new SurfaceView(this);
        layout.addView(mSurfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mRecordBtn = new Button(this);
        mRecordBtn.setText("录制");
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null recorder marks a recording in progress, so release must null it for
                // the next tap to start again.
                if (mMediaRecorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }
        });
        layout.addView(mRecordBtn);
        setContentView(layout);
    }

    private void startRecord() {
        try {
            // Opens the first back-facing camera.
            mCamera = Camera.open();
            // The camera must be unlocked before MediaRecorder can use it.
            mCamera.unlock();
            mVideoFile = new File(IMAppHelper.getInstance().mVideosDir, System.currentTimeMillis() + ".mp4");
            mVideoFile.getParentFile().mkdirs();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            // MediaRecorder needs this order: sources, then output format, then encoders, then
            // output and prepare before start; any other order throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // The start time is taken only after start succeeds, so the duration leaves out setup.
            mStartTime = System.currentTimeMillis();
            mRecordBtn.setText("停止");
        } catch (Exception e) {
            Log.e("CameraDemoActivity", "录制失败", e);
            // On any failure the recorder is nulled again, so the button keeps its label and the
            // next tap retries from scratch.
            release();
        }
    }

    private void stopRecord() {
        try {
            // stop throws a RuntimeException when no valid data was recorded, such as a stop right
            // after start; it is logged and cleanup continues.
            mMediaRecorder.stop();
        } catch (Exception e) {
            Log.e("CameraDemoActivity", "停止录制失败", e);
        }
        release();
        // 时长以秒计
        long timeLen = (System.currentTimeMillis() - mStartTime) / 1000;
        // For example, 12,800 ms of recording gives 12, since integer division truncates.
        EventBus.getDefault().post(new MessageVideoFile(mVideoFile.getAbsolutePath(), mVideoFile.length(), timeLen));
        finish();
    }

    private void release() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera and recorder if the activity closes while still recording.
        release();
    }
}
