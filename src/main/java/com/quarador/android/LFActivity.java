/*
 * Hosts the framework's main window and drives startup, lifecycle and global events. onCreate
 * returns early to a restart when no login exists; otherwise it initializes the singleton helpers,
 * registers one GlobalMsgListener for eight event codes, builds the view tree and calls
 * LInitHelper.load, which starts a callback chain: onInitFinish loads resources, onResFinish
 * starts base loading, and onLoadInitFinish starts push, the loader receiver, agreement sync and
 * log uploads. Background threads and timers never touch views; they post numbered messages to
 * handler, and handleMessage runs them on the UI thread. Window size, forms and orientation are
 * kept in FrameworkManager, which this class updates on layout and configuration changes.
 */
package com.quarador.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.widget.LKeyboardView;
import com.quarador.android.widget.LNetTipsView;
import com.quarador.android.widget.LTaskForm;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses tune behaviour through the protected setters. Fields such as netEnabled are read only
 * inside onCreate, so those setters take effect only if called before super.onCreate reaches them.
 */
public class LFActivity extends Activity implements Handler.Callback,
		ViewTreeObserver.OnGlobalLayoutListener, IInitListener, ILPingListener, ILoadListener, ILoginListener,
		INetWorkListener, LResHelper.IResListener {
	/**
	 * Banner above the body for network and server problems; see showNetTip for how its visibility
	 * is held.
	 */
	private LNetTipsView netTipsView = null;
	/**
	 * Spacer sized to the status bar height, made visible only below API 21 when a status bar
	 * color is requested.
	 */
	private LinearLayout statusBarView = null;
	/**
	 * Its measured height feeds onGlobalLayout, which pushes window height changes into
	 * FrameworkManager.
	 */
	private RelativeLayout mainLayout = null;
	private LinearLayout bodyWrapper = null;
	/**
	 * The body's bounds are cached by offsetBodyView, so it must keep its first laid-out position
	 * as the base for moves.
	 */
	private LinearLayout bodyView = null;
	private Timer timeoutTimer = null;
	private final GlobalMsgListener msgListener = new GlobalMsgListener();
	/**
	 * Built with this as callback, so runnables on other threads post message codes here and
	 * handleMessage runs them on this thread.
	 */
	private final Handler handler = new Handler(this);
	/**
	 * One progress form reused for every load, shown by onLoadStart and closed by onLoadFinish.
	 */
	private final LTaskForm taskForm = new LTaskForm(this);
	private final LoadReceiver loadReceiver = new LoadReceiver();

	/**
	 * 0 restarts the app on session timeout, 1 logs in again, any other value does nothing.
	 */
	private int sessionTimeoutAction = 1;
	/**
	 * Original body bounds; bodyRight of 0 means they have not been captured yet.
	 */
	private int bodyLeft = 0;
	private int bodyTop = 0;
	private int bodyRight = 0;
	private int bodyBottom = 0;
	/**
	 * Double-back flag: set by the first back press and cleared by message -1 two seconds later.
	 */
	protected boolean isExit = false;
	private boolean exitOnLowMemory = true;
	/**
	 * Set only by a confirmed back-key exit; clearCache runs only when it is true.
	 */
	private boolean normalExit = false;
	private boolean exitAppOnBack = true;
	private boolean cleanCookiesOnExit = true;

	private boolean logEnabled = true;
	private boolean netEnabled = true;
	/**
	 * While true, showNetTip refuses to hide the banner, so recovering network signal cannot clear
	 * a server-unreachable tip; only a successful ping resets it.
	 */
	private boolean pingFailed = false;

	/**
	 * Builds a FrameLayout root holding a vertical column (status bar spacer, network banner,
	 * mainLayout with bodyWrapper and bodyView) and a keyboard view on top. Any exception leaves
	 * the content view unset.
	 */
	private void initLayout() {
		try {
			FrameLayout totalwidget = new FrameLayout(this);
			LinearLayout outerLayout = new LinearLayout(this);
			outerLayout.setOrientation(LinearLayout.VERTICAL);

			outerLayout.setFilterTouchesWhenObscured(false);
			totalwidget.addView(outerLayout);
			statusBarView = new LinearLayout(this);
			if (null != statusBarView) {
				statusBarView.setBackgroundColor(Color.TRANSPARENT);
				statusBarView.setVisibility(View.GONE);
				// Uses the height stored by onCreate from getBarHeight, so that call must come
				// before initLayout.
				outerLayout.addView(statusBarView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						FrameworkManager.getInstance().getStatusBarHeight()));
			}

			netTipsView = new LNetTipsView(this);
			if (null != netTipsView) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				netTipsView.setLayoutParams(params);
				netTipsView.setVisibility(View.GONE);
				outerLayout.addView(netTipsView);
			}

			mainLayout = new RelativeLayout(this);
			if (null != mainLayout) {
				bodyWrapper = new LinearLayout(this);
				if (null != bodyWrapper) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					bodyWrapper.setLayoutParams(params);
					// The grey shows as side bands when onConfigurationChanged pads bodyWrapper in
					// landscape.
					bodyWrapper.setBackgroundColor(Color.rgb(205, 205, 205));
					mainLayout.addView(bodyWrapper);
					bodyView = new LinearLayout(this);
					if (null != bodyView) {
						LinearLayout.LayoutParams bodyViewLP = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						bodyView.setLayoutParams(bodyViewLP);
						bodyView.setOrientation(LinearLayout.HORIZONTAL);
						bodyView.setBackgroundColor(Color.WHITE);
						bodyWrapper.addView(bodyView);

						// Lets onGlobalLayout track height changes such as the soft keyboard;
						// onDestroy removes this listener.
						bodyView.getViewTreeObserver().addOnGlobalLayoutListener(this);
					}
				}

				outerLayout.addView(mainLayout, LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);

			}

			// Added to the FrameLayout after the column, so it draws over the whole content.
			LKeyboardView keyboardView = new LKeyboardView(this);
			LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			totalwidget.addView(keyboardView, klp);
			LKeyboardHelper.getInstance().setView(keyboardView);

			setContentView(totalwidget);
			FrameworkManager.getInstance().setMainLayout(mainLayout);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Applies only when the first argument is an Integer. It calls super directly, so unlike the
	 * overridden setRequestedOrientation the value is not recorded in FrameworkManager.
	 */
	private void applyOrientation(Object... params) {
		try {
			if (null != params && params.length > 0 && null != params[0] && params[0] instanceof Integer) {
				int orientation = Integer.valueOf(params[0].toString());
				super.setRequestedOrientation(orientation);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Moves bodyView by an absolute offset from its first captured bounds, not cumulatively. For
	 * bounds (0,0,720,1200) and params (0,-300), the layout is (0,-300,720,900); a later call with
	 * (0,0) restores it. Missing or non-Integer offsets count as 0.
	 */
	private void offsetBodyView(Object... params) {
		try {
			if (null != bodyView && null != params) {
				// If the view has not been laid out yet, right is still 0 and capture repeats on
				// the next call.
				if (bodyRight == 0) {
					bodyLeft = bodyView.getLeft();
					bodyTop = bodyView.getTop();
					bodyRight = bodyView.getRight();
					bodyBottom = bodyView.getBottom();
				}
				int offsetleft = 0;
				int offsettop = 0;
				if (null != params && 1 < params.length && params[0] instanceof Integer && params[1] instanceof Integer) {
					offsetleft = Integer.valueOf(params[0].toString());
					offsettop = Integer.valueOf(params[1].toString());
				}
				int l = bodyLeft + offsetleft;
				int t = bodyTop + offsettop;
				int r = bodyRight + offsetleft;
				int b = bodyBottom + offsettop;
				bodyView.layout(l, t, r, b);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Clears FLAG_SECURE first so each call reflects the current setting; when screen sharing is
	 * disabled the flag blocks screenshots and screen recording of this window.
	 */
	private void updateSecureFlag() {
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			boolean enable = LConfigHelper.getInstance().getShareScreenEnable();
			if (!enable) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Removes cache marks older than one month before the current time; any error leaves the cache
	 * as it is.
	 */
	private void cleanExpiredCache() {
		try {
			Calendar calendar = Calendar.getInstance();
			if (null != calendar) {
				calendar.setTime(new Date());
				calendar.add(Calendar.MONTH, -1);
				FrameworkManager.getInstance().cleanMarkCacheBefore(this, calendar.getTime());
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Replaces any running timer. The first check runs after 60 seconds and then every
	 * getLoginTimeOut milliseconds; a non-positive period makes schedule throw, the exception is
	 * swallowed and no check runs.
	 */
	private void startTimeoutTimer() {
		try {
			if (null != timeoutTimer) {
				timeoutTimer.cancel();
			}
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (null != handler) {
						// Runs on the timer thread, so it posts code 3 and handleMessage calls
						// ensureLoggedIn on the handler's thread.
						handler.sendEmptyMessage(3);
					}
				}
			};
			timeoutTimer = new Timer();
			if (null != timeoutTimer) {
				long delay = 1000 * 60;
				long timeout = FrameworkManager.getInstance().getLoginTimeOut();
				timeoutTimer.schedule(task, delay, timeout);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * The field is cleared in finally, so a new timer can be started even if cancel failed.
	 */
	private void stopTimeoutTimer() {
		try {
			if (null != timeoutTimer) {
				timeoutTimer.cancel();
			}
		} catch (Exception e) {
		} finally {
			timeoutTimer = null;
		}
	}

	private void showServerUpdateForm() {
		try {
			LServerUpdateForm form = new LServerUpdateForm(this);
			FrameworkManager.getInstance().showForm(this, form, 0);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Called from onResume and from timer message 3; it calls login only when no login is
	 * recorded.
	 */
	private void ensureLoggedIn() {
		try {
			if (!LLoginHelper.getInstance().islogin()) {
				LLoginHelper.getInstance().login();
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Runs after syncAgreement's background query; if the server reported the agreement as read,
	 * setAgree has already run and no form appears.
	 */
	private void showTermsForm() {
		if (!LTermsHelper.getInstance().getAgree(this)) {
			final LTermsForm form = new LTermsForm(this);
			FrameworkManager.getInstance().showForm(this, form, 0);
		}
	}

	/**
	 * Not yet agreed: queries the server on a worker thread and always posts message 2 afterwards,
	 * even on failure, so the terms form can still appear. Agreed but not uploaded: saves the
	 * agreement on the server and marks it uploaded only when the call returns true, so a failure
	 * is retried on a later call.
	 */
	private void syncAgreement() {
		if (!LTermsHelper.getInstance().getAgree(this)) {
			FrameworkManager.getInstance().doTask(new Runnable() {
				@Override
				public void run() {
					try {
						EntityBean bean = FrameworkManager.getInstance().getClient().call("studiov6_app_searchAgreeMent",
								EntityBean.class,
								new String[] { FrameworkManager.getInstance().getLoginSystemName(),
										FrameworkManager.getInstance().getLoginSystemArea(),
										FrameworkManager.getInstance().getDeviceId_2() });
						String url = null;
						if (null != bean) {
							if (1 == bean.getInt("hasread")) {
								// 已同意
								LTermsHelper.getInstance().setAgree(LFActivity.this);
							} else {
								// An HTML address is stored for the terms form and wins over a
								// plain url; only the plain url leads to a file download.
								if (!TextUtils.isEmpty(bean.getString("htmlurl"))) {
									String htmlUrl = bean.getString("htmlurl");
									LTermsHelper.getInstance().setAgreeUrl(LFActivity.this,
											FrameworkManager.getInstance().getClient().getServerUrl() + htmlUrl);
								} else if (!TextUtils.isEmpty(bean.getString("url"))) {
									url = FrameworkManager.getInstance().getClient().getServerUrl() + bean.getString("url");
								}
							}
						}

						if (!TextUtils.isEmpty(url)) {
							// The target directory is created before the download writes
							// terms.html into it.
							File f = new File(
									Environment.getExternalStorageDirectory().getPath() + File.separator
											+ FrameworkManager.getInstance().getAppdir() + File.separator + "system"
											+ File.separator + "terms");
							if (!f.exists() || !f.isDirectory()) {
								f.mkdirs();
							}
							String dir = Environment.getExternalStorageDirectory().getPath() + File.separator
									+ FrameworkManager.getInstance().getAppdir() + File.separator + "system"
									+ File.separator + "terms";
							File file = new File(dir, "terms.html");
							FrameworkManager.getInstance().getClient().download(url, file, null, null, null);
						}
					} catch (Exception e) {
					} finally {
						if (null != handler) {
							handler.sendEmptyMessage(2);
						}
					}
				}
			});
		} else {
			if (!LTermsHelper.getInstance().getUpload(this)) {
				FrameworkManager.getInstance().doTask(new Runnable() {
					@Override
					public void run() {
						try {
							Boolean ret = FrameworkManager.getInstance().getClient().call("studiov6_app_saveAgreeMent",
									Boolean.class,
									new String[] { FrameworkManager.getInstance().getDeviceId_2() });
							if (null != ret && ret) {
								LTermsHelper.getInstance().setUpload(getApplicationContext());
							}
						} catch (Exception e) {
						} finally {
						}
					}
				});
			}
		}
	}

	/**
	 * The module name falls back from the argument to the configured zxing resource name and then
	 * to a fixed default. The capture class comes from that module; with request code 1 its result
	 * returns through onActivityResult, which re-broadcasts it as OnActivityResult.
	 */
	private void startScan(String moduleName, String character_set) {
		try {
			String zxingModuleName = moduleName;
			if (TextUtils.isEmpty(zxingModuleName)) {
				zxingModuleName = FrameworkManager.getInstance().getZxingResourceName();
			}
			if (TextUtils.isEmpty(zxingModuleName)) {
				zxingModuleName = "Quarador.zxing";
			}

			String clsname = "com.quarador.android.zxing.CaptureActivity";
			Class<?> cls = FrameworkManager.getInstance().getModuleClass(this, zxingModuleName, null, clsname);
			if (null != cls) {
				Intent intent = new Intent(this, cls);
				intent.setAction("com.google.zxing.client.android.SCAN");
				// Only a non-blank character set is passed, after trimming.
				if (null != character_set && !"".equals(character_set.trim())) {
					intent.putExtra("CHARACTER_SET", character_set.trim());
				}
				startActivityForResult(intent, 1);
			} else {
				// Shown when the capture class cannot be loaded from the module.
				Toast.makeText(this, "扫码失败", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Registered for eight event codes and dispatches on eventtype. It returns true for handled
	 * codes and null otherwise, including after an exception, which unlike most failures here is
	 * logged with its stack trace.
	 */
	private class GlobalMsgListener implements ILSMsgListener {
		@Override
		public <T> Object onLSMsg(final int eventtype, T... msg) {
			try {
				if (GlobalEventCode.ZxingRequest == eventtype) {
					// 扫码
					String moduleName = (null != msg && msg.length > 0 && null != msg[0]) ? msg[0].toString() : null;
					String character_set = (null != msg && 1 < msg.length && null != msg[1]) ? msg[1].toString() : null;
					startScan(moduleName, character_set);
					return true;
				} else if (GlobalEventCode.OnStatusBarChange == eventtype) {
					applyStatusBarSettings(msg);
					return true;
				} else if (GlobalEventCode.Load == eventtype) {
					loadModule(msg);
					return true;
				} else if (GlobalEventCode.MoveWindow == eventtype) {
					offsetBodyView(msg);
					return true;
				} else if (GlobalEventCode.TelCall == eventtype) {
					if (msg.length > 0) {
						LDeviceHelper.getInstance().callTel(msg[0].toString());
					}
					return true;
				} else if (GlobalEventCode.SmsCall == eventtype) {
					// First element is the phone number, the optional second is the message body.
					if (msg.length > 0) {
						String tel = msg[0].toString();
						String body = null;
						if (1 < msg.length) {
							body = msg[1].toString();
						}
						LDeviceHelper.getInstance().callSms(tel, body, true);
					}
					return true;
				} else if (GlobalEventCode.Orientation == eventtype) {
					applyOrientation(msg);
					return true;
				} else if (GlobalEventCode.AsrCall == eventtype) {
					startAsrTask(msg);
					return true;
				}
			} catch (Exception e) {
				LogHelper.getInstance().e(getClass(), "Global Event type=" + eventtype + "  msg=" + Log.getStackTraceString(e));
			}
			return null;
		}
	}

	protected void setStatusBarVisibility(int visible) {
	}

	/**
	 * Needs at least two elements: an Integer color first and a StatusBarColor second. Each is
	 * applied on its own, so a null or wrong-typed element skips only that part.
	 */
	private void applyStatusBarSettings(Object[] msg) {
		try {
			if (null != msg && 1 < msg.length) {
				if (null != msg[0]) {
					if (msg[0] instanceof Integer) {
						setStatusBarBackgroundColor((Integer) msg[0]);
					}
				}
				if (null != msg[1]) {
					if (msg[1] instanceof StatusBarColor) {
						setStatusBarTextColor((StatusBarColor) msg[1]);
					}
				}
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Called from onLoadInitFinish. The permission string means only senders holding that
	 * permission can deliver broadcasts to this receiver.
	 */
	private void registerLoaderReceiver() {
		try {
			if (null != loadReceiver) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.quarador.android.Loader");
				registerReceiver(loadReceiver, filter, "com.quarador.android.LOADER_RECEIVER", null);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * If the receiver was never registered, unregisterReceiver throws and the exception is
	 * swallowed.
	 */
	private void unregisterLoaderReceiver() {
		try {
			if (null != loadReceiver) {
				unregisterReceiver(loadReceiver);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Looks the class up by name at run time; if it is absent or does not implement IWebService,
	 * nothing is registered under "sys".
	 */
	private void registerWebService() {
		try {
			Class<?> cls = Class.forName("com.quarador.android.widget.LWebService");
			if (null != cls) {
				Constructor<?> cons = cls.getConstructor(Context.class);
				if (null != cons) {
					Object obj = cons.newInstance(this);
					if (null != obj && obj instanceof IWebService) {
						FrameworkManager.getInstance().regWebService("sys", (IWebService) obj);
					}
				}
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Showing with an empty message keeps the banner's previous text. Hiding is skipped while
	 * pingFailed is set.
	 */
	private void showNetTip(boolean show, String msg) {
		try {
			if (null != netTipsView) {
				if (!show) {
					if (!pingFailed && netTipsView.getVisibility() != View.GONE) {
						netTipsView.setVisibility(View.GONE);
					}
				} else {
					if (!TextUtils.isEmpty(msg)) {
						netTipsView.setText(msg);
					}
					if (netTipsView.getVisibility() != View.VISIBLE) {
						netTipsView.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
		} finally {
		}
	}

	private void createModuleDir() {
		try {
			ClassInject inject = new ClassInject();
			String dir = Environment.getExternalStorageDirectory().getPath() + File.separator
					+ FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator + "modules";
			inject.createNewNativeDir(this, dir);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Arguments are the resource name, an optional class name and an optional EntityBean extra. An
	 * element of the wrong type makes the cast throw and nothing loads.
	 */
	private void loadModule(Object... params) {
		try {
			if (null != params && params.length > 0) {
				String resname = params[0].toString();
				String clsname = (1 < params.length) ? params[1].toString() : null;
				EntityBean extra = (2 < params.length) ? (EntityBean) params[2] : null;
				LLoadHelper.getInstance().load(resname, clsname, extra);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * The task is replaced only when an IAsrTask is given; load runs in both cases.
	 */
	private void startAsrTask(Object... params) {
		try {
			if (null != params && params.length > 0 && params[0] instanceof IAsrTask) {
				LAsrHelper.getInstance().setTask((IAsrTask) params[0]);
			}
			LAsrHelper.getInstance().load();
		} catch (Exception e) {
		} finally {
		}
	}

	protected void setExitOnLowMemory(boolean exit) {
		exitOnLowMemory = exit;
	}

	protected void deleteDir(File directory) {
		FrameworkManager.getInstance().deleteDir(directory);
	}

	protected void setFormIndentEnable(boolean enable) {
		FrameworkManager.getInstance().setFormIndentEnable(enable);
	}

	protected void setCleanCookiesOnExit(boolean enable) {
		cleanCookiesOnExit = enable;
	}

	protected void setBackKeyFinish(boolean finishapp) {
		exitAppOnBack = finishapp;
	}

	/**
	 * Kept locally as well because clearCache reads the field.
	 */
	protected void setNormalExit(boolean normalExit) {
		this.normalExit = normalExit;
		FrameworkManager.getInstance().setNormalExit(normalExit);
	}

	/**
	 * Reads the platform's internal status_bar_height dimension id by reflection and converts it
	 * to pixels. If any step fails it returns 38 raw pixels, not scaled by density.
	 */
	protected int getBarHeight() {
		final int defaultHeight = 38;
		try {
			Class<?> cls = Class.forName("com.android.internal.R$dimen");
			if (null != cls) {
				Object obj = cls.newInstance();
				if (null != obj) {
					Field f = cls.getField("status_bar_height");
					if (null != f) {
						Object val = f.get(obj);
						if (null != val) {
							Resources res = getResources();
							if (null != res) {
								return res.getDimensionPixelSize(Integer.parseInt(val.toString()));
							}
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
		}
		return defaultHeight;
	}

	/**
	 * Works only from API 21. setSystemUiVisibility replaces all UI flags; the light-status-bar
	 * flag makes dark icons and is honored from API 23. Other color values change nothing.
	 */
	protected void setStatusBarTextColor(StatusBarColor color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				if (color == StatusBarColor.BLACK) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				} else if (color == StatusBarColor.WHITE) {
					getWindow().getDecorView().setSystemUiVisibility(0);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * From API 21 the window paints the system status bar itself and the spacer is hidden. Below
	 * that the status bar is made translucent and the colored spacer shows through under it.
	 */
	protected void setStatusBarBackgroundColor(int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (statusBarView != null) {
					statusBarView.setVisibility(View.GONE);
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(color);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				if (null != statusBarView) {
					statusBarView.setVisibility(View.VISIBLE);
					statusBarView.setBackgroundColor(color);
				}
			}
		} catch (Exception e) {
		}
	}

	protected void setLogEnable(boolean enable) {
		logEnabled = enable;
	}

	protected void setNetEnable(boolean enable) {
		netEnabled = enable;
	}

	protected void setPingEnable(boolean enable) {
		LInitHelper.getInstance().setPingEnable(enable);
	}

	/**
	 * Null before initLayout has run and after onDestroy.
	 */
	protected LinearLayout getBodyView() {
		return bodyView;
	}

	protected void setWaterMarkText(String text) {
		FrameworkManager.getInstance().setWaterMarkText(text);
	}

	protected void setWaterMarkEnable(boolean enable) {
		LConfigHelper.getInstance().setWaterMarkEnable(enable);
	}

	protected float getDensity() {
		return FrameworkManager.getInstance().getDensity();
	}

	protected int getWidthPixels() {
		return FrameworkManager.getInstance().getWinwidth();
	}

	protected int getHeightPixels() {
		return FrameworkManager.getInstance().getWinheight();
	}

	protected void setAppRootDir(String dir) {
		FrameworkManager.getInstance().setAppdir(dir);
	}

	protected String getAppRootDir() {
		return FrameworkManager.getInstance().getAppdir();
	}

	/**
	 * Every showForm overload ignores a null form; overloads without a level use level 0.
	 */
	protected void showForm(LFView form, int level) {
		if (null == form) {
			return;
		}
		FrameworkManager.getInstance().showForm(this, form, level);
	}

	protected void showForm(LFView form) {
		if (null == form) {
			return;
		}
		FrameworkManager.getInstance().showForm(this, form, 0);
	}

	protected void showForm(LFView form, boolean bBackKeyClose) {
		if (null == form) {
			return;
		}
		form.setBackKeyClose(bBackKeyClose);
		FrameworkManager.getInstance().showForm(this, form, 0);
	}

	protected void showForm(LFView form, int level, boolean bBackKeyClose) {
		if (null == form) {
			return;
		}
		form.setBackKeyClose(bBackKeyClose);
		FrameworkManager.getInstance().showForm(this, form, level);
	}

	protected void closeAllForm() {
		FrameworkManager.getInstance().closeAllForm();
	}

	protected void closeFormByLevel(int level) {
		FrameworkManager.getInstance().closeForm(level, true);
	}

	protected void destroyAllForm() {
		FrameworkManager.getInstance().destroyAllForm();
	}

	protected LinearLayout getFormBodyView(int level) {
		return FrameworkManager.getInstance().getFormBodyView(level);
	}

	protected int getFormWidth(int level) {
		return FrameworkManager.getInstance().getFormWidth(level);
	}

	protected int getFormHeight(int level) {
		return FrameworkManager.getInstance().getFormHeight(level);
	}

	protected int getFormBodyHeight(int level) {
		return FrameworkManager.getInstance().getBodyHeight(level);
	}

	protected int getFormBodyWidth(int level) {
		return FrameworkManager.getInstance().getBodyWidth(level);
	}

	/**
	 * Clears the file cache only after a confirmed normal exit and when clearing on exit is
	 * configured.
	 */
	protected void clearCache() {
		if (normalExit && FrameworkManager.getInstance().getCleanCacheOnExit(this)) {
			FrameworkManager.getInstance().clearFileCache(this);
		}
	}

	/**
	 * Setting true makes the next back press exit at once without the warning toast.
	 */
	protected void setReturnKeyExitAPP(boolean isExit) {
		this.isExit = isExit;
	}

	protected void addILSMsgListener(ILSMsgListener listener) {
		FrameworkManager.getInstance().addILSMsgListener(listener);
	}

	protected void removeILSMsgListener(ILSMsgListener listener) {
		FrameworkManager.getInstance().removeILSMsgListener(listener);
	}

	protected void LSMsgCall(int type, Object... msg) {
		FrameworkManager.getInstance().LSMsgCall(type, msg);
	}

	protected void setFormMargin(int left, int top, int right, int bottom) {
		FrameworkManager.getInstance().setFormMargin(left, top, right, bottom);
	}

	protected void setFormIndent(int left, int top, int right, int bottom) {
		FrameworkManager.getInstance().setFormIndent(left, top, right, bottom);
	}

	/**
	 * Records the orientation in FrameworkManager before applying it.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		FrameworkManager.getInstance().setScreenOrientation(requestedOrientation);
		super.setRequestedOrientation(requestedOrientation);
	}

	/**
	 * With no login the app is asked to restart and receives the intent; otherwise LIntentHelper
	 * is re-initialized with this activity and dispatches the intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			if (null != intent && FrameworkManager.getInstance().getDebug()) {
				LogHelper.getInstance().i(getClass(),
						"intent receve: type=" + intent.getType() + " activity=" + intent.getAction());
				if (intent.hasExtra("type") && intent.hasExtra("clsname")) {
					StringBuilder sb = new StringBuilder();
					sb.append("intent extra type=" + intent.getIntExtra("type", 0));
					sb.append(" resname=" + intent.getStringExtra("resname"));
					sb.append(" clsname=" + intent.getStringExtra("clsname"));
					sb.append(" params=" + intent.getStringExtra("params"));
					LogHelper.getInstance().i(getClass(), sb.toString());
				}
			}

			if (!LLoginHelper.getInstance().islogin()) {
				FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "restart", intent);
			} else {
				LIntentHelper.getInstance().init(this);
				LIntentHelper.getInstance().doIntent(intent);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Every trim level is broadcast. Only at TRIM_MEMORY_COMPLETE or higher, and when
	 * exitOnLowMemory is on, are all forms and the download progress state destroyed.
	 */
	@Override
	public void onTrimMemory(int level) {
		try {
			super.onTrimMemory(level);
			if (FrameworkManager.getInstance().getDebug()) {
				LogHelper.getInstance().i(getClass(), "onTrimMemory " + String.valueOf(level));
			}
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnTrimMemory, level);
			if (exitOnLowMemory && level >= TRIM_MEMORY_COMPLETE) {
				FrameworkManager.getInstance().destroyAllForm();
				LDownloadFileProgressManager.getInstance().OnDestroy();
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * The order matters: the crash helper starts first to cover the rest, and the login check
	 * comes before any other setup. The status bar height is set before initLayout, the launch
	 * intent is handled after all helpers exist, and LInitHelper.load runs last to start the init
	 * callbacks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			LCrashHelper.getInstance().init(this);

			Intent intent = getIntent();
			if (null != intent && FrameworkManager.getInstance().getDebug()) {
				LogHelper.getInstance().i(getClass(),
						"intent receve: type=" + intent.getType() + " activity=" + intent.getAction());
				if (intent.hasExtra("type") && intent.hasExtra("clsname")) {
					StringBuilder sb = new StringBuilder();
					sb.append("intent extra type=" + intent.getIntExtra("type", 0));
					sb.append(" resname=" + intent.getStringExtra("resname"));
					sb.append(" clsname=" + intent.getStringExtra("clsname"));
					sb.append(" params=" + intent.getStringExtra("params"));
					LogHelper.getInstance().i(getClass(), sb.toString());
				}
			}

			// Returns before any layout is built, so this activity stays blank while the restart
			// is handled.
			if (!LLoginHelper.getInstance().islogin()) {
				FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "restart", getIntent());
				return;
			}

			createModuleDir();
			LogHelper.getInstance().initlog4j();

			LogHelper.getInstance().init(this);
			LLoginHelper.getInstance().init(this);
			LLoginHelper.getInstance().setListener(this);

			LModuleHelper.getInstance().init(this);
			LLoadHelper.getInstance().init(this);
			LLoadHelper.getInstance().setListener(this);

			LKeyboardHelper.getInstance().init(this);
			LConfigHelper.getInstance().init(this);
			LDeviceHelper.getInstance().init(this);
			LBadgeHelper.getInstance().init(this);
			LMediaRecorder.getInstance().init(this);
			LMediaPlayer.getInstance().init(this);
			LMediaConfigHelper.getInstance().init(this);
			LEncryptHelper.getInstance().init(this);
			LNotifyHelper.getInstance().init(this);
			LFloatWinHelper.getInstance().init(this);
			LConfirmHelper.getInstance().init(this);
			LPingHelper.getInstance().init(this);
			LPushHelper.getInstance().init(this);
			LPushLoaderHelper.getInstance().init(this);
			LIntentHelper.getInstance().init(this);
			LLoginLaunchHelper.getInstance().init(this);
			LWeexHelper.getInstance().init(this);
			LWebHelper.getInstance().init(this);
			LInitHelper.getInstance().init(this);
			LInitHelper.getInstance().setListener(this);
			LInitHelper.getInstance().createTable();
			LAIHelper.getInstance().init(this);

			LCallHelper.getInstance().init(this);
			LAsrHelper.getInstance().init(this);
			LResHelper.getInstance().init(this);
			LResHelper.getInstance().setListener(this);
			LAssetHelper.getInstance().init(this);

			LAudioTracker.getInstance().init(this);
			LAudioRecorder.getInstance().init(this);

			FrameworkManager.getInstance().initWebView(this, 3);

			// One listener instance serves all eight codes and tells them apart by eventtype.
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.Load, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.ZxingRequest, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.OnStatusBarChange, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.MoveWindow, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.TelCall, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.SmsCall, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.Orientation, msgListener);
			FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.AsrCall, msgListener);

			updateSecureFlag();
			UIManager.getInstance().initFontSizeByUserName(this, FrameworkManager.getInstance().getUserName());

			LogHelper.getInstance().setUserName(FrameworkManager.getInstance().getUserName());
			LogHelper.getInstance().setResName(FrameworkManager.getInstance().getResourceName());
			LogHelper.getInstance().removeLog(FrameworkManager.getInstance().getLogTimeOut());

			LTaskHelper.getInstance().init(this);

			// These client callbacks may run off the UI thread, so each only posts a code: 0
			// update form, 1 session timeout, 4 ping.
			FrameworkManager.getInstance().getClient().addUpdateTask(new Runnable() {
				@Override
				public void run() {
					if (null != handler) {
						handler.sendEmptyMessage(0);
					}
				}
			});

			FrameworkManager.getInstance().getClient().addTimeoutTask(new Runnable() {
				@Override
				public void run() {
					if (null != handler) {
						handler.sendEmptyMessage(1);
					}
				}
			});

			FrameworkManager.getInstance().getClient().addNetTask(new Runnable() {
				@Override
				public void run() {
					if (null != handler) {
						handler.sendEmptyMessage(4);
					}
				}
			});

			FrameworkManager.getInstance().setStatusBarHeight(getBarHeight());
			initLayout();
			registerWebService();

			LNetHelper.getInstance().init(this);
			// netEnabled is read only here; with it off the network banner is never driven by
			// LNetHelper.
			if (netEnabled) {
				LNetHelper.getInstance().addListener(this);
				LNetHelper.getInstance().start();
			}

			LPingHelper.getInstance().setListener(this);
			LTrackerHelper.getInstance().init(this);

			/*
			 * 删除相关资源中的图片
			 */
			String path = Environment.getExternalStorageDirectory().getPath() + File.separator
					+ FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator
					+ "modules" + File.separator + "images";
			File directory = new File(path);
			FrameworkManager.getInstance().deleteDir(directory);

			// From API 19 WebView contents can be debugged when either debug setting is on.
			if (Build.VERSION.SDK_INT >= 19) {
				// debug 或 webview_debug 任一开启时允许调试 WebView
				WebView.setWebContentsDebuggingEnabled(FrameworkManager.getInstance().getDebug()
						|| LConfigHelper.getInstance().getWebViewDebug());
			}

			LIntentHelper.getInstance().doIntent(intent);
			FrameworkManager.getInstance().installBaseModule(this);

			// Starts the init chain that ends in onInitFinish and onLoadInitFinish.
			LInitHelper.getInstance().load();
		} catch (Exception e) {
			LogHelper.getInstance().e(getClass(), "onCreate " + e.getMessage());
		} finally {
		}
	}

	/**
	 * The timeout timer runs only between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startTimeoutTimer();
		FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnStart);
	}

	/**
	 * Network monitoring runs only between onResume and onPause.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			LNetHelper.getInstance().start();
			ensureLoggedIn();
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnResume);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Back closes the top form first. Without a visible form, key-back listeners are asked from
	 * the last in the list to the first and the first one returning true consumes the key.
	 * Otherwise handleExit runs. An exception falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == (KeyEvent.KEYCODE_BACK)) {
			try {
				if (FrameworkManager.getInstance().hasVisibleForm()) {
					FrameworkManager.getInstance().closeTopForm();
					return true;
				} else {
					// 获取注册的所有监听
					List<ILKeyBackListener> listeners = FrameworkManager.getInstance().getKeyBackListeners();
					if (listeners != null && listeners.size() > 0) {
						for (int i = listeners.size() - 1; i >= 0; --i) {
							// 如果返回true表示该监听拦截了处理
							if (listeners.get(i).onLKeyBack(keyCode, event)) {
								return true;
							}
						}
					}
					handleExit();
					return true;
				}
			} catch (Exception e) {
			} finally {
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			LNetHelper.getInstance().stop();
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnPause);
		} catch (Exception e) {
		} finally {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeoutTimer();
		FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnStop);
	}

	/**
	 * Shuts down helpers, receivers, caches, cookies and injected classes. Any exception stops the
	 * rest of the cleanup, but super.onDestroy still runs after the try block.
	 */
	@Override
	protected void onDestroy() {
		try {
			LCrashHelper.getInstance().destroy();
			LPushHelper.getInstance().destroy();
			unregisterLoaderReceiver();
			LMediaRecorder.getInstance().destroy();
			LKeyboardHelper.getInstance().destroy();
			LFloatWinHelper.getInstance().destroy();
			LMediaPlayer.getInstance().destory();
			LPingHelper.getInstance().stop();
			LogHelper.getInstance().stop();
			LNetHelper.getInstance().stop();
			LTrackerHelper.getInstance().stop();
			clearCache();
			cleanExpiredCache();

			LDownloadFileProgressManager.getInstance().OnDestroy();

			if (cleanCookiesOnExit) {
				FrameworkManager.getInstance().cleanCookies(this);
			}
			
			if(null != getClassLoader()){
				new ClassInject().clean((PathClassLoader) getClassLoader());
			}
			
			FrameworkManager.getInstance().onDestroy();

			if (null != bodyView) {
				// The layout listener is removed before bodyView is cleared, since it cannot be
				// reached afterwards.
				bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

			bodyView = null;
			mainLayout = null;
		} catch (Exception e) {
		} finally {
		}
		super.onDestroy();
	}

	/**
	 * Passes the size change to FrameworkManager before storing the new size. Going from 720x1280
	 * to 1280x720 calls changeWinSize(560,-560). In landscape with form indent enabled, tmp is
	 * 1280-720=560, so 280 pixels are padded on each side, leaving a centered area 720 wide.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			if (width > 0 && height > 0) {
				// 获取窗口尺寸差值
				FrameworkManager.getInstance().changeWinSize(width - FrameworkManager.getInstance().getWinwidth(),
						(height - FrameworkManager.getInstance().getWinheight()));
				FrameworkManager.getInstance().setWinwidth(width);
				FrameworkManager.getInstance().setWinheight(height);
			}

			if (null != newConfig) {
				// SCREEN_ORIENTATION_PORTRAIT
				if (FrameworkManager.getInstance().getFormIndentEnable()) {
					if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
						setFormIndent(0, 0, 0, 0);
						if (null != bodyWrapper) {
							bodyWrapper.setPadding(0, 0, 0, 0);
						}
						FrameworkManager.getInstance().restForms();
					}
					// SCREEN_ORIENTATION_LANDSCAPE
					else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
						int tmp = width - height;
						setFormIndent(tmp / 2, 0, tmp / 2, 0);
						if (null != bodyWrapper) {
							bodyWrapper.setPadding(tmp / 2, 0, tmp / 2, 0);
						}
						FrameworkManager.getInstance().restForms();
					}
				} else {
					setFormIndent(0, 0, 0, 0);
					if (null != bodyWrapper) {
						bodyWrapper.setPadding(0, 0, 0, 0);
					}
					FrameworkManager.getInstance().restForms();
				}
			}
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Handles only request code 1. A denied permission whose rationale is not to be shown, which
	 * happens after the user chose not to be asked again, opens the settings screen and stops.
	 * Other denials ask again, and when all are granted the permission helper finishes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (1 == requestCode) {
				boolean requestAgain = false;
				if (null != grantResults) {
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							if (!ActivityCompat.shouldShowRequestPermissionRationale(LFActivity.this, permissions[i])) {
								// 用户选择了不再询问，转到设置页面
								LPermissionHelper.getInstance().startSettings(LFActivity.this);
								return;
							}
							requestAgain = true;
						}
					}
				}

				if (requestAgain) {
					LPermissionHelper.getInstance().requestPermission(LFActivity.this);
				} else {
					LPermissionHelper.getInstance().finish();
				}
			}
			return;
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Results, including the scan from startScan, are broadcast as OnActivityResult with request
	 * code, result code and data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnActivityResult, requestCode, resultCode, data);
		} catch (Exception e) {
		} finally {
		}
	}

	protected void setOnSessionTimeoutWhatTodo(int type) {
		sessionTimeoutAction = type;
	}

	/**
	 * Reached through message 1 from the client's timeout task; acts according to
	 * sessionTimeoutAction.
	 */
	protected void onSessionTimeout() {
		if (FrameworkManager.getInstance().getDebug()) {
			LogHelper.getInstance().i(getClass(), "do relogin");
		}

		if (sessionTimeoutAction == 0) {
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "restart");
		} else if (1 == sessionTimeoutAction) {
			LLoginHelper.getInstance().login();
		}
	}

	/**
	 * The first press sets isExit, shows a toast and posts -1 to clear it after 2000 ms. A second
	 * press within that time marks a normal exit and either finishes this activity or asks the app
	 * to finish through AppFinish.
	 */
	private void handleExit() {
		try {
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				if (null != handler) {
					// 利用handler延迟发送更改状态信息
					handler.sendEmptyMessageDelayed(-1, 2000);
				}
			} else {
				setNormalExit(true);
				if (exitAppOnBack) {
					finish();
				} else {
					FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "appfinish");
				}
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Runs on every layout pass. If the stored height is 1200 and the keyboard shrinks mainLayout
	 * to 700, it calls changeWinSize(0,-500) and stores 700; a pass with no change sends 0.
	 */
	@Override
	public void onGlobalLayout() {
		try {
			if (null != mainLayout) {
				int changed = mainLayout.getHeight() - FrameworkManager.getInstance().getWinheight();
				FrameworkManager.getInstance().changeWinSize(0, changed);
				FrameworkManager.getInstance().setWinheight(mainLayout.getHeight());
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Always returns true, so every message is treated as handled here, including codes it does
	 * not know.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (null != msg) {
			try {
				if (-1 == msg.what) {
					isExit = false;
				} else if (msg.what == 0) {
					showServerUpdateForm();
				} else if (1 == msg.what) {
					onSessionTimeout();
				} else if (2 == msg.what) {
					showTermsForm();
				} else if (3 == msg.what) {
					ensureLoggedIn();
				} else if (4 == msg.what) {
					// Pings only when pinging is enabled; the result arrives in onLPingFinish.
					if (LInitHelper.getInstance().getPingEnable()) {
						LPingHelper.getInstance().ping(FrameworkManager.getInstance().getClient().getServerUrl());
					}
				}
			} catch (Exception e) {
			} finally {
			}
		}
		return true;
	}

	@Override
	public void onNetWorkStateChanged(int netstate) {
		try {
			// 0 means no network and 1 means connected; other states leave the banner unchanged.
			if (netstate == 0) {
				showNetTip(true, "网络连接不可用");
			} else if (1 == netstate) {
				showNetTip(false, null);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	@Override
	public void onNetWorkLevelChanged(int netlevel) {
		try {
			// Levels of 2 or below show the weak-signal tip; higher levels try to hide it, which
			// pingFailed can block.
			if (2 >= netlevel) {
				showNetTip(true, "网络信号较差");
			} else {
				showNetTip(false, null);
			}
		} catch (Exception e) {
		} finally {
		}
	}

	@Override
	public void onLPingFinish(int code) {
		try {
			// Code 0 means the server answered; any other code sets pingFailed so the banner stays
			// until a later successful ping.
			if (code == 0) {
				pingFailed = false;
				showNetTip(false, null);
			} else {
				pingFailed = true;
				showNetTip(true, "无法连接服务器");
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Runs after init loading. The base module is installed again only on success, but the
	 * InitFinish broadcast, push, receiver, agreement sync and log uploads run either way. An
	 * exception stops the remaining steps and is logged.
	 */
	@Override
	public void onLoadInitFinish(boolean success) {
		try {
			if (success) {
				FrameworkManager.getInstance().installBaseModule(this);
			}
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.InitFinish, success);
			LPushHelper.getInstance().start();
			LPushLoaderHelper.getInstance().start();

			registerLoaderReceiver();

			LMediaConfigHelper.getInstance().loadData();
			LMediaConfigHelper.getInstance().requestData();

			LTrackerHelper.getInstance().upload();

			syncAgreement();

			LLoginLaunchHelper.getInstance().load();
			LogHelper.getInstance().uploadLoginLog();
			LogHelper.getInstance().uploadBusinessLog();
			LogHelper.getInstance().uploadErrorLog();

			if (LConfigHelper.getInstance().getAsrEnable()) {
				LAsrHelper.getInstance().showForm();
			}

			if (FrameworkManager.getInstance().getExportDatas()) {
				LResHelper.getInstance().export();
			}
		} catch (Exception e) {
			LogHelper.getInstance().e(getClass(), "load functions error:" + Log.getStackTraceString(e));
		} finally {
		}
	}

	/**
	 * Starts resource loading; its result comes back through onResFinish.
	 */
	@Override
	public void onInitFinish() {
		try {
			LResHelper.getInstance().load();
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * Init found no entry for this device, so a toast is shown and the activity finishes.
	 */
	@Override
	public void onInitNoEntry() {
		Toast.makeText(this, "设备受限", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onInitDoPing() {
		LPingHelper.getInstance().ping(FrameworkManager.getInstance().getClient().getServerUrl());
	}

	@Override
	public void onInitShareScreen() {
		updateSecureFlag();
	}

	/**
	 * what of 1 broadcasts OnLogin with the current user name; any other value asks the app to
	 * restart.
	 */
	@Override
	public void onLoginFinish(int what, String username) {
		try {
			if (1 == what) {
				FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnLogin,
						new String[] { FrameworkManager.getInstance().getUserName() });
			} else {
				FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "restart");
			}
		} catch (Exception e) {
		} finally {
		}
	}

	@Override
	public void onLoadStart() {
		// Shows the reusable progress form at the task-form level and starts its timers;
		// onLoadFinish stops them.
		if (null != taskForm) {
			FrameworkManager.getInstance().showForm(this, taskForm, FormLevel.TaskForm);
			taskForm.startTime();
			taskForm.startSpeed();
		}
	}

	@Override
	public void onLoadTask(String task) {
		if (null != taskForm) {
			taskForm.setTask(task);
		}
	}

	@Override
	public void onLoadStep(String step) {
		if (null != taskForm) {
			taskForm.setStep(step);
		}
	}

	@Override
	public void onLoadProcess(long process) {
		if (null != taskForm) {
			// The progress value is narrowed to int, so values beyond the int range are truncated.
			taskForm.setProgress((int) process);
		}
	}

	@Override
	public void onLoadCurrent(long current) {
		if (null != taskForm) {
			taskForm.setCurrentSize(current);
		}
	}

	@Override
	public void onLoadTotal(long total) {
		if (null != taskForm) {
			taskForm.setTotalSize(total);
		}
	}

	/**
	 * Resets progress to 0 but leaves the form open and its timers running; only onLoadFinish
	 * closes it.
	 */
	@Override
	public void onLoadError(String errmsg) {
		Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
		if (null != taskForm) {
			taskForm.setProgress(0);
		}
	}

	@Override
	public void onLoadFinish() {
		if (null != taskForm) {
			taskForm.stopTime();
			taskForm.stopSpeed();
			taskForm.closeForm(false);
		}
	}

	/**
	 * Passes the resource result on to base loading, which continues whether or not resources
	 * loaded.
	 */
	@Override
	public void onResFinish(boolean success) {
		LLoadHelper.getInstance().loadbase(success);
	}
}
