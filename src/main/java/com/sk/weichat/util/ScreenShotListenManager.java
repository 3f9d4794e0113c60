/*
 * Detects screenshots by watching the external images collection. Every change notification
 * queries the newest image and reports its path to the listener when it looks like a screenshot.
 * The listener is read only when a change arrives, so setListener works before or after
 * startListen.
 */
package com.sk.weichat.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the media store for new images whose path names them a screenshot.
 */
public class ScreenShotListenManager {
  private final Context mContext;
  private OnScreenShotListener mListener;
  private ContentObserver mObserver;
  private String mLastPath;

  private ScreenShotListenManager(Context context) {
    mContext = context;
  }

  public static ScreenShotListenManager newInstance(Context context) {
    return new ScreenShotListenManager(context);
  }

  public void setListener(OnScreenShotListener listener) {
    mListener = listener;
  }

  public void startListen() {
    // The observer runs on the main looper, so onShot is delivered on the main thread.
    mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
      @Override
      public void onChange(boolean selfChange) {
        handleChange();
      }
    };
    mContext.getContentResolver().registerContentObserver(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
  }

  private void handleChange() {
    Cursor cursor = null;
    try {
      cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          new String[]{MediaStore.Images.ImageColumns.DATA}, null, null,
          MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
      if (cursor != null && cursor.moveToFirst()) {
        String path = cursor.getString(0);
        // Matching is on the lowercased path, so Screenshot and screenshot both pass. Repeats of
        // the last reported path are skipped, since one new image can cause several change
        // notifications.
        if (path != null && path.toLowerCase().contains("screenshot") && !path.equals(mLastPath)) {
          mLastPath = path;
          if (mListener != null) {
            mListener.onShot(path);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public interface OnScreenShotListener {
    void onShot(String imagePath);
  }
}
