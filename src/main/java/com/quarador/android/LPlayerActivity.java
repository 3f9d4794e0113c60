/*
 * Plays a video from the shared LMediaPlayer on a centred SurfaceView, with a title bar and a
 * bottom bar holding a play icon and a seek bar. onCreate builds the views in code, then reads the
 * intent extras and registers itself as the player's listener. onResume starts playback when
 * autoplay is set, onPause pauses it and onStop stops it. Player callbacks drive the UI and post a
 * status event (start, pause, stop, complete or error, plus name and title) through
 * FrameworkManager. The controls hide through a Timer that posts message 0 to a main-thread
 * Handler, and a repeating Animation refreshes the seek bar every frame.
 */
package com.quarador.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarador.android.icon.LPlayerIcon;
import com.quarador.android.icon.LPlayerScrollBar;

import java.util.Timer;
import java.util.TimerTask;

public class LPlayerActivity extends Activity implements MediaPlayer.OnVideoSizeChangedListener, Handler.Callback, View.OnClickListener, LMediaPlayer.ILMediaPlayerListener, LPlayerIcon.ILPlayerIconListener, LPlayerScrollBar.ILPlayerScrollBarListener {
    private RelativeLayout rootLayout = null;
    private LinearLayout topBar = null;
    private TextView titleView = null;
    private LinearLayout bottomBar = null;
    private LPlayerScrollBar scrollBar = null;
    private LPlayerIcon playIcon = null;
    private SurfaceView surfaceView = null;
    /**
     * A repeating animation used only as a per-frame tick for the seek bar. It is created once and
     * reused.
     */
    private Animation progressAnimation = null;
    /**
     * At most one hide is pending, because scheduleHide cancels the previous timer first.
     */
    private Timer hideTimer = null;
    private Handler handler = null;
    private float density = 1.f;
    /**
     * The last size the player reported, kept so a rotation can recompute the surface size.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * The orientation the surface was last sized for. onConfigurationChanged compares against it.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean autoPlay = true;
    private String name = null;
    private String title = null;//标题

    /**
     * TimerTask runs off the main thread, so the hide goes through the handler instead of touching
     * the views directly.
     */
    private void scheduleHide(long delay) {
        try {
            stopTimer();
            hideTimer = new Timer();
            if (hideTimer != null) {
                hideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, delay);
            }
        } catch (Exception ex) {

        } finally {

        }
    }

    public void stopTimer() {
        try {
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }
        } catch (Exception ex) {

        } finally {

        }
    }

    /**
     * Progress is position divided by duration times 100, so 30000 ms of 120000 ms shows 25. The
     * 40000 ms duration only sets the repeat period, because the transformation ignores
     * interpolatedTime. Cancelling before starting restarts the tick if it was already running.
     */
    private void startProgressAnimation() {

        if (progressAnimation == null) {
            progressAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    try {
                        scrollBar.setProgress((LMediaPlayer.getInstance().getCurrentPosition() * 1.f)/LMediaPlayer.getInstance().getDuration()*100);
                    }catch(Exception ex) {

                    }finally {

                    }
                }
            };

            if(progressAnimation != null) {
                progressAnimation.setRepeatCount(Animation.INFINITE);
                progressAnimation.setRepeatMode(Animation.RESTART);
                progressAnimation.setDuration(40000);
            }
        }
        cancelProgressAnimation();
        if(progressAnimation != null) {
            bottomBar.startAnimation(progressAnimation);
        }
    }

    private void cancelProgressAnimation() {
        try {
            if (progressAnimation != null && !progressAnimation.hasEnded()) {
                progressAnimation.cancel();
                bottomBar.clearAnimation();
            }
        } catch (Exception ex) {

        } finally {

        }
    }

    /**
     * Maps a 0–100 percent to milliseconds: 25 on a 200000 ms video seeks to 50000.
     */
    private void seekToPercent(float percent) {
        try {
            LMediaPlayer.getInstance().seekTo((int)(LMediaPlayer.getInstance().getDuration() * percent/100));
        }catch(Exception ex) {

        }finally {

        }
    }

    private void resumeUi() {
        try {
            startProgressAnimation();
            if(playIcon != null) {
                playIcon.start();
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    private void pauseUi() {
        try {
            cancelProgressAnimation();
            if(playIcon != null) {
                playIcon.stop();
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * Fits the video inside the root layout and keeps its aspect ratio, dividing both sides by the
     * larger of the two size ratios. The short and long sides of the root are chosen by
     * orientation, not read from getWidth and getHeight, so the result matches the new orientation
     * even while the layout still has its old size. Example in portrait with a 1080×1920 root and
     * a 1920×1080 video: the ratios are 1.778 and 0.5625, the scale is 1.778, and the surface
     * becomes 1080×608.
     */
    private void adjustVideoSize(int width, int height) {
        try {
            // Before any size is reported (0×0) the scale stays 0, both divisions give NaN, and
            // the casts yield 0.
            float scale = 0.f;
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                scale = Math.max((width * 1.f) / Math.min(rootLayout.getWidth(), rootLayout.getHeight()),
                        (height * 1.f) / Math.max(rootLayout.getWidth(), rootLayout.getHeight()));
            }else {
                scale = Math.max((width * 1.f) / Math.max(rootLayout.getWidth(), rootLayout.getHeight()),
                        (height * 1.f) / Math.min(rootLayout.getWidth(), rootLayout.getHeight()));
            }
            int wv = (int)Math.ceil(width/scale);//由于Layout位置是整数，所以不满一，向上进一位，进行补齐
            int hv = (int)Math.ceil(height/scale);//由于Layout位置是整数，所以不满一，向上进一位，进行补齐
            if (surfaceView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wv, hv);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceView.setLayoutParams(params);
                surfaceView.getHolder().setFixedSize(wv, hv);
            }
        }catch(Exception ex){

        }finally{

        }
    }

    /**
     * Must run after initViews, because setTitleText writes into titleView. The size-change
     * listener attached here is removed in onDestroy.
     */
    private void initFromIntent() {
        try {
            Intent intent = getIntent();
            if(intent != null) {
                name = intent.getStringExtra("name");
                title = intent.getStringExtra("title");
                // Autoplay defaults to true when the extra is absent.
                autoPlay = intent.getBooleanExtra("autoplay", true);

                LMediaPlayer.getInstance().setListener(this);
                LMediaPlayer.getInstance().getMediaPlayer().setOnVideoSizeChangedListener(this);
                LMediaPlayer.getInstance().setDataSource(intent.getStringExtra("datasource"));

                setTitleText(title);
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * A tap anywhere on the root toggles the bars. Showing them also schedules a hide after 4000
     * ms.
     */
    private void toggleControls() {
        try {
            if(bottomBar != null) {
                if(bottomBar.getVisibility() == View.GONE) {
                    setControlsVisible(true);
                    scheduleHide(4000);
                }else {
                    setControlsVisible(false);
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * Both bars switch together between VISIBLE and GONE. toggleControls reads the bottom bar's
     * visibility to choose the direction.
     */
    private void setControlsVisible(boolean visible) {
        try {
            if(bottomBar != null) {
                bottomBar.setAlpha(visible ? 0xFF : 0x00);
                bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            if(topBar != null) {
                topBar.setAlpha(visible ? 0xFF : 0x00);
                topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * A null or empty title leaves the current text in place.
     */
    private void setTitleText(String text){
        try {
            if(!TextUtils.isEmpty(text) && titleView != null) {
                titleView.setText(text);
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    /**
     * density must already be set, because paddings and margins are dp values multiplied by it.
     * The surface starts as wrap-content and centred, and adjustVideoSize replaces its params once
     * a video size is known. The holder callback gives the surface to the player when the surface
     * is created.
     */
    private void initViews() {
        try {
            rootLayout = new RelativeLayout(this);
            if(rootLayout != null) {
                rootLayout.setBackgroundColor(Color.BLACK);
                setContentView(rootLayout);
                rootLayout.setOnClickListener(this);

                surfaceView = new SurfaceView(this);
                if(surfaceView != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceView.setLayoutParams(params);
                    rootLayout.addView(surfaceView);
                    SurfaceHolder holder = surfaceView.getHolder();
                    if(holder != null) {
                        holder.addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                LMediaPlayer.getInstance().getMediaPlayer().setDisplay(holder);
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {

                            }
                        });
                    }
                }

                topBar = new LinearLayout(this);
                if(topBar != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    topBar.setLayoutParams(params);
                    topBar.setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
                    topBar.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.addView(topBar);

                    titleView = new TextView(this);
                    if(titleView != null) {
                        titleView.setTextSize(UIManager.getInstance().FontSize16);
                        titleView.setTextColor(Color.WHITE);
                        topBar.addView(titleView);
                    }
                }

                bottomBar = new LinearLayout(this);
                if(bottomBar != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins((int)(20 * density), 0, (int)(20 * density), (int)(20 * density));
                    bottomBar.setLayoutParams(params);
                    bottomBar.setOrientation(LinearLayout.HORIZONTAL);
                    bottomBar.setGravity(Gravity.CENTER);
                    rootLayout.addView(bottomBar);

                    playIcon = new LPlayerIcon(this);
                    if(playIcon != null) {
                        playIcon.setScaleSize(0.36f);
                        bottomBar.addView(playIcon);
                        playIcon.setListener(this);
                    }

                    scrollBar = new LPlayerScrollBar(this);
                    if(scrollBar != null) {
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params1.setMargins((int)(10 * density), 0, 0, 0);
                        scrollBar.setLayoutParams(params1);
                        bottomBar.addView(scrollBar);
                        scrollBar.setListener(this);
                    }
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With autoplay off, playback waits for the play icon.
        if(autoPlay) {
            LMediaPlayer.getInstance().start();
        }
    }

    @Override
    protected void onPause() {
        LMediaPlayer.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        LMediaPlayer.getInstance().stop();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        try {
            super.onConfigurationChanged(newConfig);
            if(newConfig != null) {
                // Only a real orientation change triggers a resize, and it uses the stored video
                // size.
                if(orientation != newConfig.orientation) {
                    orientation = newConfig.orientation;
                    adjustVideoSize(videoWidth, videoHeight);
                }
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    protected void onDestroy(){
        // Detaches each hook from the shared player so the player stops calling into this
        // destroyed activity.
        LMediaPlayer.getInstance().getMediaPlayer().setOnSeekCompleteListener(null);
        LMediaPlayer.getInstance().getMediaPlayer().setOnVideoSizeChangedListener(null);
        LMediaPlayer.getInstance().getMediaPlayer().setDisplay(null);
        LMediaPlayer.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            if(window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            density = FrameworkManager.getInstance().getDensity();
            // The starting orientation for adjustVideoSize and onConfigurationChanged.
            orientation = getResources().getConfiguration().orientation;
            handler = new Handler(this);
            initViews();
            initFromIntent();
        }catch(Exception ex){

        }finally{

        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        adjustVideoSize(width, height);
    }

    @Override
    public void onLMediaPlayerStart(int position, int duration) {
        try {
            // A seek from the scroll bar pauses playback first and relies on this listener to
            // restart playback and the UI. So a seek resumes playback only after this callback has
            // run at least once.
            LMediaPlayer.getInstance().getMediaPlayer().setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.start();
                    resumeUi();
                }
            });
            resumeUi();
            setControlsVisible(true);
            scheduleHide(4000);

            FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnPlayerStatusChange, new String[]{"start", name, title});
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    public void onLMediaPlayerPause(int position, int duration) {
        try {
            // Cancels the pending hide so the controls stay as they are while paused, and freezes
            // the seek bar and the icon.
            stopTimer();
            pauseUi();

            FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnPlayerStatusChange, new String[]{"pause", name, title});
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    public void onLMediaPlayerStop() {
        stopTimer();
        pauseUi();

        FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnPlayerStatusChange, new String[]{"stop", name, title});
    }

    @Override
    public void onLMediaPlayerComplete() {
        stopTimer();
        pauseUi();
        // The end of playback closes the screen before the complete status is posted.
        finish();

        FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnPlayerStatusChange, new String[]{"complete", name, title});
    }

    @Override
    public void onLMediaPlayerError(String error) {
        // Shows the error text as a toast, then closes the screen.
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        finish();

        FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnPlayerStatusChange, new String[]{"error", name, title});
    }

    @Override
    public void onLPlayerIconStatusChanged(View view, int status) {
        try {
            // Status 1 from the icon starts playback, and any other value pauses it.
            if(1 == status) {
                LMediaPlayer.getInstance().start();
            }else {
                LMediaPlayer.getInstance().pause();
            }
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    public void onLPlayerScrollBarChanged(View view, float value) {
        // value is a 0–100 percent. Stopping the progress tick keeps it from overwriting the
        // dragged position until the seek-complete listener restarts it.
        LMediaPlayer.getInstance().pause();//拖动进度条的时候，要停掉
        cancelProgressAnimation();
        seekToPercent(value);
    }

    @Override
    public void onClick(View v) {
        try {
            toggleControls();
        }catch(Exception ex) {

        }finally {

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if(msg != null) {
                int what = msg.what;
                if(what == 0) {
                    setControlsVisible(false);
                }
            }
        }catch(Exception ex) {

        }finally {

        }
        return false;
    }
}
