/*
 * Holds process-wide chat app state in one lazily created instance. initIMApplication copies
 * server endpoints into static fields and keeps the application context. It then sets up the map
 * SDK, StrictMode logging, the network observer, the database copy, storage directories, a bitmap
 * memory cache, foreground and background tracking, and screenshot listening. Other methods read
 * this state afterwards, so initIMApplication must run before the context, directory fields, cache
 * or lifecycle counter are used. Before that, context is still null. destory releases the network
 * observer.
 */
package com.sk.weichat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.util.LruCache;

import com.baidu.mapapi.SDKInitializer;
import com.sk.weichat.bean.ConfigBean;
import com.sk.weichat.bean.User;
import com.sk.weichat.db.SQLiteHelper;
import com.sk.weichat.util.Constants;
import com.sk.weichat.util.PreferenceUtils;
import com.sk.weichat.util.ScreenShotListenManager;
import com.sk.weichat.util.TimeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IMAppHelper {

  public static String XMPPHostDefault = "";
  public static String XMPPDomainDefault = "";
  public static String apiUrlDefault = "";
  public static String CONFIG_URL = "";
  public static String uploadUrlDefault = "";
  public static String downloadAvatarUrlDefault = "";
  public static String XMPPNoticePendingIntentAction = "";
  /**
   * Created on the first getInstance call and then reused for the life of the process.
   */
  private static IMAppHelper INSTANCE;
  public String mAccessToken;
  public long mExpiresIn;
  public int mUserStatus;
  public boolean mUserStatusChecked = false;
  // 启动标记
  public static boolean IS_LAUNCHING;
  // 是否支持多点登录
  public static boolean IS_SUPPORT_MULTI_LOGIN;
  // 是否支持群发
  public static boolean IS_SEND_MSG_EVERYONE;

  /**
   * Replaced by a new empty map on each initIMApplication call, so any earlier entries are
   * dropped.
   */
  public static Map<String, Long> mRommTime;
  // 视频电话进行中是否要熄屏
  public static boolean SCREEN_OFF_IN_VIDEO;

  /**
   * When true, going to the background does not store an offline time; SCREEN_OFF_IN_VIDEO has the
   * same effect.
   */
  public static boolean GalleyNotBackGround;
  /**
   * Holds the application context, not an activity. getAppBackground casts it to Application, so
   * it must be set by initIMApplication first.
   */
  private static Context context;
  public String mAppDir;
  public String mPicturesDir;
  public String mVoicesDir;
  public String mVideosDir;
  public String mFilesDir;
  /**
   * Filled by initAppDirsecond from the same external directories as the fields above. These stay
   * null if external files storage is unavailable.
   */
  public String mAppDir01;
  public String mPicturesDir01;
  public String mVoicesDir01;
  public String mVideosDir01;
  public String mFilesDir01;
  public String roomName;

  /**
   * Number of activities that are started but not yet stopped; zero means no activity is visible.
   */
  public int count = 0;

  public User mLoginUser = new User();
  /**
   * 百度定位助手类
   */
  private BdLocationHelper mBdLocationHelper;
  /**
   * 内存缓存
   */
  private LruCache<String, Bitmap> mMemoryCache;
  /**
   * 网络状态观察者
   */
  private NetWorkObservable mNetWorkObservable;
  /**
   * APP配置类
   */
  private AppConfig mConfig;

  /**
   * The lock is taken on every call, so two threads racing on the first call still get a single
   * instance.
   */
  public static IMAppHelper getInstance() {
    synchronized (IMAppHelper.class) {
      if (INSTANCE == null) {
        INSTANCE = new IMAppHelper();
      }
    }
    return INSTANCE;
  }

  public void initIMApplication(Context mcontext, String configUrl,
      String apiUrl, String uploadUrl, String downloadAvatarUrl,
      String xmppHost, String xmppDomain, String xmppNoticePendingIntentAction) {
    CONFIG_URL = configUrl;
    apiUrlDefault = apiUrl;
    uploadUrlDefault = uploadUrl;
    downloadAvatarUrlDefault = downloadAvatarUrl;
    XMPPHostDefault = xmppHost;
    XMPPDomainDefault = xmppDomain;
    XMPPNoticePendingIntentAction = xmppNoticePendingIntentAction;

    // Storing the application context keeps no activity alive and makes the Application cast in
    // getAppBackground valid.
    context = mcontext.getApplicationContext();

    mRommTime = new HashMap<>();

    SDKInitializer.initialize(mcontext);
    Log.d("roamer", "MyApplication onCreate");
    IS_LAUNCHING = true;
    // An unset key reads as "youjob", which turns multi-login off. Only a stored value other than
    // "youjob" turns it on.
    String RESOURCE_TYPE = PreferenceUtils.getString(mcontext, "RESOURCE_TYPE", "youjob");
    if (RESOURCE_TYPE.equals("youjob")) {

      IS_SUPPORT_MULTI_LOGIN = false;
    } else {
      IS_SUPPORT_MULTI_LOGIN = true;
    }

    // 检测线程和虚拟机的问题
    StrictMode.setThreadPolicy(
        new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
    // penaltyLog only writes violations to the log; it does not throw or crash the app.
    StrictMode
        .setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());

    mNetWorkObservable = new NetWorkObservable(mcontext);

    // 拷贝数据库文件
    SQLiteHelper.copyDatabaseFile(mcontext);

    // 百度地图
    getBdLocationHelper();

    // Must follow the context assignment above, because both directory methods call
    // getExternalFilesDir on it.
    initAppDir();
    initAppDirsecond();
    initLruCache();
    getAppBackground();

    ListeningScreenshots();
    // 记录启动次数
    PreferenceUtils.putInt(mcontext, "app_launch_count",
        PreferenceUtils.getInt(mcontext, "app_launch_count", 0) + 1);
  }

  /**
   * 判断app在前台还是后台
   */
  private void getAppBackground() {
    ((Application) context)
        .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

          }

          @Override
          public void onActivityStarted(Activity activity) {
            // A 0 to 1 change means the app has just come to the foreground.
            if (count == 0) {
              Log.e("zq", "1.切换到前台,重新登录XMPP");
            }
            count++;
          }

          @Override
          public void onActivityResumed(Activity activity) {

          }

          @Override
          public void onActivityPaused(Activity activity) {

          }

          @Override
          public void onActivityStopped(Activity activity) {
            // Example: A starts (1), B starts (2), A stops (1) and nothing is saved; B stops (0)
            // and the offline time is saved.
            count--;
            if (count == 0) {
              if (!GalleyNotBackGround && !SCREEN_OFF_IN_VIDEO) {
                long backTime = TimeUtils.sk_time_current_time();
                // Stores the time the app went to the background under Constants.OFFLINE_TIME,
                // replacing any earlier value.
                PreferenceUtils.putLong(context, Constants.OFFLINE_TIME,backTime);
                  Log.e("zq", "1.切换到后台,调用User_OutTime接口");
                  Log.e("===>切换到后台", backTime + "");
              }
            }
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

          }

          @Override
          public void onActivityDestroyed(Activity activity) {

          }
        });
  }

  //注册截屏接听者
  private void ListeningScreenshots() {
    // Each screenshot overwrites the "screen_shots" preference, so only the most recent path is
    // kept.
    ScreenShotListenManager manager = ScreenShotListenManager.newInstance(context);
    manager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
      @Override
      public void onShot(String imagePath) {
        //利用shareprefence保存截屏地址
        PreferenceUtils.putString(context, "screen_shots", imagePath);
      }
    });
    // 开始监听
    manager.startListen();
  }

  public Context getContext() {
    return context;
  }

  /**
   * Created on first use; initIMApplication calls this once so the helper exists from startup.
   */
  public BdLocationHelper getBdLocationHelper() {
    if (mBdLocationHelper == null) {
      mBdLocationHelper = new BdLocationHelper(context);
    }
    return mBdLocationHelper;
  }

  /**
   * 当前网络是否可用
   */
  public boolean isNetworkActive() {
    // Returns true while the observer is absent, so callers treat the network as up before
    // initialization.
    if (mNetWorkObservable != null) {
      return mNetWorkObservable.isNetworkActive();
    }
    return true;
  }

  /**
   * 注册网络状态观察者
   */
  public void registerNetWorkObserver(NetWorkObservable.NetWorkObserver obsrever) {
    if (mNetWorkObservable != null) {
      mNetWorkObservable.registerObserver(obsrever);
    }
  }

  /**
   * 取消注册注册网络状态观察者
   */
  public void unregisterNetWorkObserver(NetWorkObservable.NetWorkObserver observer) {
    if (mNetWorkObservable != null) {
      mNetWorkObservable.unregisterObserver(observer);
    }
  }

  private void initAppDirsecond() {
    // Returns early, leaving every *01 field null, when external files storage is unavailable.
    File file01 = context.getExternalFilesDir(null);
    if (file01 == null) {
      return;
    }

    if (!file01.exists()) {
      file01.mkdirs();
    }
    mAppDir01 = file01.getAbsolutePath();

    File PicturesDir01 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    if (!PicturesDir01.exists()) {
      PicturesDir01.mkdirs();
    }
    mPicturesDir01 = PicturesDir01.getAbsolutePath();

    File VoicesDir01 = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    if (!VoicesDir01.exists()) {
      VoicesDir01.mkdirs();
    }
    mVoicesDir01 = VoicesDir01.getAbsolutePath();

    File VideosDir01 = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    if (!VideosDir01.exists()) {
      VideosDir01.mkdirs();
    }
    mVideosDir01 = VideosDir01.getAbsolutePath();

    File FilesDir01 = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (!FilesDir01.exists()) {
      FilesDir01.mkdirs();
    }
    mFilesDir01 = FilesDir01.getAbsolutePath();
  }

  private void initAppDir() {
    // Each directory is checked for null on its own. A null result leaves only its own field null,
    // and the later directories are still tried.
    File file = context.getExternalFilesDir(null);
    if (file != null) {
      if (!file.exists()) {
        file.mkdirs();
      }
    }
    if (file != null) {
      mAppDir = file.getAbsolutePath();
    }

    File PicturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    if (PicturesDir != null) {
      if (!PicturesDir.exists()) {
        PicturesDir.mkdirs();
      }
    }
    if (PicturesDir != null) {
      mPicturesDir = PicturesDir.getAbsolutePath();
    }

    File VoicesDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    if (VoicesDir != null) {
      if (!VoicesDir.exists()) {
        VoicesDir.mkdirs();
      }
    }
    if (VoicesDir != null) {
      mVoicesDir = VoicesDir.getAbsolutePath();
    }

    File VideosDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    if (VideosDir != null) {
      if (!VideosDir.exists()) {
        VideosDir.mkdirs();
      }
    }
    if (VideosDir != null) {
      mVideosDir = VideosDir.getAbsolutePath();
    }

    File FilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (FilesDir != null) {
      if (!FilesDir.exists()) {
        FilesDir.mkdirs();
      }
    }
    if (FilesDir != null) {
      mFilesDir = FilesDir.getAbsolutePath();
    }
  }

  /**
   * 设置配置类
   */
  public void setConfig(AppConfig config) {
    // Replaces any earlier config, including the fallback built by getConfig.
    mConfig = config;
  }

  /**
   * 获取配置类
   */
  public AppConfig getConfig() {
    // If setConfig was never called, builds a config from an empty ConfigBean and keeps it for
    // later calls.
    if (mConfig == null) {
      mConfig = AppConfig.initConfig(context, new ConfigBean());
    }
    return mConfig;
  }

  /**
   * Releases the observer created in initIMApplication; isNetworkActive keeps asking it afterwards
   * because the field is not cleared.
   */
  public void destory() {
    Log.d("roamer", "MyApplication destory");
    if (mNetWorkObservable != null) {
      mNetWorkObservable.release();
    }

    releaseFastVolley();
  }

  private void releaseFastVolley() {
  }

  /**
   * 内存缓存
   */
  public void initLruCache() {
    //初始化缓存
    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    //使用内存的1/8作为缓存
    int cacheSize = maxMemory / 8;
    // Limits are in kilobytes. Example: a 256 MB heap gives 262144 KB, so the cache holds up to
    // 32768 KB of bitmaps.
    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Measures in kilobytes so the units match cacheSize. A 100x100 ARGB_8888 bitmap uses
        // 40000 bytes and counts as 39.
        return bitmap.getByteCount() / 1024;
      }
    };
  }

  public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    // Only adds when the key is absent, so an existing bitmap for the key is never replaced.
    if (getBitmapFromMemCache(key) == null) {
      if (mMemoryCache != null)
        mMemoryCache.put(key, bitmap);
    }
  }

  public Bitmap getBitmapFromMemCache(String key) {
    // LruCache.get also marks the entry as most recently used, which delays its eviction.
    return mMemoryCache.get(key);
  }

  public int getCurrentSkin() {
    // Returns skin 0 when no skin has been stored.
    return PreferenceUtils.getInt(context, "Current_Skin", 0);
  }

}
