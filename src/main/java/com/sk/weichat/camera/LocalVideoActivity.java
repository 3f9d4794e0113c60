/*
 * Shows the logged-in user's saved video recordings as a swipeable list, each row with an inline
 * player and a delete action behind it. `loadData` reads the records from `VideoFileDao` on a
 * worker thread and posts them to the main thread. There they land in `mVideoFiles`, the one list
 * the adapter reads and every other handler changes. New recordings arrive as an EventBus
 * `MessageVideoFile` or as a result for request code 1; each is saved and put first. When started
 * with action 1, tapping a row returns that video to the caller as the activity result.
 */
package com.sk.weichat.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.roamer.slidelistview.SlideBaseAdapter;
import com.sk.weichat.IMAppHelper;
import com.sk.weichat.R;
import com.sk.weichat.bean.VideoFile;
import com.sk.weichat.db.InternationalizationHelper;
import com.sk.weichat.db.dao.VideoFileDao;
import com.sk.weichat.helper.AvatarHelper;
import com.sk.weichat.ui.LFormTitleView;
import com.sk.weichat.util.TimeUtils;
import com.sk.weichat.util.ToastUtil;
import com.sk.weichat.util.ViewHolder;
import com.sk.weichat.xmpp.MessageVideoFile;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JVCideoPlayerStandardSecond;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoActivity extends Activity {

    private Context mContext;
    private ListView mPullToRefreshListView;
    private LocalVideoAdapter mAdapter;
    /**
     * Backing list for the adapter, newest first. It is changed only on the main thread: by the
     * posted load, the MainThread subscriber, `onActivityResult` and `delete`.
     */
    private List<VideoFile> mVideoFiles;

    /**
     * Created in `onCreate` on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Stays 0 unless the "action" extra says otherwise. Only the value 1 makes row clicks return a
     * result.
     */
    private int mAction = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (getIntent() != null) {
            mAction = getIntent().getIntExtra("action", 0);

        }
        setContentView(R.layout.layout_pullrefresh_list_slide);
        // Registered here and unregistered in `onDestroy`, so events reach this screen only while
        // it exists.
        EventBus.getDefault().register(this);

        mHandler = new Handler();
        mVideoFiles = new ArrayList<>();
        // The adapter must exist before `initView`, which attaches it and starts loading.
        mAdapter = new LocalVideoAdapter(this);

        initActionBar();
        initView();
    }

    private void initActionBar() {
        LinearLayout mTitleLayout = findViewById(R.id.titleLayout);

        LFormTitleView mTitleView = new LFormTitleView(this);
        mTitleView.setTitle("录像");
        mTitleView.setTitleGravity(Gravity.CENTER);
        mTitleView.addButton("addVideo", "新增");
        mTitleLayout.addView(mTitleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button click ignores its tag and opens the camera with `startActivity`, not for a
        // result, so this launch never reaches `onActivityResult`.
        mTitleView.setListener(new LFormTitleView.ILFormTitleViewListener() {
            @Override
            public void onLFormTitleViewBackClick(View v) {
                finish();
            }

            @Override
            public void onLFormTitleViewButtonClick(View v, String tag) {
                Intent intent = new Intent(LocalVideoActivity.this, CameraDemoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        mPullToRefreshListView = findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In any mode other than 1 a row click does nothing here.
                if (mAction == 1) {//发送视频
                    VideoFile videoFile = mVideoFiles.get(position);
                    // An empty path and a missing file give the same toast, and the screen stays
                    // open.
                    if (TextUtils.isEmpty(videoFile.getFilePath())) {
                        ToastUtil.showToast(LocalVideoActivity.this, InternationalizationHelper.getString("JXAlert_NotHaveFile"));
                        return;
                    }
                    File file = new File(videoFile.getFilePath());
                    if (!file.exists()) {
                        ToastUtil.showToast(LocalVideoActivity.this, InternationalizationHelper.getString("JXAlert_NotHaveFile"));
                        return;
                    }
                    // The result carries the record id, its path and its stored length under
                    // "select_id", "file_path" and "time_len".
                    Intent data = new Intent();
                    data.putExtra("select_id", videoFile.get_id());
                    data.putExtra("file_path", videoFile.getFilePath());
                    data.putExtra("time_len", videoFile.getFileLength());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        mPullToRefreshListView.setAdapter(mAdapter);
        loadData();
    }

    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                final List<VideoFile> videos = VideoFileDao.getInstance().getVideoFiles(
                        IMAppHelper.getInstance().mLoginUser.getUserId());
                // Pads the load to at least 200 ms in total. If the query took 50 ms the update
                // waits 150 ms; if it took 350 ms the value is -150, clamped to 0.
                long value = 200 - (System.currentTimeMillis() - startTime);
                if (value < 0) {
                    value = 0;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the list contents outright. A null or empty query result leaves
                        // the list empty.
                        mVideoFiles.clear();
                        if (videos != null && videos.size() > 0) {
                            mVideoFiles.addAll(videos);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }, value);
            }
        }).start();
    }

    /**
     * `flag` stays true when the path is empty or the file is already gone, so the record is still
     * dropped from the list and the database. Only a failed `File.delete` on an existing file
     * keeps the entry and returns false.
     */
    private boolean delete(VideoFile mVideoFile) {
        String path = mVideoFile.getFilePath();
        boolean flag = true;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                flag = file.delete();
            }
        }
        if (flag) {
            mVideoFiles.remove(mVideoFile);
            VideoFileDao.getInstance().deleteVideoFile(mVideoFile);
            mAdapter.notifyDataSetChanged();
        }
        return flag;
    }

    /**
     * MainThread delivery means the list is changed on the same thread the adapter reads it from.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onVideoRecorded(MessageVideoFile messageVideoFile) {
        VideoFile mVideoFile = new VideoFile();
        mVideoFile.setCreateTime(TimeUtils.f_long_2_str(System.currentTimeMillis()));
        mVideoFile.setFileLength(messageVideoFile.timelen);
        mVideoFile.setFileSize(messageVideoFile.length);
        mVideoFile.setFilePath(messageVideoFile.path);
        mVideoFile.setOwnerId(IMAppHelper.getInstance().mLoginUser.getUserId());
        // The record is saved before it is shown and goes in at index 0, matching the newest-first
        // order.
        VideoFileDao.getInstance().addVideoFile(mVideoFile);
        mVideoFiles.add(0, mVideoFile);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with `RESULT_OK` and non-null data adds a record.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String mFilePath = data.getStringExtra("result_file_path");
                    long mFileLength = data.getLongExtra("result_time_len", 0);
                    // A missing or non-positive length falls back to 10 * 1000 = 10000.
                    if (mFileLength <= 0) {
                        mFileLength = 10 * 1000;
                    }
                    long mFileSize = data.getLongExtra("result_file_size", 0);
                    // A missing size falls back to 10 * 1024 = 10240, which `parserFileSize` shows
                    // as "10KB".
                    if (mFileSize <= 0) {
                        mFileSize = 10 * 1024;
                    }
                    VideoFile mVideoFile = new VideoFile();
                    mVideoFile.setCreateTime(TimeUtils.f_long_2_str(System.currentTimeMillis()));
                    mVideoFile.setFileLength(mFileLength);
                    mVideoFile.setFileSize(mFileSize);
                    mVideoFile.setFilePath(mFilePath);
                    mVideoFile.setOwnerId(IMAppHelper.getInstance().mLoginUser.getUserId());
                    VideoFileDao.getInstance().addVideoFile(mVideoFile);
                    mVideoFiles.add(0, mVideoFile);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the player handles the back press, the activity stays open; otherwise back always
            // finishes it.
            if (JCVideoPlayer.backPress()) {
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases all player instances before unregistering from EventBus.
        JCVideoPlayer.releaseAllVideos();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 转换文件大小
     */
    private static String parserFileSize(long fileLen) {
        // Bytes become KB, then M, then G, stepping up while the value reaches 1024. KB is
        // truncated to a whole number; M and G are truncated to two decimals. Example: 5000000
        // bytes is 4882.8 KB, then 4.768 M, then 476 after *100, giving "4.76M". Anything of 1024
        // G or more still ends in "G".
        float value = (float) fileLen / (float) 1024;
        if (value < 1024) {
            return (int) value + "KB";
        }
        value = value / (float) 1024;
        if (value < 1024) {
            int newvalue = (int) (value * 100);
            value = (float) newvalue / (float) 100;
            return value + "M";
        }
        value = value / (float) 1024;
        int newvalue = (int) (value * 100);
        value = (float) newvalue / (float) 100;
        return value + "G";
    }

    private String parserTimeLength(long time) {
        // Takes milliseconds and drops the sub-second part before splitting into hours, minutes
        // and seconds. Example: 3725000 gives 1, 2 and 5, printed as "01", "02" and "05", each
        // followed by its unit string. Zero parts are left out, so an input under 1000 yields an
        // empty string.
        int newTime = (int) (time / 1000);
        int hour = newTime / 3600;
        int minute = (newTime - (hour * 3600)) / 60;
        int second = newTime - (hour * 3600) - (minute * 60);
        StringBuilder mStringBuilder = new StringBuilder();
        if (hour != 0) {
            mStringBuilder.append(hour >= 10 ? hour : ("0" + hour));
            mStringBuilder.append(getString(R.string.hour));
        }
        if (minute != 0) {
            mStringBuilder.append(minute >= 10 ? minute : ("0" + minute));
            mStringBuilder.append(getString(R.string.minute));
        }
        if (second != 0) {
            mStringBuilder.append(second >= 10 ? second : ("0" + second));
            mStringBuilder.append(getString(R.string.second));
        }
        return mStringBuilder.toString();
    }

    /**
     * Slide adapter whose front view is the video row and whose right back view is the delete
     * item, with no left back view.
     */
    private class LocalVideoAdapter extends SlideBaseAdapter {

        public LocalVideoAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return mVideoFiles.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the `VideoFile`; row data is always read from
            // `mVideoFiles` by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; a new one comes from the base adapter's
            // `createConvertView`.
            if (convertView == null) {
                convertView = createConvertView(position);
            }

            TextView des_tv = ViewHolder.get(convertView, R.id.des_tv);
            TextView create_time_tv = ViewHolder.get(convertView, R.id.create_time_tv);
            TextView length_tv = ViewHolder.get(convertView, R.id.length_tv);
            TextView size_tv = ViewHolder.get(convertView, R.id.size_tv);
            JVCideoPlayerStandardSecond play_video = ViewHolder.get(convertView, R.id.play_video);
            TextView delete_tv = ViewHolder.get(convertView, R.id.delete_tv);
            TextView top_tv = ViewHolder.get(convertView, R.id.top_tv);
            // The `top_tv` view is always hidden in this list.
            top_tv.setVisibility(View.GONE);

            String path = mVideoFiles.get(position).getFilePath();
            // The thumbnail and the inline player both use the record's file path.
            AvatarHelper.getInstance().displayVideoThumb(path, play_video.thumbImageView);
            play_video.setUp(path, 0, "");
            String desc = mVideoFiles.get(position).getDesc();
            if (TextUtils.isEmpty(desc)) {
                des_tv.setVisibility(View.GONE);
            } else {
                des_tv.setVisibility(View.VISIBLE);
                des_tv.setText(desc);
            }

            create_time_tv.setText(mVideoFiles.get(position).getCreateTime());
            // Shows the stored length value as-is, followed by the seconds label, with no unit
            // conversion.
            length_tv.setText(String.valueOf(mVideoFiles.get(position).getFileLength()) + " " + LocalVideoActivity.this.getString(R.string.second));
            size_tv.setText(parserFileSize(mVideoFiles.get(position).getFileSize()));

            // The listener captures the position at bind time. `delete` calls
            // `notifyDataSetChanged`, which rebinds the rows so their captured positions match the
            // list again.
            delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean flag = delete(mVideoFiles.get(position));
                    // A false result means the file existed but could not be deleted, so the row
                    // is kept and a toast is shown.
                    if (!flag) {
                        ToastUtil.showToast(LocalVideoActivity.this, R.string.delete_failed);
                    }
                }
            });

            return convertView;
        }

        @Override
        public View getFrontViewId(int position) {
            // Inflates a fresh front layout for each call, with no parent attached.
            return View.inflate(mContext, R.layout.row_local_video, null);
        }

        @Override
        public View getLeftBackViewId(int position) {
            // Returning null here gives rows no left-side back view.
            return null;
        }

        @Override
        public View getRightBackViewId(int position) {
            // The right-side back view holds the delete action whose click is wired in `getView`.
            return View.inflate(mContext, R.layout.row_item_delete, null);
        }
    }
}
