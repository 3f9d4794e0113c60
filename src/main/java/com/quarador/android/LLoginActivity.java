/*
 * Runs a login screen as an abstract activity. It builds a layered frame of views, restores the
 * last saved account from the local database, then steps through a network check, an optional app
 * update, optional extra verifiers and the server login call before handing control to the
 * subclass through onLoginFinish. Background work started through FrameworkManager.doTask reports
 * back only by posting numbered messages to one Handler, which is the only place the results touch
 * the views. The subclass draws the input form in onLoginUI and sends it back through
 * login(username, pwd, ...), while verifiers report through onLoginVerifyFinish. A cursor over the
 * verifier list and the _defaultlogin flag decide whether the next step is another verifier or the
 * server call, and onStop and onResume reset and restart that chain.
 */
package com.quarador.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginLog;
import com.quarador.android.database.table.LoginSettingInfo;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.database.table.configTable;
import com.quarador.android.update.IAppUpdateListener;
import com.quarador.android.update.LAppUpdate;
import com.quarador.android.widget.LBorderLinearLayout;
import com.quarador.android.widget.LKeyboardView;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Subclasses implement two hooks. onLoginUI is called every time the form must be redrawn into the
 * freshly cleared body view. onLoginFinish is called once an online or offline login succeeds.
 * run() is the task registered with the client's update list, and the ILoginVerifyListener methods
 * receive results from the verifiers added through addVerify.
 */
public abstract class LLoginActivity extends Activity implements Runnable, ILoginVerifyListener {

	public enum LaunchImageMode {
		Random, Sequential,
	}

	/**
	 * When set, this replaces the built-in server call in doLoginTask. It is called from inside
	 * the runnable handed to FrameworkManager.doTask. The returned bean must carry an int
	 * "result", where 1 means success, and a string "error", which becomes the tip. A null return
	 * posts no result message at all.
	 */
	public interface ILoginCallListener {
		public EntityBean onLoginCall(String username, String password, String sysname, String area);
	}

	/**
	 * Gets 1 after a successful network check. Gets 0 after a failed check only when offline login
	 * is disabled, and in that case it replaces the handler's own failure handling, so no tip is
	 * shown and the form is not redrawn.
	 */
	public interface INetStatusListener {
		public void onNetStatusChanged(int result);
	}

	// login ui--beg
	private LinearLayout _loginview = null;
	/**
	 * Holds the background, either the launch image or a colour, and contains _bodyview, the
	 * weighted area that onLoginUI draws into.
	 */
	private LinearLayout _mainview = null;
	private LinearLayout _bodyview = null;
	/**
	 * Overlay for the terms view; it stays GONE unless loadTerms finds that the user has not yet
	 * agreed.
	 */
	private LinearLayout _termsview = null;
	private TextView _tipsview = null;
	private TextView _copyrightview = null;
	/**
	 * Passed to the login call and copied into FrameworkManager by saveLoginInfo after a
	 * successful login.
	 */
	private String _sysname = null;
	private String _sysarea = null;
	// login ui--end

	// user info--beg
	private String _username = null;
	/**
	 * _userpwd is the real password sent to the server. _pwdstring is whatever the form returned,
	 * which may be the random string instead of the saved password.
	 */
	private String _userpwd = null;
	private String _pwdstring = null;
	/**
	 * Six random characters, created in initLoginUserInfo, that are shown in the form when a
	 * password is already saved; getPassword turns them back into the stored password.
	 */
	private String _randompwd = null;
	private boolean _autoLogin = false;
	private boolean _lockPassword = false;
	/**
	 * Set to true once the user submits the form or falls back to password entry. While it is
	 * true, dologin and relogin skip every verifier and go straight to the server.
	 */
	private boolean _defaultlogin = false;
	// user info--end

	private boolean _showToast = true;
	private LaunchImageMode _launchmode = LaunchImageMode.Random;
	private Handler _handler = null;
	private String _fileProvider = "com.quarador.android.file.provider";
	private List<ILoginVerify> _verifys = null;
	/**
	 * Index just past the verifier that was shown last, so dologin and relogin resume with the
	 * next enabled one. onStop resets it to 0, and dologin wraps it to 0 once it reaches the end
	 * of the list.
	 */
	private int _loginindex = 0;
	/**
	 * Milliseconds that an online login stays usable for offline login. 0 means only an online
	 * login made since local midnight of the server's current day counts (see mustbeOnlineLogin).
	 */
	private long _offlineloginfailuretime = 0L;
	/**
	 * When true, initClient skips the network check and compares the typed password with the
	 * stored row instead.
	 */
	private boolean _offlinelogin = false;
	/**
	 * Allows the failed-network branch to fall back to offline login; if
	 * _offlineloginconfirmenable is also set, the user is asked first.
	 */
	private boolean _offlineloginenable = false;
	private boolean _offlineloginconfirmenable = false;
	private boolean _killprocess = false;

	// terms -- beg
	private int _termswidth = 0;
	private int _termsheight = 0;
	private int _termsgravity = Gravity.START;
	private float _termstextsize = 0f;
	private int _termstextcolor = 0;
	private int _termsitemleft = 0;
	private int _termsitemtop = 0;
	private int _termsitemright = 0;
	private int _termsitembottom = 0;
	/**
	 * Result of the last LAppUpdate check. -1 stops login from continuing after the check and also
	 * blocks the relogin in onResume.
	 */
	private int _updateStatus = 0;
	private List<EntityBean> _termsitem = null;
	// terms -- end

	private List<ILKeyBackListener> _keybacklist = null;

	private Intent _intent = null;
	private INetStatusListener _netlistener = null;
	private ILoginCallListener _logincalllistener = null;

	/**
	 * Set in onStop. It tells onResume to restart the verifier chain, and it stops
	 * onLoginVerifyFinish from redrawing the password form while the activity is not visible.
	 */
	private boolean _onstop = false;

	/**
	 * A Handler built without an explicit Looper binds to the looper of the constructing thread.
	 * All background steps post their results here so that view changes happen on that thread.
	 * Message codes: -3 shows obj as the tip, -2 runs a delayed login, -1 clears the tip, 0
	 * carries the network check result in arg1, 1 carries the login result in arg1 with the error
	 * text in obj, 2 restarts verification, and 3 shows the server update form.
	 */
	public LLoginActivity() {
		_handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				try {
					if (msg != null) {
						// Posted by doLoginTask just before it calls the server, so the tip
						// changes while the call is running.
						if (-3 == msg.what) {
							if (msg.obj != null)
								setTips(msg.obj.toString());
							else
								setTips(null);
						} else if (-2 == msg.what) {
							// Sent by login() after the longest wait time reported by the
							// verifiers.
							loginbyhandle();
						} else if (-1 == msg.what) {
							// Scheduled by setTips(text, delay) to blank the tip after the delay.
							setTips(null);
						} else if (msg.what == 0) {
							// arg1 == 1 means client.check() returned true. The success path
							// continues through updateApk, which reaches dologin either directly
							// or after the update finishes.
							if (1 == msg.arg1) {
								if (_netlistener != null) {
									_netlistener.onNetStatusChanged(1);
								}
								setTips("网络验证成功");
								updateApk();
							} else {
								// With offline login disabled, a registered net listener takes
								// over completely. Without one, the failure tip shows for 2
								// seconds and the form is redrawn with verify 0 and the form's own
								// password string.
								if (!_offlineloginenable) {
									if (_netlistener != null) {
										_netlistener.onNetStatusChanged(0);
									} else {
										setTips("网络验证失败", 2000);
										if (_bodyview != null) {
											_bodyview.removeAllViews();
											onLoginUI(_bodyview, 0, _username, _pwdstring, _lockPassword, _autoLogin);
										}
									}
								} else {
									// With offline login enabled, the user either confirms through
									// the overlay, or the code switches to offline mode at once
									// and reruns initClient, which now checks the password
									// locally.
									if (_offlineloginconfirmenable) {
										showOfflineLogin();
									} else {
										setTips("离线登录");
										_offlinelogin = true;
										initClient();
									}
								}
							}
						} else if (1 == msg.what) {
							if (1 == msg.arg1) {
								// Turning the toast off keeps the onPause that follows leaving
								// this screen from announcing that the app is running in the
								// background.
								_showToast = false;
								setTips("登录成功");
								onLoginFinish();
							} else {
								if (msg.obj != null) {
									setTips(msg.obj.toString());
								}
								if (_bodyview != null) {
									_bodyview.removeAllViews();
									// The server's result code in arg1 is passed to onLoginUI as
									// verify, so the redrawn form can react to the kind of
									// failure.
									onLoginUI(_bodyview, msg.arg1, _username, _pwdstring, _lockPassword, _autoLogin);
								}
							}
						} else if (2 == msg.what) {
							// Posted by onResume 100 ms after a return from onStop.
							relogin();
						} else if (3 == msg.what) {
							// Posted by run() when the client's update task fires.
							initUpdateUI();
						}
					}
				} catch (Exception err) {
				} finally {
				}
				return true;
			}
		});
	}

	protected void setNetListener(INetStatusListener listener) {
		_netlistener = listener;
	}

	protected void setLoginCallListener(ILoginCallListener listener) {
		_logincalllistener = listener;
	}

	protected void setWebView(String classname) {
		FrameworkManager.getInstance().setWebView(classname);
	}

	protected void setWebCore(WebCore core) {
		FrameworkManager.getInstance().setWebCore(core);
	}

	protected synchronized void setLeapVersionCode(int value) {
		FrameworkManager.getInstance().setLeapVersionCode(value);
	}

	/**
	 * Listeners are asked newest first in onKeyDown, so an overlay added later gets the back key
	 * before earlier ones.
	 */
	protected synchronized void addKeyBack(ILKeyBackListener listener) {
		try {
			if (listener != null) {
				if (_keybacklist == null) {
					_keybacklist = new ArrayList<>();
				}
				if (_keybacklist != null)
					_keybacklist.add(listener);
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Both values must be positive; otherwise the previous size, 0 by default, is kept.
	 */
	protected void setTermsSize(int width, int height) {
		if (width > 0 && height > 0) {
			_termswidth = width;
			_termsheight = height;
		}
	}

	protected void setTermsGravity(int gravity) {
		_termsgravity = gravity;
	}

	protected void setTermsTextSize(float size) {
		_termstextsize = size;
	}

	protected void setTermsTextColor(int color) {
		_termstextcolor = color;
	}

	protected void setTermsMargins(int left, int top, int right, int bottom) {
		_termsitemleft = left;
		_termsitemtop = top;
		_termsitemright = right;
		_termsitembottom = bottom;
	}

	// 服务协议
	protected void addTerms(String item, String url) {
		// Entries without a title or url are dropped. The list is only read when loadTerms builds
		// the terms view, so items must be added before that call.
		try {
			if (!TextUtils.isEmpty(item) && !TextUtils.isEmpty(url)) {
				if (_termsitem == null)
					_termsitem = new ArrayList<>();
				if (_termsitem != null) {
					EntityBean bean = new EntityBean();
					bean.put("title", item);
					bean.put("url", url);
					_termsitem.add(bean);
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	// 加载服务协议
	protected void loadTerms(String url, final ITermsListener listener) {
		// Either shows the terms overlay or calls listener.onTermsFinish straight away. The
		// listener is called right away when the user has already agreed or when initUI has not
		// yet created _termsview.
		try {
			boolean show = false;
			if (_termsview != null) {
				_termsview.removeAllViews();
				if (!LTermsHelper.getInstance().getAgree(this)) {
					final LTermsView view = new LTermsView(this, _termswidth, _termsheight);
					view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
					_termsview.addView(view);
					_termsview.setVisibility(View.VISIBLE);
					show = true;

					view.setListener(new LTermsView.ILTermsViewListener() {

						@Override
						public void onLTermsViewFinish(int result) {
							// Result 1 records agreement, so later launches skip the terms, and
							// then continues through the listener. Any other result closes the
							// activity without calling the listener.
							_termsview.setVisibility(View.GONE);
							if (1 == result) {
								LTermsHelper.getInstance().setAgree(LLoginActivity.this);
								if (listener != null) {
									listener.onTermsFinish();
								}
							} else {
								LLoginActivity.this.finish();
							}
						}
					});

					// Registering the view lets it take the back key before onKeyDown falls
					// through to finish().
					addKeyBack(view);

					view.setItemGravity(_termsgravity);
					view.setItemTextSize(_termstextsize);
					view.setItemTextColor(_termstextcolor);

					// Margins are passed on only when at least one is positive, so the all-zero
					// default leaves the view's own margins alone.
					if (_termsitemleft > 0 || _termsitemtop > 0 || _termsitemright > 0 || _termsitembottom > 0) {
						view.setItemMargins(_termsitemleft, _termsitemtop, _termsitemright, _termsitembottom);
					}

					if (_termsitem != null) {
						for (int i = 0; i < _termsitem.size(); i++) {
							view.addItem(_termsitem.get(i).getString("title"), _termsitem.get(i).getString("url"));
						}
					}
					view.loadUrl(url);
				}
			}
			if (!show) {
				if (listener != null) {
					listener.onTermsFinish();
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Fills _loginview with a dimmed full-screen layer holding a 280dp-wide dialog that asks
	 * whether to log in offline. Confirming switches to offline mode, and tapping the dim area
	 * returns to the online path.
	 */
	private void showOfflineLogin() {
		try {
			if (_loginview != null) {
				_loginview.removeAllViews();
				_loginview.setVisibility(View.VISIBLE);

				LinearLayout parent = new LinearLayout(this);
				parent.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
				parent.setGravity(Gravity.CENTER);
				parent.setBackgroundColor(Color.parseColor("#90000000"));
				parent.setOrientation(LinearLayout.VERTICAL);
				// Equal side padding centres the 280dp dialog. For example, a 1080 px wide window
				// at density 3 gives (1080 - 280 * 3) / 2 = 120 px on each side.
				parent.setPadding((int) ((FrameworkManager.getInstance().getWinwidth() - (280 * getDensity())) / 2f), 0, (int) ((FrameworkManager.getInstance().getWinwidth() - (280 * getDensity())) / 2f), 0);
				// Tapping outside the dialog cancels offline mode, hides the overlay and starts
				// login() again, which repeats the network check.
				parent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						_offlinelogin = false;
						_loginview.removeAllViews();
						_loginview.setVisibility(View.GONE);
						login();
					}
				});
				_loginview.addView(parent);

				LBorderLinearLayout dialog = new LBorderLinearLayout(this);
				dialog.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				dialog.setOrientation(LinearLayout.VERTICAL);
				dialog.setFilletRadius(2f);
				dialog.setBorderColor(FrameworkManager.getInstance().getBorderLineColor());
				dialog.setBorderAlpha(FrameworkManager.getInstance().getBorderLineAlpha());
				dialog.setStrokeWidth(1f);
				dialog.setPadding((int) (10 * getDensity()), (int) (10 * getDensity()), (int) (10 * getDensity()), (int) (10 * getDensity()));
				parent.addView(dialog);
				// This empty listener consumes taps inside the dialog so they do not reach the
				// parent's cancel handler.
				dialog.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

				LBorderLinearLayout titlebar = new LBorderLinearLayout(this);
				titlebar.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (36 * getDensity())));
				titlebar.setGravity(Gravity.CENTER_VERTICAL);
				titlebar.setBorderVisibility(false, false, false, true);
				titlebar.setBorderColor(Color.parseColor("#EFEFEF"));
				dialog.addView(titlebar);

				TextView title = new TextView(this);
				title.setTextSize(UIManager.getInstance().FontSize18);
				title.setTextColor(Color.parseColor("#333333"));
				title.setText("网络验证失败");
				titlebar.addView(title);

				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
				layout.setPadding((int) (20 * getDensity()), 0, (int) (20 * getDensity()), 0);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				dialog.addView(layout);

				TextView tips = new TextView(this);
				LinearLayout.LayoutParams tipslp = new LinearLayout.LayoutParams(-2, -2);
				tipslp.setMargins(0, (int) (30 * getDensity()), 0, (int) (30 * getDensity()));
				tips.setLayoutParams(tipslp);
				tips.setTextSize(UIManager.getInstance().FontSize16);
				tips.setTextColor(Color.parseColor("#333333"));
				tips.setText("是否离线登录？");
				layout.addView(tips);

				LBorderLinearLayout confirm = new LBorderLinearLayout(this);
				confirm.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (38 * getDensity())));
				confirm.setFilletRadius(2f);
				confirm.setGravity(Gravity.CENTER);
				confirm.setBorderColor(Color.parseColor("#2296e7"));
				confirm.setBackgroundColor(Color.parseColor("#2296e7"));
				confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// initClient runs before the overlay is cleared. In offline mode it
						// validates the password locally, and it may still switch back to online
						// if mustbeOnlineLogin says the saved login is too old.
						_offlinelogin = true;
						initClient();
						_loginview.removeAllViews();
						_loginview.setVisibility(View.GONE);
					}
				});
				layout.addView(confirm);

				TextView text = new TextView(this);
				text.setText("确定");
				text.setTextSize(UIManager.getInstance().FontSize16);
				text.setTextColor(Color.WHITE);
				confirm.addView(text);

			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Replaces the whole content view, including every login layer, with the server update form
	 * whenever run() fires.
	 */
	private void initUpdateUI() {
		try {
			LServerUpdateForm form = new LServerUpdateForm(this);
			form.init();
			View view = form.getView();
			if (view != null)
				setContentView(view);
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Stores density and window size in FrameworkManager before initUI, because later layout maths
	 * such as showOfflineLogin and loadLaunchImage read them from there.
	 */
	private void initDeviceInfo() {
		try {
			WindowManager windowManager = getWindowManager();
			if (windowManager != null) {
				Display display = windowManager.getDefaultDisplay();
				if (display != null) {
					DisplayMetrics m = new DisplayMetrics();
					display.getMetrics(m);
					FrameworkManager.getInstance().setDensity(m.density);
					FrameworkManager.getInstance().setWinwidth(m.widthPixels);
					FrameworkManager.getInstance().setWinheight(m.heightPixels);
				}
			}
		} catch (Exception err) {

		} finally {
		}
	}

	private void initUI() {
		try {
			FrameLayout framelayout = new FrameLayout(this);
			setContentView(framelayout);

			_mainview = new LinearLayout(this);
			if (_mainview != null) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
				_mainview.setLayoutParams(p);
				_mainview.setOrientation(LinearLayout.VERTICAL);
				framelayout.addView(_mainview);

				_bodyview = new LinearLayout(this);
				if (_bodyview != null) {
					// Height 0 with weight 1 lets the body take all the vertical space of
					// _mainview.
					LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0);
					bodyParams.weight = 1f;
					_bodyview.setLayoutParams(bodyParams);
					_bodyview.setOrientation(LinearLayout.VERTICAL);
					_mainview.addView(_bodyview);
				}
			}

			LinearLayout footerview = new LinearLayout(this);
			footerview.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			footerview.setOrientation(LinearLayout.VERTICAL);
			footerview.setGravity(Gravity.BOTTOM);
			framelayout.addView(footerview);

			_tipsview = new TextView(this);
			if (_tipsview != null) {
				_tipsview.setTextSize(UIManager.getInstance().FontSize14);
				_tipsview.setTextColor(Color.WHITE);
				_tipsview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				footerview.addView(_tipsview, lp);
			}

			_copyrightview = new TextView(this);
			if (_copyrightview != null) {
				_copyrightview.setTextSize(UIManager.getInstance().FontSize14);
				_copyrightview.setTextColor(Color.WHITE);
				_copyrightview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				footerview.addView(_copyrightview, lp);
			}

			_loginview = new LinearLayout(this);
			if (_loginview != null) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
				_loginview.setLayoutParams(p);
				framelayout.addView(_loginview);
			}

			_termsview = new LinearLayout(this);
			if (_termsview != null) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
				_termsview.setLayoutParams(p);
				_termsview.setVisibility(View.GONE);
				_termsview.setOrientation(LinearLayout.VERTICAL);
				_termsview.setGravity(Gravity.CENTER);
				framelayout.addView(_termsview);
			}
			// The keyboard view is registered with LKeyboardHelper so other screens can reach it;
			// it is the topmost layer.
			LKeyboardView view = new LKeyboardView(this);
			framelayout.addView(view, new LinearLayout.LayoutParams(-1, -1));
			LKeyboardHelper.getInstance().setView(view);
		} catch (Exception err) {

		} finally {
		}
	}

	/**
	 * Must run before super.onCreate and before any setContentView, because the window feature can
	 * only be requested before content is set.
	 */
	private void init() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// 解决键盘遮挡
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			// FLAG_SECURE is cleared first and added back only when the loaded config disallows
			// screen sharing, so the config alone decides whether screenshots are blocked.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			LConfigHelper.getInstance().init(this);
			if (!LConfigHelper.getInstance().getShareScreenEnable())
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 防截屏设置
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Creates the four tables and then applies the LoginUserInfo column steps in order. Each step
	 * runs its setTableVision only when addColumn returns 1, and each step's argument matches the
	 * version the previous step sets.
	 */
	private void createDataTable() {
		try {
			LDBHelper.createTable(this, LoginUserInfo.class, 5);
			LDBHelper.createTable(this, LoginSettingInfo.class);
			LDBHelper.createTable(this, LoginLog.class);
			LDBHelper.createTable(this, configTable.class);

			// 添加指纹登录选项
			String[] fields = new String[1];
			String[] types = new String[1];
			fields[0] = "fingerprinLogin";
			types[0] = "INTEGER";
			if (1 == LDBHelper.addColumn(this, LoginUserInfo.class, 1, fields, types)) {
				LDBHelper.setTableVision(this, LoginUserInfo.class, 2);
			}

			// 添加账号登录方式
			fields = new String[1];
			types = new String[1];
			fields[0] = "loginType";
			types[0] = "INTEGER";
			if (1 == LDBHelper.addColumn(this, LoginUserInfo.class, 2, fields, types)) {
				LDBHelper.setTableVision(this, LoginUserInfo.class, 3);
			}

			// 添加用户登录信息
			fields = new String[1];
			types = new String[1];
			fields[0] = "userinfo";
			types[0] = "TEXT";
			if (1 == LDBHelper.addColumn(this, LoginUserInfo.class, 4, fields, types)) {
				LDBHelper.setTableVision(this, LoginUserInfo.class, 5);
			}

		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Global is cleaned first, then filled from this activity's manifest meta-data and the package
	 * version. initLoginSettingInfo runs later in onCreate and replaces the manifest ServerUrl
	 * with the newest saved setting, if there is one.
	 */
	private void initGlobal() {
		try {
			Global.getInstance().clean();
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
				if (info.metaData.containsKey("ServerUrl"))
					Global.getInstance().setServerUrl(info.metaData.getString("ServerUrl", ""));
				if (info.metaData.containsKey("RootDir"))
					setRootDir(info.metaData.getString("RootDir", ""));
			}

			// 存入版本号和版本名称到Global
			PackageManager pm = getPackageManager();
			if (pm != null) {
				PackageInfo mPackageInfo = pm.getPackageInfo(getPackageName(), 0);
				if (mPackageInfo != null) {
					Global.getInstance().setVersionCode(mPackageInfo.versionCode);
					Global.getInstance().setVersionName(mPackageInfo.versionName);
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Finds the newest row for _username and compares the DES form of the typed password with the
	 * stored value. It returns false when the name or password is empty, when no row exists, or
	 * when anything throws.
	 */
	private boolean offlineloginValidate() {
		try {
			if (!TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_userpwd)) {
				QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
				if (builder != null) {
					builder.where().eq("userName", _username);
					builder.orderBy("creattime", false);
					LoginUserInfo o = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
					if (o != null) {
						if (FrameworkManager.getInstance().DESEncrypt(_userpwd).equals(o.getPassWord())) {
							return true;
						}
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
		return false;
	}

	/**
	 * Entry point for the check-and-login path. Online mode runs client.check() as a task and
	 * reports through message 0. Offline mode validates locally and then goes straight to dologin,
	 * or shows a 2-second failure tip and redraws the form with an empty password.
	 */
	private void initClient() {
		// An offline attempt is turned back into an online one, and offline login is disabled for
		// the rest of this activity, when the saved online login is too old or missing.
		if (_offlinelogin && mustbeOnlineLogin()) {
			_offlineloginenable = false;
			_offlinelogin = false;
		}
		if (!_offlinelogin) {
			setTips("开始验证网络");
			FrameworkManager.getInstance().doTask(new Runnable() {

				public void run() {
					try {
						boolean checked = Global.getInstance().getClient().check();
						if (_handler != null) {
							Message msg = _handler.obtainMessage();
							if (msg != null) {
								msg.what = 0;
								// An exception during the check is reported the same way as a
								// failed check (arg1 0), so the handler always gets exactly one
								// message 0.
								msg.arg1 = checked ? 1 : 0;
								_handler.sendMessage(msg);
							}
						}
					} catch (Exception err) {
						if (_handler != null) {
							Message msg = _handler.obtainMessage();
							if (msg != null) {
								msg.what = 0;
								msg.arg1 = 0;
								_handler.sendMessage(msg);
							}
						}
					} finally {
					}
				}
			});
		} else {
			if (offlineloginValidate()) {
				dologin();
			} else {
				setTips("密码验证失败", 2000);
				if (_bodyview != null) {
					_bodyview.removeAllViews();
					onLoginUI(_bodyview, 0, _username, null, _lockPassword, _autoLogin);
				}
			}
		}
	}

	/**
	 * Writes the same display metrics as initDeviceInfo again, after the UI has been built.
	 */
	private void initFrameworkManager() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			FrameworkManager.getInstance().setDensity(metrics.density);
			FrameworkManager.getInstance().setWinwidth(metrics.widthPixels);
			FrameworkManager.getInstance().setWinheight(metrics.heightPixels);
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Each character is drawn as a lowercase letter, uppercase letter or digit with equal odds of
	 * 1 in 3. It returns null only if something throws.
	 */
	private String getrandomPwd(int length) {
		try {
			Random random = new Random();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < length; i++) {
				switch (random.nextInt(3)) {
					case 1:
						buffer.append(String.valueOf((char) Math.round(Math.random() * 25 + 97))); // 设置a-z的小写字母
						break;
					case 0:
						buffer.append(String.valueOf((char) Math.round(Math.random() * 25 + 65))); // 设置A-Z的大写字母
						break;
					case 2:
						buffer.append(String.valueOf(new Random().nextInt(10))); // 设置0-9的数
						break;
				}
			}
			return buffer.toString();
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	/**
	 * Puts the UserInfo into Global and saves its serialized form on the row for this account. It
	 * updates an existing row or creates a new one whose id is a random UUID without dashes (32
	 * hex characters).
	 */
	private void saveUserInfo(String account, UserInfo info) {
		try {
			if (!TextUtils.isEmpty(account) && info != null) {
				Global.getInstance().setUserInfo(info);
				QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
				if (builder != null) {
					builder.where().eq("userName", account);
					LoginUserInfo o = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
					if (o == null) {
						o = new LoginUserInfo();
						o.setId(UUID.randomUUID().toString().replace("-", ""));
					}
					if (o != null) {
						o.setUserName(account);
						o.setUserinfo(FrameworkManager.getInstance().Serialize(info));
						LDBHelper.createOrUpdate(this, LoginUserInfo.class, o);
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Returns true as soon as a non-empty cached UserInfo string exists for the account, which
	 * makes saveLogin skip the server fetch. If deserializing fails, Global receives null and the
	 * method still returns true.
	 */
	private boolean initUserInfo(String account) {
		try {
			if (!TextUtils.isEmpty(account)) {
				QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
				if (builder != null) {
					builder.where().eq("userName", account);
					LoginUserInfo o = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
					if (o != null && !TextUtils.isEmpty(o.getUserinfo())) {
						UserInfo info = null;
						try {
							info = FrameworkManager.getInstance().DeSerialize(o.getUserinfo(), UserInfo.class);
						} catch (Exception err) {
						} finally {
						}
						Global.getInstance().setUserInfo(info);
						return true;
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
		return false;
	}

	/**
	 * Prefills the form from the newest LoginUserInfo row by creattime, decrypting the stored
	 * password. With no row, the name and password stay null, "remember password" defaults to true
	 * and offline mode is turned off. A new random string is made on every call.
	 */
	private void initLoginUserInfo() {
		try {
			_killprocess = false;
			_username = null;
			_userpwd = null;
			_lockPassword = true;
			_randompwd = getrandomPwd(6);
			QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
			if (builder != null) {
				builder.orderBy("creattime", false);
				LoginUserInfo o = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
				if (o != null) {
					_username = o.getUserName();
					if (!TextUtils.isEmpty(o.getPassWord())) {
						_userpwd = FrameworkManager.getInstance().DESDeEncrypt(o.getPassWord());
					}
					_lockPassword = 1 == o.getLockPassword();
					_autoLogin = 1 == o.getAutoLogin();
				} else {
					_offlinelogin = false;
				}
			}

		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Only the newest LoginSettingInfo row by creattime is used; it overrides the ServerUrl that
	 * initGlobal took from the manifest.
	 */
	private void initLoginSettingInfo() {
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginSettingInfo.class);
			if (builder != null) {
				builder.orderBy("creattime", false);
				LoginSettingInfo o = LDBHelper.queryForFirst(this, LoginSettingInfo.class, builder.prepare());
				if (o != null) {
					Global.getInstance().setServerUrl(o.getServerUrl());
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Returns true, meaning online login is required, when there is no row or no creattime. With a
	 * limit set, it returns true once server time minus creattime reaches the limit; for example,
	 * 24 hours gives 86,400,000 ms. With no limit, it truncates server time to 00:00:00 of that
	 * day and returns false only if creattime is later than that.
	 */
	private boolean mustbeOnlineLogin() {
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
			if (builder != null) {
				builder.where().eq("userName", _username);
				LoginUserInfo loginfo = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
				if (loginfo != null && loginfo.getCreattime() != null) {
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					if (calendar != null) {
						long server = FrameworkManager.getInstance().getServerTime();
						calendar.setTime(new Date(server));
						if (0 < _offlineloginfailuretime) {
							if (((calendar.getTime().getTime()) - loginfo.getCreattime().getTime()) >= _offlineloginfailuretime) {
								return true;
							} else {
								return false;
							}
						} else {
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							if (calendar.getTime().before(loginfo.getCreattime())) {
								return false;
							}
						}
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
		return true;
	}

	/**
	 * Copies the login into Global and FrameworkManager, which get the MD5 form of the password,
	 * and saves the row with the DES form used by offlineloginValidate and initLoginUserInfo.
	 */
	private void saveLoginInfo() {
		try {
			FrameworkManager.getInstance().setOfflineLogin(_offlinelogin);
			if (!TextUtils.isEmpty(_username)) {
				Global.getInstance().setOfflineLogin(_offlinelogin);
				Global.getInstance().setUserflag(_username);
				Global.getInstance().setPwd(FrameworkManager.getInstance().MD5Encrypt(_userpwd));
				FrameworkManager.getInstance().setUserName(_username);
				FrameworkManager.getInstance().setPassWord(Global.getInstance().getPwd());
				FrameworkManager.getInstance().setLoginSystemName(_sysname);
				FrameworkManager.getInstance().setLoginSystemArea(_sysarea);
				QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
				if (builder != null) {
					builder.where().eq("userName", _username);
					LoginUserInfo o = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
					if (o == null) {
						o = new LoginUserInfo();
						o.setId(UUID.randomUUID().toString().replaceAll("-", ""));
					}
					if (o != null) {
						o.setUserName(_username);
						o.setPassWord(FrameworkManager.getInstance().DESEncrypt(_userpwd));
						o.setAutoLogin(_autoLogin ? 1 : 0);
						o.setLockPassword(_lockPassword ? 1 : 0);
						// creattime moves only on online logins, so offline logins never extend
						// the window that mustbeOnlineLogin measures.
						if (!_offlinelogin) {
							long server = FrameworkManager.getInstance().getServerTime();
							o.setCreattime(new Date(server));
						}
						LDBHelper.createOrUpdate(this, LoginUserInfo.class, o);
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Called from the background login task after result 1. It records the login time, fetches the
	 * user profile from the server only when none is cached for this account, then saves the
	 * credentials.
	 */
	protected void saveLogin() {
		try {
			FrameworkManager.getInstance().setLoginTime(FrameworkManager.getInstance().getServerTime());
			if (!initUserInfo(_username)) {
				UserInfo info = Global.getInstance().call("app_getUserInfo", UserInfo.class);
				if (info != null) {
					saveUserInfo(_username, info);
				}
			}
			saveLoginInfo();
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Called from onStop so that no verifier keeps running while the screen is hidden.
	 */
	private void stopVerify() {
		try {
			if (_verifys != null) {
				for (int i = 0; i < _verifys.size(); i++) {
					_verifys.get(i).stop();
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	protected void setClusterServerUrl(String url) {
		FrameworkManager.getInstance().setClusterServerUrl(url);
	}

	protected void setDeviceVerificationEnable(boolean enable) {
		FrameworkManager.getInstance().setDeviceVerificationEnable(enable);
	}

	protected void setDownloadResources(boolean enable) {
		FrameworkManager.getInstance().setDownloadResources(enable);
	}

	/**
	 * Negative values are ignored. The 60L makes the product long before it is multiplied further,
	 * so large hour counts do not overflow int; 2 hours gives 7,200,000 ms.
	 */
	protected void setOfflineLoginFailureTime(int hours) {
		if (hours >= 0)
			_offlineloginfailuretime = hours * 60L * 60 * 1000;
	}

	protected void setOfflineLogin(boolean offlinelogin) {
		_offlinelogin = offlinelogin;
	}

	protected void setOfflineLoginEnable(boolean enable) {
		_offlineloginenable = enable;
	}

	protected void setOfflineLoginConfirmEnable(boolean enable) {
		_offlineloginconfirmenable = enable;
	}

	protected float getDensity() {
		return FrameworkManager.getInstance().getDensity();
	}

	protected String getUserName() {
		return _username;
	}

	protected String getPassWord() {
		return _userpwd;
	}

	protected String getRandomPassWord() {
		return _randompwd;
	}

	protected boolean getAutoLogin() {
		return _autoLogin;
	}

	protected void setAutoLogin(boolean value) {
		_autoLogin = value;
	}

	protected boolean getLockPassword() {
		return _lockPassword;
	}

	protected void setLockPassword(boolean value) {
		_lockPassword = value;
	}

	protected String getRootDir() {
		return FrameworkManager.getInstance().getAppdir();
	}

	protected void setRootDir(String value) {
		FrameworkManager.getInstance().setAppdir(value);
	}

	protected void setServerUpdateImageResource(int value) {
		FrameworkManager.getInstance().setServerUpdateImageResource(value);
	}

	protected void setServerUpdateTitle(String value) {
		FrameworkManager.getInstance().setServerUpdateTitle(value);
	}

	protected void setServerUpdateContent(String value) {
		FrameworkManager.getInstance().setServerUpdateContent(value);
	}

	protected void setServerUpdateTelText(String value) {
		FrameworkManager.getInstance().setServerUpdateTelText(value);
	}

	protected void setServerUpdateTel(String value) {
		FrameworkManager.getInstance().setServerUpdateTel(value);
	}

	/**
	 * initialSize is the smallest factor that keeps the pixel count at or below maxNumOfPixels,
	 * and maxSize is the factor that keeps both sides at least minSideLength. For a 4000x3000
	 * image on a 1080x1920 window: initialSize = ceil(sqrt(12,000,000 / 2,073,600)) = 3, maxSize =
	 * min(3, 2) = 2, so the larger value, 3, is returned.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		try {
			if (options != null) {
				// 计算宽和高是原值的多少倍
				double width = options.outWidth;
				double height = options.outHeight;
				int initialSize = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt((width * height) / maxNumOfPixels));
				int maxSize = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
				return maxSize < initialSize ? initialSize : (minSideLength == -1 && maxNumOfPixels == -1 ? 1 : (minSideLength == -1 ? initialSize : maxSize));
			}
		} catch (Exception err) {
		} finally {
		}
		return 1;
	}

	/**
	 * Values up to 8 are rounded up to a power of two, and larger values up to a multiple of 8.
	 * The earlier 3 becomes 4, and 13 becomes (13 + 7) / 8 * 8 = 16. It returns 0 only for null
	 * options or an exception.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		try {
			if (options != null) {
				int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
				if (initialSize <= 8) {
					int roundedSize = 1;
					while (roundedSize < initialSize) {
						roundedSize <<= 1;
					}
					return roundedSize;
				}
				return (initialSize + 7) / 8 * 8;
			}
		} catch (Exception err) {
		} finally {
		}
		return 0;
	}

	private Bitmap getBitmapFromFile(File file, int width, int height) {
		try {
			if (file != null && file.exists() && width > 0 && height > 0) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// The first decode with inJustDecodeBounds only fills outWidth and outHeight,
				// giving the sample-size maths the real image size without loading any pixels.
				op.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), op);
				// The window's shorter side and its area are the targets, so the decoded image is
				// never much larger than the screen.
				op.inSampleSize = computeSampleSize(op, Math.min(width, height), (width * height));
				op.inJustDecodeBounds = false;
				op.inInputShareable = true;
				op.inPurgeable = true;
				bitmap = BitmapFactory.decodeFile(file.getPath(), op);
				op = null;
				return bitmap;
			}
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	protected LinearLayout getBodyview() {
		return _bodyview;
	}

	protected LinearLayout getLoginview() {
		return _loginview;
	}

	protected void setBackground(Drawable background) {
		if (_mainview != null) {
			_mainview.setBackground(background);
		}
	}

	protected void setBackgroundColor(int color) {
		if (_mainview != null) {
			_mainview.setBackground(new ColorDrawable(color));
			_mainview.invalidate();
		}
	}

	public void setTipsVisibility(int visibility) {
		if (_tipsview != null) {
			_tipsview.setVisibility(visibility);
		}
	}

	public void setTipsTextColor(int color) {
		if (_tipsview != null) {
			_tipsview.setTextColor(color);
		}
	}

	public void setTipsTextSize(float size) {
		if (_tipsview != null) {
			_tipsview.setTextSize(size);
		}
	}

	/**
	 * Null or empty text clears the tip, unlike the two-argument form, which ignores empty text.
	 */
	public void setTips(String text) {
		if (_tipsview != null)
			_tipsview.setText(TextUtils.isEmpty(text) ? "" : text);
	}

	/**
	 * Shows the text and, for a positive delay, schedules message -1 to blank the tip afterwards;
	 * the later clear blanks whatever text is showing at that moment.
	 */
	public void setTips(String text, long delay) {
		if (_tipsview != null && !TextUtils.isEmpty(text)) {
			_tipsview.setText(text);
			if (0 < delay && _handler != null) {
				_handler.sendEmptyMessageDelayed(-1, delay);
			}
		}
	}

	public void setCopyRightVisibility(int visibility) {
		if (_copyrightview != null) {
			_copyrightview.setVisibility(visibility);
		}
	}

	public void setCopyRightTextColor(int color) {
		if (_copyrightview != null) {
			_copyrightview.setTextColor(color);
		}
	}

	public void setCopyRightTextSize(float size) {
		if (_copyrightview != null) {
			_copyrightview.setTextSize(size);
		}
	}

	public void setCopyRight(String copyright) {
		if (_copyrightview != null) {
			_copyrightview.setText(copyright);
		}
	}

	protected void addPermissionListener(LPermissionHelper.IPermissionListener listener) {
		LPermissionHelper.getInstance().addListener(listener);
	}

	protected void removePermissionListener(LPermissionHelper.IPermissionListener listener) {
		LPermissionHelper.getInstance().removeListener(listener);
	}

	protected void addPermission(String permission) {
		LPermissionHelper.getInstance().addPermission(permission);
	}

	protected void removePermission(String permission) {
		LPermissionHelper.getInstance().removePermission(permission);
	}

	protected void removeAllPermission() {
		LPermissionHelper.getInstance().removeAllPermission();
	}

	protected void requestPermission() {
		LPermissionHelper.getInstance().requestPermission(this);
	}

	protected void setLaunchImageMode(LaunchImageMode mode) {
		_launchmode = mode;
	}

	/**
	 * Empty names are ignored. A valid name also loads the launch image at once, so call this
	 * after onCreate has built _mainview.
	 */
	protected void setResourceName(String resname) {
		if (!TextUtils.isEmpty(resname)) {
			FrameworkManager.getInstance().setResourceName(resname);
			loadLaunchImage();
		}
	}

	protected void setWidgetResourceName(String resname) {
		FrameworkManager.getInstance().setWidgetResourceName(resname);
	}

	protected void setUpdateResourceName(String filename) {
		if (!TextUtils.isEmpty(filename))
			FrameworkManager.getInstance().setUpdateResourceName(filename);
	}

	protected void setZxingResourceName(String resname) {
		if (!TextUtils.isEmpty(resname))
			FrameworkManager.getInstance().setZxingResourceName(resname);
	}

	protected void setShareInfo(String title, String desc) {
		FrameworkManager.getInstance().setShareInfo(title, desc);
	}

	/**
	 * Decodes the file path from LLoginLaunchHelper at roughly window size and sets it as the main
	 * view background. A missing file or a failed decode leaves the background unchanged.
	 */
	private void loadLaunchImage() {
		try {
			if (_mainview != null) {
				File file = new File(LLoginLaunchHelper.getInstance().getImage());
				if (file.exists() && file.isFile()) {
					Bitmap bitmap = getBitmapFromFile(file, FrameworkManager.getInstance().getWinwidth(), FrameworkManager.getInstance().getWinheight());
					if (bitmap != null) {
						_mainview.setBackground(new BitmapDrawable(getResources(), bitmap));
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Runs after a successful network check. With no update resource name set it continues
	 * straight to dologin; otherwise login continues only after LAppUpdate finishes.
	 */
	private void updateApk() {
		try {
			if (!TextUtils.isEmpty(FrameworkManager.getInstance().getUpdateResourceName())) {
				LAppUpdate update = new LAppUpdate(this);
				if (!TextUtils.isEmpty(_fileProvider))
					update.setFileProvider(_fileProvider);
				update.setListener(new IAppUpdateListener() {

					@Override
					public void onAppUpdateFinish(int result, String filename) {
						// The result is kept so that onResume can also skip its relogin when the
						// update returned -1.
						_updateStatus = result;
						if (-1 != _updateStatus) {
							dologin();
						}
					}
				});
				update.check(FrameworkManager.getInstance().getUpdateResourceName());
			} else {
				dologin();
			}
		} catch (Exception err) {
		} finally {
		}
	}

	protected void addModuleDefinition(String v) {
		FrameworkManager.getInstance().addModuleDefinition(v);
	}

	protected void setLoginSystemName(String value) {
		_sysname = value;
	}

	protected String getLoginSystemName() {
		return _sysname;
	}

	protected void setLoginSystemArea(String value) {
		_sysarea = value;
	}

	protected String getLoginSystemArea() {
		return _sysarea;
	}

	protected void setAppResId(int resId) {

	}

	protected void setWeexActivity(String cls) {
		FrameworkManager.getInstance().setWeexActivity(cls);
	}

	/**
	 * If the form returned the random string, the real password comes from the newest stored row
	 * for the account. Any other non-empty value is used as typed. It returns null when the random
	 * string matches but no stored password exists.
	 */
	private String getPassword(String account, String pwd) {
		try {
			if (!TextUtils.isEmpty(pwd) && pwd.equals(_randompwd)) {
				QueryBuilder builder = LDBHelper.getQueryBuilder(this, LoginUserInfo.class);
				if (builder != null) {
					builder.where().eq("userName", account);
					builder.orderBy("creattime", false);
					LoginUserInfo o = LDBHelper.queryForFirst(this, LoginUserInfo.class, builder.prepare());
					if (o != null) {
						if (!TextUtils.isEmpty(o.getPassWord()))
							return FrameworkManager.getInstance().DESDeEncrypt(o.getPassWord());
					}
				}
			} else {
				return pwd;
			}
		} catch (Exception err) {
		} finally {
		}
		return null;
	}

	/**
	 * Gives every verifier the login view and the current credentials, then returns false, meaning
	 * the form is skipped, only when a name and password are saved and auto login is on or at
	 * least one verifier is enabled.
	 */
	protected boolean isInitLoginUI() {
		try {
			boolean flag = false;
			if (_verifys != null) {
				for (int i = 0; i < _verifys.size(); i++) {
					_verifys.get(i).setBodyView(_loginview);
					_verifys.get(i).setUserInfo(_username, _userpwd, _lockPassword, _autoLogin);
				}
				for (int i = 0; i < _verifys.size(); i++) {
					flag = _verifys.get(i).getEnable();
					if (flag)
						break;
				}
			}
			if (!TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_userpwd) && (_autoLogin || flag)) {
				return false;
			}
		} catch (Exception err) {
		} finally {
		}
		return true;
	}

	/**
	 * Either draws the form, sending the random string instead of a saved password, or goes
	 * straight to initClient with the stored credentials.
	 */
	private void loginbyhandle() {
		try {
			if (isInitLoginUI()) {
				if (_bodyview != null) {
					_bodyview.removeAllViews();
					setTips("请输入登录信息");
					onLoginUI(_bodyview, 0, _username, TextUtils.isEmpty(_userpwd) ? null : _randompwd, _lockPassword, _autoLogin);
				}
			} else {
				initClient();
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * With verifiers added, the login waits for the longest getWaitTime among them and then goes
	 * through message -2. Without verifiers it runs immediately.
	 */
	protected void login() {
		try {
			if (_verifys != null && _verifys.size() > 0) {
				long waitTime = 0;
				for (int i = 0; i < _verifys.size(); i++) {
					if (waitTime < _verifys.get(i).getWaitTime()) {
						waitTime = _verifys.get(i).getWaitTime();
					}
				}
				if (_handler != null) {
					_handler.sendEmptyMessageDelayed(-2, waitTime);
				}
			} else {
				loginbyhandle();
			}
		} catch (Exception err) {
		} finally {
		}
	}

	public void addVerify(ILoginVerify verify) {
		try {
			if (verify != null) {
				if (_verifys == null)
					_verifys = new ArrayList<>();
				if (_verifys != null)
					_verifys.add(verify);
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Restarts after the activity comes back from onStop. It shows the next enabled verifier from
	 * the cursor only if a password is known and the user has not fallen back to the form;
	 * otherwise it redraws the form.
	 */
	private void relogin() {
		boolean show = false;
		try {
			if (!TextUtils.isEmpty(_userpwd) && !_defaultlogin && _verifys != null && _loginindex < _verifys.size()) {
				for (int i = _loginindex; i < _verifys.size(); i++) {
					if (_verifys.get(i) != null && _verifys.get(i).getEnable()) {
						_loginindex = i + 1;
						_verifys.get(i).setListener(this);
						if (_loginview != null) {
							_loginview.removeAllViews();
							_verifys.get(i).setBodyView(_loginview);
							_verifys.get(i).showVerify();
							show = true;
							break;
						}
					}
				}
			}
			if (!show) {
				if (_bodyview != null) {
					_bodyview.removeAllViews();
					setTips("请输入登录信息");
					onLoginUI(_bodyview, 0, _username, TextUtils.isEmpty(_userpwd) ? null : _randompwd, _lockPassword, _autoLogin);
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Falls back to typed passwords. It marks the default login so verifiers are skipped, forgets
	 * both password fields, shows the tip for 2 seconds and redraws the form with an empty
	 * password.
	 */
	private void doPwdVerify(String tips) {
		try {
			_defaultlogin = true;
			_pwdstring = null;
			_userpwd = null;
			setTips(tips, 2000);
			if (_bodyview != null) {
				_bodyview.removeAllViews();
				onLoginUI(_bodyview, 0, _username, null, _lockPassword, _autoLogin);
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Shows the first enabled verifier whose getName matches. It returns false when none matches
	 * or the matching one is disabled, and onLoginVerifyFinish then falls back to the password
	 * form.
	 */
	private boolean doVerify(String name) {
		boolean flag = false;
		try {
			if (_verifys != null && !TextUtils.isEmpty(name)) {
				for (int i = 0; i < _verifys.size(); i++) {
					if (name.equals(_verifys.get(i).getName())) {
						if (_verifys.get(i).getEnable()) {
							_verifys.get(i).setListener(this);
							if (_loginview != null) {
								_loginview.removeAllViews();
								_verifys.get(i).setBodyView(_loginview);
								_verifys.get(i).showVerify();
							}
							flag = true;
							break;
						}
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
		return flag;
	}

	/**
	 * Runs after the network check or update. Unless the default login flag is set, it shows the
	 * next enabled verifier after the cursor and returns; the verifier's result comes back through
	 * onLoginVerifyFinish. With no verifier left, or when skipping them, it starts the server
	 * login.
	 */
	private void dologin() {
		try {
			if (_verifys != null) {
				if (_loginindex >= _verifys.size()) {
					_loginindex = 0;
				}
				if (_defaultlogin == false) {
					for (int i = _loginindex; i < _verifys.size(); i++) {
						if (_verifys.get(i) != null && _verifys.get(i).getEnable()) {
							_loginindex = i + 1;
							_verifys.get(i).setListener(this);
							if (_loginview != null) {
								_loginview.removeAllViews();
								_verifys.get(i).setBodyView(_loginview);
								_verifys.get(i).showVerify();
								return;
							}
						}
					}
				}
			}
			doLoginTask();
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Called by the subclass form. An empty name or password redraws the form with a tip.
	 * Otherwise it stores the values, resolves the random string through getPassword, passes the
	 * credentials to every verifier and starts initClient.
	 */
	public void login(String username, String pwd, boolean remeberpwd, boolean autologin) {
		try {
			if (TextUtils.isEmpty(username)) {
				setTips("请输入用户名");
				onLoginUI(_bodyview, 0, username, pwd, remeberpwd, autologin);
			} else if (TextUtils.isEmpty(pwd)) {
				setTips("请输入密码");
				onLoginUI(_bodyview, 0, username, pwd, remeberpwd, autologin);
			} else {
				_defaultlogin = true;
				_username = username;
				_pwdstring = pwd;
				_lockPassword = remeberpwd;
				_userpwd = getPassword(_username, _pwdstring);
				_autoLogin = autologin;
				if (_verifys != null) {
					for (int i = 0; i < _verifys.size(); i++) {
						_verifys.get(i).setUserInfo(_username, _userpwd, _lockPassword, _autoLogin);
					}
				}
				initClient();
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Online, the call runs as a task and reports through message 1, with the default failure text
	 * when no bean comes back. Offline, the password was already checked locally, so the
	 * credentials are saved and onLoginFinish runs directly.
	 */
	protected void doLoginTask() {
		if (!_offlinelogin) {
			FrameworkManager.getInstance().doTask(new Runnable() {

				public void run() {
					int result = 0;
					String error = "登录失败";
					EntityBean bean = null;
					try {
						if (_handler != null) {
							Message msg = _handler.obtainMessage();
							if (msg != null) {
								msg.what = -3;
								msg.obj = "开始登录验证";
								_handler.sendMessage(msg);
							}
						}
						if (_logincalllistener != null) {
							bean = _logincalllistener.onLoginCall(_username, _userpwd, _sysname, _sysarea);
						} else {
							bean = Global.getInstance().call("app_areaSystemlogin", EntityBean.class, new String[]{_username, FrameworkManager.getInstance().MD5Encrypt(_userpwd), _sysname, null, null, _sysarea});
						}
						if (bean != null) {
							result = bean.getInt("result", 0);
							error = bean.getString("error");
							if (1 == result) {
								saveLogin();
							}
						}
					} catch (Exception err) {
					} finally {
						if (_handler != null) {
							// When a custom login listener returned null or threw, no message 1 is
							// posted, so the screen stays as it was.
							if (_logincalllistener == null || bean != null) {
								Message msg = _handler.obtainMessage();
								if (msg != null) {
									msg.what = 1;
									msg.arg1 = result;
									msg.obj = error;
									_handler.sendMessage(msg);
								}
							}
						}
					}
				}
			});
		} else {
			saveLoginInfo();
			onLoginFinish();// 登录账号及密码都验证通过的情况的回调
		}

	}

	/**
	 * Kept locally for LAppUpdate and also passed to FrameworkManager.
	 */
	protected void setFileProvider(String value) {
		_fileProvider = value;
		FrameworkManager.getInstance().setFileProvider(value);
	}

	protected void setDevingResId(int value) {
		FrameworkManager.getInstance().setDevingResId(value);
	}

	protected void setQueryResId(int value) {
		FrameworkManager.getInstance().setQueryResId(value);
	}

	protected void setNothingResId(int value) {
		FrameworkManager.getInstance().setNothingResId(value);
	}

	/**
	 * The order matters: window setup comes before super.onCreate, metrics before the UI, tables
	 * before anything reads them, and initGlobal before initLoginSettingInfo so that the saved
	 * server URL wins. The helpers are started only after the UI and database are ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			_onstop = false;

			init();

			super.onCreate(savedInstanceState);

			initDeviceInfo();

			LLoginLaunchHelper.getInstance().init(this);

			LKeyboardHelper.getInstance().init(this);

			initGlobal();

			createDataTable();

			initUI();

			initFrameworkManager();

			initLoginUserInfo();

			initLoginSettingInfo();

			// Registers run() with the client's update tasks; onDestroy removes it again.
			Global.getInstance().getClient().addUpdateTask(this);

			LDeviceHelper.getInstance().init(this);
			LNetHelper.getInstance().init(this);
			LogHelper.getInstance().init(this);
			LCrashHelper.getInstance().init(this);
		} catch (Exception err) {
		} finally {
		}
	}

	public abstract void onLoginFinish();

	public abstract void onLoginUI(LinearLayout bodyview, int verify, String username, String pwd, boolean rememberpwd, boolean autologin);

	/**
	 * Shows a background-running toast unless a login succeeded or back/home was pressed first.
	 */
	@Override
	protected void onPause() {
		if (_showToast) {
			Toast.makeText(LLoginActivity.this, LDeviceHelper.getInstance().getAppName() + "进入后台运行", Toast.LENGTH_LONG).show();
		}
		super.onPause();
	}

	/**
	 * Back or home turns the pause toast off. Back is then offered to the key-back listeners
	 * newest first, and the first that returns true consumes it; otherwise the activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
				_showToast = false;

			}
			if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
				if (_keybacklist != null) {
					for (int i = _keybacklist.size() - 1; i >= 0; i--) {
						if (_keybacklist.get(i).onLKeyBack(keyCode, event)) {
							return true;
						}
					}
				}
				finish();
				return true;
			}
		} catch (Exception err) {
		} finally {
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops and drops all verifiers and unregisters the update task before the views are released.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (_verifys != null) {
				for (int i = 0; i < _verifys.size(); i++) {
					_verifys.get(i).stop();
				}
				_verifys.clear();
				_verifys = null;
			}
			Global.getInstance().getClient().removeUpdateTask(this);
			if (_loginview != null) {
				_loginview.removeAllViews();
				_loginview.setVisibility(View.GONE);
				_loginview = null;
			}
			_mainview = null;
			_bodyview = null;
			_tipsview = null;
			_copyrightview = null;
			super.onDestroy();
			if (_killprocess) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception err) {
		} finally {
		}
	}

	@Override
	public void onLoginVerifyShowTips(String tips) {
		setTips(tips);
	}

	/**
	 * The cursor reset makes the relogin triggered from onResume start again at the first
	 * verifier.
	 */
	@Override
	protected void onStop() {
		_onstop = true;
		_loginindex = 0;
		stopVerify();
		super.onStop();
	}

	/**
	 * After a stop, it schedules message 2 to restart verification unless the update check
	 * returned -1. In debug mode it also logs the launching intent.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			if (_onstop) {
				_onstop = false;
				if (-1 != _updateStatus) {
					if (_handler != null)
						_handler.sendEmptyMessageDelayed(2, 100);
				}
			}
			_intent = getIntent();
			if (_intent != null) {
				if (FrameworkManager.getInstance().getDebug()) {
					LogHelper.getInstance().i(getClass(), "intent receve: type=" + _intent.getType() + " activity=" + _intent.getAction());
					if (_intent.hasExtra("type") && _intent.hasExtra("clsname")) {
						LogHelper.getInstance().i(getClass(), "intent extra type=" + _intent.getIntExtra("type", 0) + " resname=" + _intent.getStringExtra("resname") + " clsname=" + _intent.getStringExtra("clsname") + " params=" + _intent.getStringExtra("params"));
					}
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		_intent = intent;
		if (intent != null) {
			if (FrameworkManager.getInstance().getDebug()) {
				LogHelper.getInstance().i(getClass(), "intent receve: type=" + intent.getType() + " activity=" + intent.getAction());
				if (intent.hasExtra("type") && intent.hasExtra("clsname")) {
					LogHelper.getInstance().i(getClass(), "intent extra type=" + intent.getIntExtra("type", 0) + " resname=" + intent.getStringExtra("resname") + " clsname=" + intent.getStringExtra("clsname") + " params=" + intent.getStringExtra("params"));
				}
			}
		}
	}

	/**
	 * Returns the intent from the last onResume or onNewIntent, or a new empty one when none has
	 * been seen.
	 */
	public Intent getMainIntent() {
		try {
			if (_intent == null) {
				_intent = new Intent();
			}
		} catch (Exception err) {
		} finally {
		}
		return _intent;
	}

	/**
	 * Dispatches on verifysource. 0 and 2 fall back to the password form unless stopped. 1 with
	 * flag true moves to the next verifier, and with flag false goes straight to the server call.
	 * 3 and 4 switch to the verifiers named "FingerprinLogin" and "FaceLogin", falling back to the
	 * form if those are missing or disabled.
	 */
	@Override
	public void onLoginVerifyFinish(boolean flag, int verifysource, String pwd) {
		try {
			_defaultlogin = false;
			switch (verifysource) {
				case 0:
					if (!_onstop) {
						doPwdVerify("用户密码登录");
					}
					break;
				case 1:
					if (flag) {
						dologin();
					} else {
						doLoginTask();
					}
					break;
				case 2:
					if (!_onstop) {
						doPwdVerify("用户密码登录");
					}
					break;
				case 3:
					if (!doVerify("FingerprinLogin")) {
						doPwdVerify("指纹登录失败，请注册后再试");
					}
					break;
				case 4:
					if (!doVerify("FaceLogin")) {
						doPwdVerify("扫脸登录失败，请注册后再试");
					}
					break;
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Handles only request code 1. A denied permission that no longer shows a rationale sends the
	 * user to the settings screen and stops there. Other denials trigger a new request, and when
	 * everything is granted the helper is finished.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (1 == requestCode) {
				boolean request = false;
				if (grantResults != null) {
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							request = true;
							if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
								LPermissionHelper.getInstance().startSettings(LLoginActivity.this);
								return;
							}
						}
					}
				}
				if (request) {
					LPermissionHelper.getInstance().requestPermission(this);
				} else {
					LPermissionHelper.getInstance().finish();
				}
			}
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Forwards every activity result to FrameworkManager as an OnActivityResult event.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.OnActivityResult, requestCode, resultCode, data);
		} catch (Exception err) {
		} finally {
		}
	}

	/**
	 * Called through the client's update task; it only posts message 3 so that initUpdateUI runs
	 * on the handler's thread.
	 */
	@Override
	public void run() {
		try {
			if (_handler != null)
				_handler.sendEmptyMessage(3);
		} catch (Exception err) {
		} finally {
		}
	}
}
