/*
 * Acts as the single shared manager for the framework's parts. It keeps named remote clients, a
 * background thread pool, display and login settings, LS message listeners, and the stack of forms
 * shown over a main layout. Forms are framed views added to the main layout, ordered by sortForms,
 * and closed by view, level or back key. Module rows in the local database drive download flags,
 * unpacking, and dex loading of plugin classes. setMainLayout must be called before showForm can
 * show anything, and initWebView must be called before the device id lookup can work.
 */
package com.quarador.android;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.LEAP.Base.Service.HttpClient3;
import com.quarador.LEAP.Base.Service.RestClient;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.moduleInstallTable;
import com.quarador.android.database.table.moduleTable;

import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import dalvik.system.DexClassLoader;

public class FrameworkManager {

	/**
	 * Key for both DESEncrypt and DESDeEncrypt; text encrypted under one key can only be decrypted
	 * with the same key, so changing it makes stored values unreadable.
	 */
	private static final String DES_KEY = "quarador";

	private static FrameworkManager _instance = null;

	/**
	 * Clients by name; every read and write of this map happens under the map's own lock.
	 */
	private final Map<String, IClient> _clients = new HashMap<String, IClient>();
	private final Map<String, RestClient> _restClients = new HashMap<String, RestClient>();
	/**
	 * Name used by the no-argument getClient and getServerUrl.
	 */
	private String _defaultClientName = "leap";
	private String _restClientName = "leap";
	private String _clusterServerUrl = null;
	/**
	 * Local clock minus server clock, in milliseconds, subtracted by getServerTime.
	 */
	private long _serverTimeInterval = 0L;
	/**
	 * Cached pool: idle threads are reused and a new thread is started when all are busy, so a
	 * task never waits behind another one.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool();

	private boolean _debug = false;
	private String _appdir = "quarador";
	private float _density = 1f;
	private int _winwidth = 0;
	private int _winheight = 0;
	private UserInfo _userInfo = null;

	private int _devingResId = 0;
	private int _nothingResId = 0;
	private int _queryResId = 0;
	/**
	 * Title bar defaults, returned by the getters until the setters replace them; the colors are
	 * ARGB ints with full alpha.
	 */
	private int _formTitleColor = 0xFF2296E7;
	private float _formTitleHeight = 46f;
	private int _formTitleTextColor = 0xFFFFFFFF;
	private float _formTitleTextSize = 18f;

	/**
	 * Double-checked locking creates the single instance on first use.
	 */
	public static FrameworkManager getInstance() {
		if (_instance == null) {
			synchronized (FrameworkManager.class) {
				if (_instance == null) {
					_instance = new FrameworkManager();
				}
			}
		}
		return _instance;
	}

	/************ 远程服务客户端 *************/
	public void addClient(String name, String serviceName, String url) {
		// Creates the client on first use and afterwards only changes its URL, so an existing
		// client object keeps its state; the service name is set in both cases.
		synchronized (_clients) {
			IClient client = _clients.get(name);
			if (client == null) {
				client = new HttpClient3(url);
				_clients.put(name, client);
			} else {
				client.setServerUrl(url);
			}
			client.setServiceName(serviceName);
		}
	}

	public IClient getClient() {
		return getClient(_defaultClientName);
	}

	/**
	 * Never returns null: an unknown name gets a new client with no URL and service name "leap",
	 * stored so that later calls return the same object.
	 */
	public IClient getClient(String name) {
		synchronized (_clients) {
			IClient client = _clients.get(name);
			if (client == null) {
				client = new HttpClient3(null);
				client.setServiceName("leap");
				_clients.put(name, client);
			}
			return client;
		}
	}

	/**
	 * The client is destroyed after removal; a later getClient with the same name builds a fresh
	 * client with no URL.
	 */
	public void removeClient(String name) {
		synchronized (_clients) {
			IClient client = _clients.remove(name);
			if (client != null) {
				client.destroy();
			}
		}
	}

	public void setDefaultClientName(String name) {
		_defaultClientName = name;
	}

	/**
	 * Calls reset on every registered client while holding the map lock, so no client is added or
	 * removed during the loop.
	 */
	public void restClient() {
		synchronized (_clients) {
			for (IClient client : _clients.values()) {
				client.reset();
			}
		}
	}

	/**
	 * Goes through getClient, so asking for an unknown default name registers an empty client as a
	 * side effect.
	 */
	public String getServerUrl() {
		return getClient().getServerUrl();
	}

	public String getServerUrl(String name) {
		return getClient(name).getServerUrl();
	}

	public void setClusterServerUrl(String url) {
		_clusterServerUrl = url;
	}

	public String getClusterServerUrl() {
		return _clusterServerUrl;
	}

	/**
	 * Uses the same create-or-update rule as addClient, but for REST clients.
	 */
	public void addRestClient(String name, String url) {
		synchronized (_restClients) {
			RestClient client = _restClients.get(name);
			if (client == null) {
				_restClients.put(name, new RestClient(url));
			} else {
				client.setServerUrl(url);
			}
		}
	}

	/**
	 * Unlike getClient, returns null for an unknown name.
	 */
	public RestClient getRestClient(String name) {
		synchronized (_restClients) {
			return _restClients.get(name);
		}
	}

	public void setRestClientName(String name) {
		_restClientName = name;
	}

	/************ 服务器时间 *************/
	public void setServerTimeInterval(long interval) {
		_serverTimeInterval = interval;
	}

	/**
	 * Example: a local time of 10000 with an interval of 2000 gives 8000.
	 */
	public long getServerTime() {
		return System.currentTimeMillis() - _serverTimeInterval;
	}

	/************ 任务 *************/
	public void doTask(Runnable task) {
		_executor.execute(task);
	}

	public boolean getDebug() {
		return _debug;
	}

	/************ 加密与序列化 *************/
	public String MD5Encrypt(String value) {
		// Returns the MD5 digest as lowercase hex, always 32 chars; any failure, including a null
		// value, returns null.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(value.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Uses DES in ECB mode with PKCS5 padding, then Base64 without line breaks. For example, 5
	 * input bytes pad to one 8-byte block, which gives 12 Base64 chars, and 8 input bytes pad to
	 * two blocks, which gives 24 chars. Any failure returns null.
	 */
	public String DESEncrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
			return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Exact inverse of DESEncrypt with the same key; bad Base64, bad padding or a null value all
	 * return null.
	 */
	public String DESDeEncrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
			return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
		}
		return null;
	}

	public String Serialize(Object obj) {
		return LSerializeHelper.getInstance().Serialize(obj);
	}

	/**
	 * Typed variant; unlike JSONSerializer.DeSerialize, it does not catch exceptions from the
	 * helper.
	 */
	public <T> T DeSerialize(String text, Class<T> cls) {
		return LSerializeHelper.getInstance().DeSerialize(text, cls);
	}

	/************ 窗口与目录 *************/
	public String getAppdir() {
		return _appdir;
	}

	public void setAppdir(String dir) {
		_appdir = dir;
	}

	public float getDensity() {
		return _density;
	}

	public void setDensity(float density) {
		_density = density;
	}

	public int getWinwidth() {
		return _winwidth;
	}

	public void setWinwidth(int width) {
		_winwidth = width;
	}

	public int getWinheight() {
		return _winheight;
	}

	public void setWinheight(int height) {
		_winheight = height;
	}

	/************ 用户与框架资源 *************/
	public UserInfo getUserInfo() {
		return _userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		_userInfo = userInfo;
	}

	public int getDevingResId() {
		return _devingResId;
	}

	public void setDevingResId(int resId) {
		_devingResId = resId;
	}

	public int getNothingResId() {
		return _nothingResId;
	}

	public void setNothingResId(int resId) {
		_nothingResId = resId;
	}

	public int getQueryResId() {
		return _queryResId;
	}

	public void setQueryResId(int resId) {
		_queryResId = resId;
	}

	public int getFormTitleColor() {
		return _formTitleColor;
	}

	public void setFormTitleColor(int color) {
		_formTitleColor = color;
	}

	public float getFormTitleHeight() {
		return _formTitleHeight;
	}

	public void setFormTitleHeight(float height) {
		_formTitleHeight = height;
	}

	public int getFormTitleTextColor() {
		return _formTitleTextColor;
	}

	public void setFormTitleTextColor(int color) {
		_formTitleTextColor = color;
	}

	public float getFormTitleTextSize() {
		return _formTitleTextSize;
	}

	public void setFormTitleTextSize(float size) {
		_formTitleTextSize = size;
	}

	/************ 窗体、消息、模块与缓存 *************/
	private Context _context = null;
	private RelativeLayout _mainLayout = null;
	/**
	 * Forms currently tracked; their list order decides stacking, because sortForms brings later
	 * entries to the front later.
	 */
	private final List<Form> _forms = new ArrayList<Form>();
	/**
	 * Left, top, right and bottom values that layoutForm adds to every form's own margins.
	 */
	private final int[] _formMargin = new int[]{0, 0, 0, 0};
	/**
	 * Extra left, top, right and bottom offsets, applied only when indenting is enabled both here
	 * and by the form.
	 */
	private final int[] _formIndent = new int[]{0, 0, 0, 0};
	private boolean _formIndentEnable = false;
	/**
	 * This list and _lsIdListeners are both guarded by this list's lock.
	 */
	private final List<ILSMsgListener> _lsListeners = new ArrayList<ILSMsgListener>();
	private final Map<Integer, List<ILSMsgListener>> _lsIdListeners = new HashMap<Integer, List<ILSMsgListener>>();
	private final List<ILKeyBackListener> _keyBackListeners = new ArrayList<ILKeyBackListener>();
	private final Map<String, IWebService> _webServices = new HashMap<String, IWebService>();
	private final List<String> _moduleDefinitions = new ArrayList<String>();
	private int _statusBarHeight = 0;
	private String _userName = null;
	private String _passWord = null;
	private String _loginSystemName = null;
	private String _loginSystemArea = null;
	private long _loginTime = 0L;
	private boolean _offlineLogin = false;
	private String _resourceName = null;
	private String _widgetResourceName = null;
	private String _updateResourceName = null;
	private String _zxingResourceName = null;
	private String _fileProvider = null;
	private boolean _downloadResources = true;
	private boolean _deviceVerification = false;
	private int _serverUpdateImageResource = 0;
	/**
	 * Default server update texts, returned by the getters until the setters replace them.
	 */
	private String _serverUpdateTitle = "系统维护中";
	private String _serverUpdateContent = "服务器正在升级维护，请稍后再试";
	private String _serverUpdateTelText = null;
	private String _serverUpdateTel = null;
	private String _shareModule = null;
	private String _shareClass = null;
	private String _weexActivity = null;
	private String _webView = null;
	private WebCore _webCore = null;
	private int _leapVersionCode = 0;
	private int _screenOrientation = 0;
	private boolean _normalExit = false;
	private String _waterMarkText = null;

	public void setWebView(String classname) {
		_webView = classname;
	}

	public void setWebCore(WebCore core) {
		_webCore = core;
	}

	public void setLeapVersionCode(int value) {
		_leapVersionCode = value;
	}

	public void setShareInfo(String module, String cls) {
		_shareModule = module;
		_shareClass = cls;
	}

	public void setWeexActivity(String cls) {
		_weexActivity = cls;
	}

	public void setDeviceVerificationEnable(boolean enable) {
		_deviceVerification = enable;
	}

	public boolean getDeviceVerificationEnable() {
		return _deviceVerification;
	}

	public void setDownloadResources(boolean value) {
		_downloadResources = value;
	}

	public boolean getDownloadResources() {
		return _downloadResources;
	}

	public void setFileProvider(String value) {
		_fileProvider = value;
	}

	public String getFileProvider() {
		return _fileProvider;
	}

	public void setResourceName(String name) {
		_resourceName = name;
	}

	public String getResourceName() {
		return _resourceName;
	}

	public void setWidgetResourceName(String name) {
		_widgetResourceName = name;
	}

	public String getWidgetResourceName() {
		return _widgetResourceName;
	}

	public void setUpdateResourceName(String name) {
		_updateResourceName = name;
	}

	public String getUpdateResourceName() {
		return _updateResourceName;
	}

	public void setZxingResourceName(String name) {
		_zxingResourceName = name;
	}

	public String getZxingResourceName() {
		return _zxingResourceName;
	}

	/**
	 * Ignores null and names already present, so each name appears once, in insertion order.
	 */
	public void addModuleDefinition(String name) {
		if (name != null && !_moduleDefinitions.contains(name))
			_moduleDefinitions.add(name);
	}

	/**
	 * Returns the live list, so changes made by callers affect the stored definitions.
	 */
	public List<String> getModuleDefinition() {
		return _moduleDefinitions;
	}

	public void setServerUpdateImageResource(int resId) {
		_serverUpdateImageResource = resId;
	}

	public int getServerUpdateImageResource() {
		return _serverUpdateImageResource;
	}

	public void setServerUpdateTitle(String value) {
		_serverUpdateTitle = value;
	}

	public String getServerUpdateTitle() {
		return _serverUpdateTitle;
	}

	public void setServerUpdateContent(String value) {
		_serverUpdateContent = value;
	}

	public String getServerUpdateContent() {
		return _serverUpdateContent;
	}

	public void setServerUpdateTelText(String value) {
		_serverUpdateTelText = value;
	}

	public String getServerUpdateTelText() {
		return _serverUpdateTelText;
	}

	public void setServerUpdateTel(String value) {
		_serverUpdateTel = value;
	}

	public String getServerUpdateTel() {
		return _serverUpdateTel;
	}

	public void setUserName(String value) {
		_userName = value;
	}

	public String getUserName() {
		return _userName;
	}

	public void setPassWord(String value) {
		_passWord = value;
	}

	public String getPassWord() {
		return _passWord;
	}

	public void setLoginSystemName(String value) {
		_loginSystemName = value;
	}

	public String getLoginSystemName() {
		return _loginSystemName;
	}

	public void setLoginSystemArea(String value) {
		_loginSystemArea = value;
	}

	public String getLoginSystemArea() {
		return _loginSystemArea;
	}

	public void setLoginTime(long time) {
		_loginTime = time;
	}

	public void setOfflineLogin(boolean value) {
		_offlineLogin = value;
	}

	/**
	 * 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
	 */
	public long getLoginTimeOut() {
		return 30 * 60 * 1000L;
	}

	/**
	 * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
	 */
	public long getLogTimeOut() {
		return 7 * 24 * 60 * 60 * 1000L;
	}

	public boolean getExportDatas() {
		return false;
	}

	/**
	 * Reads ANDROID_ID through the context stored by initWebView; before that call the context is
	 * null, and the resulting exception yields null.
	 */
	public String getDeviceId_2() {
		try {
			return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return null;
	}

	public int getBorderLineColor() {
		return 0xFFDDDDDD;
	}

	public int getBorderLineAlpha() {
		return 255;
	}

	public void setStatusBarHeight(int height) {
		_statusBarHeight = height;
	}

	public int getStatusBarHeight() {
		return _statusBarHeight;
	}

	public void setScreenOrientation(int orientation) {
		_screenOrientation = orientation;
	}

	public void setNormalExit(boolean value) {
		_normalExit = value;
	}

	public void setWaterMarkText(String text) {
		_waterMarkText = text;
	}

	public List<ILKeyBackListener> getKeyBackListeners() {
		return _keyBackListeners;
	}

	/**
	 * Keeps the application context rather than the given one, so this long-lived manager does not
	 * hold on to an activity.
	 */
	public void initWebView(Context context, int type) {
		_context = context.getApplicationContext();
	}

	/**
	 * A later registration under the same name replaces the earlier service.
	 */
	public void regWebService(String name, IWebService service) {
		_webServices.put(name, service);
	}

	/**
	 * Does nothing for an unregistered service. Otherwise the service runs on a pool thread, and
	 * any exception becomes a null result; the named function is then called on the main thread. A
	 * String result is passed as is, and other objects are serialized first, then quoted. For
	 * example, fn cb with result ok gives cb("ok"), and a null result gives cb("").
	 */
	public void callWebService(final IWebView webView, final EntityBean bean, String service, final String params, final String fn) {
		final IWebService webService = _webServices.get(service);
		if (webService == null)
			return;
		doTask(new Runnable() {

			@Override
			public void run() {
				Object result = null;
				try {
					result = webService.call(webView, bean, params);
				} catch (Exception e) {
				}
				if (webView == null || TextUtils.isEmpty(fn))
					return;
				final String script = fn + "(" + JSONObject.quote(result == null || result instanceof String ? (String) result : Serialize(result)) + ")";
				// Hands the script to the main thread, because the surrounding code runs on a pool
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						webView.evaluateJavascript(script, null);
					}
				});
			}
		});
	}

	// LS 消息
	public void addILSMsgListener(ILSMsgListener listener) {
		// Registers the listener for every message id; a null or already registered listener is
		// ignored.
		synchronized (_lsListeners) {
			if (listener != null && !_lsListeners.contains(listener))
				_lsListeners.add(listener);
		}
	}

	/**
	 * Registers the listener for one id only; the per-id list is created on demand, even when the
	 * listener is null.
	 */
	public void addILSMsgListener(int what, ILSMsgListener listener) {
		synchronized (_lsListeners) {
			List<ILSMsgListener> list = _lsIdListeners.get(what);
			if (list == null) {
				list = new ArrayList<ILSMsgListener>();
				_lsIdListeners.put(what, list);
			}
			if (listener != null && !list.contains(listener))
				list.add(listener);
		}
	}

	/**
	 * Removes the listener from the global list and from every per-id list, and leaves empty
	 * per-id lists in place.
	 */
	public void removeILSMsgListener(ILSMsgListener listener) {
		synchronized (_lsListeners) {
			_lsListeners.remove(listener);
			for (List<ILSMsgListener> list : _lsIdListeners.values())
				list.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the lock and calls them outside it, so a listener may add or
	 * remove listeners while it handles a message. Per-id listeners run before global ones, and
	 * all of them run. The first non-null reply is returned, and exceptions are skipped: replies
	 * null, "a", "b" give "a". A listener registered both ways is called twice.
	 */
	public <T> Object LSMsgCall(int what, T... args) {
		List<ILSMsgListener> list = new ArrayList<ILSMsgListener>();
		synchronized (_lsListeners) {
			if (_lsIdListeners.get(what) != null)
				list.addAll(_lsIdListeners.get(what));
			list.addAll(_lsListeners);
		}
		Object ret = null;
		for (int i = 0; i < list.size(); i++) {
			try {
				Object o = list.get(i).onLSMsg(what, args);
				if (ret == null)
					ret = o;
			} catch (Exception e) {
			}
		}
		return ret;
	}

	// 窗体
	public void setMainLayout(RelativeLayout layout) {
		_mainLayout = layout;
		// Forgets all tracked forms without closing them or sending them any message.
		_forms.clear();
	}

	public void setFormMargin(int left, int top, int right, int bottom) {
		_formMargin[0] = left;
		_formMargin[1] = top;
		_formMargin[2] = right;
		_formMargin[3] = bottom;
	}

	public void setFormIndent(int left, int top, int right, int bottom) {
		_formIndent[0] = left;
		_formIndent[1] = top;
		_formIndent[2] = right;
		_formIndent[3] = bottom;
	}

	public void setFormIndentEnable(boolean enable) {
		_formIndentEnable = enable;
	}

	public boolean getFormIndentEnable() {
		return _formIndentEnable;
	}

	/**
	 * Matches the view by identity; a view is tracked by at most one form because showForm reuses
	 * an existing one.
	 */
	Form getForm(LFView view) {
		for (int i = 0; i < _forms.size(); i++) {
			if (_forms.get(i).getView() == view)
				return _forms.get(i);
		}
		return null;
	}

	/**
	 * Searches from the end so that, among forms sharing a level, the one latest in list order
	 * wins.
	 */
	private Form getForm(int level) {
		for (int i = _forms.size() - 1; i >= 0; i--) {
			if (_forms.get(i).getLevel() == level)
				return _forms.get(i);
		}
		return null;
	}

	/**
	 * Builds the frame layout params from the view's FormParameter, or from defaults when it has
	 * none. A zero width or height becomes -1, which means match parent. Margins add the form's
	 * own value, the global margin and, if enabled, the indent: left 10, margin 5 and indent 20
	 * give 35.
	 */
	private void layoutForm(Form form) {
		FormParameter p = form.getView().getFormParameter();
		if (p == null)
			p = new FormParameter();
		boolean indent = _formIndentEnable && p.getIndentEnable();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(p.getWidth() != 0 ? p.getWidth() : -1, p.getHeight() != 0 ? p.getHeight() : -1, p.getGravity());
		lp.setMargins(p.getLeft() + _formMargin[0] + (indent ? _formIndent[0] : 0), p.getTop() + _formMargin[1] + (indent ? _formIndent[1] : 0), p.getRight() + _formMargin[2] + (indent ? _formIndent[2] : 0), p.getBottom() + _formMargin[3] + (indent ? _formIndent[3] : 0));
		// A set initial location replaces the gravity with top-left and discards all margins
		// computed above, so the view is placed at that exact point.
		if (p.getInitialLocationX() != -1 && p.getInitialLocationY() != -1) {
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins((int) p.getInitialLocationX(), (int) p.getInitialLocationY(), 0, 0);
		}
		View view = form.getView().getView();
		if (view != null) {
			// A view still attached elsewhere must be detached first, because Android throws when
			// adding a view that already has a parent.
			if (view.getParent() != form.getFrame()) {
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup) view.getParent()).removeView(view);
				form.getFrame().addView(view, lp);
			} else {
				view.setLayoutParams(lp);
			}
		}
		form.getFrame().setBackgroundColor(p.getColor());
		// A negative alpha leaves the background as the color set it; setBackgroundColor gives the
		// frame a drawable for the alpha to act on.
		if (p.getAlpha() >= 0 && form.getFrame().getBackground() != null)
			form.getFrame().getBackground().setAlpha(p.getAlpha());
	}

	/**
	 * Sorts with FormSort, then brings every frame to the front in list order, so the last one
	 * ends on top. A second pass lifts forms marked top-from above all others while keeping their
	 * relative order.
	 */
	private void sortForms() {
		Collections.sort(_forms, new FormSort());
		for (int i = 0; i < _forms.size(); i++) {
			_forms.get(i).getFrame().bringToFront();
		}
		for (int i = 0; i < _forms.size(); i++) {
			if (_forms.get(i).getView().getTopFrom())
				_forms.get(i).getFrame().bringToFront();
		}
	}

	/**
	 * Does nothing without a view or a main layout, and swallows any exception. initOnce is called
	 * on every show, so the view must guard its own one-time work. A view that is already tracked
	 * keeps its frame and only gets a new level, a new time stamp and visibility before layout and
	 * sorting.
	 */
	public void showForm(Context context, final LFView view, int level) {
		try {
			if (view == null || _mainLayout == null)
				return;
			view.initOnce();
			Form form = getForm(view);
			if (form == null) {
				FrameLayout frame = new FrameLayout(context);
				form = new Form(view, frame, level);
				// Clicks that reach the frame itself close the form without destroying the view,
				// when the view asks for that.
				frame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (view.getCloseFormOnOutsideClick())
							closeForm(view, false);
					}
				});
				// Must come after setOnClickListener, which makes the frame clickable; without
				// intercepting, touches pass through to whatever lies below.
				frame.setClickable(view.getInterceptEvent());
				_mainLayout.addView(frame, new RelativeLayout.LayoutParams(-1, -1));
				_forms.add(form);
			} else {
				form.setLevel(level);
				form.getFrame().setVisibility(View.VISIBLE);
			}
			layoutForm(form);
			sortForms();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the form from tracking and from the layout, empties its frame, then sends the view
	 * FormClose with the destroy flag. OnDestroy runs after that message, and only when destroy is
	 * true. An untracked view is ignored.
	 */
	void closeForm(LFView view, boolean destroy) {
		Form form = getForm(view);
		if (form != null) {
			_forms.remove(form);
			if (_mainLayout != null)
				_mainLayout.removeView(form.getFrame());
			form.getFrame().removeAllViews();
			view.LFMsgCall(GlobalEventCode.FormClose, destroy);
			if (destroy)
				view.OnDestroy();
		}
	}

	/**
	 * Repeats until no form has the level, since several forms may share one; each pass removes a
	 * form, so the loop ends.
	 */
	public void closeForm(int level, boolean destroy) {
		Form form = getForm(level);
		while (form != null) {
			closeForm(form.getView(), destroy);
			form = getForm(level);
		}
	}

	/**
	 * Counts any tracked form that closes on the back key, whether or not its frame is visible.
	 */
	public boolean hasVisibleForm() {
		for (int i = 0; i < _forms.size(); i++) {
			if (_forms.get(i).getView().getBackKeyClose())
				return true;
		}
		return false;
	}

	/**
	 * Destroys only the front-most back-key form, scanning from the end of the list.
	 */
	public void closeTopForm() {
		for (int i = _forms.size() - 1; i >= 0; i--) {
			if (_forms.get(i).getView().getBackKeyClose()) {
				closeForm(_forms.get(i).getView(), true);
				return;
			}
		}
	}

	/**
	 * Always closes the last tracked form; each closeForm removes it, so the list shrinks to
	 * empty. The views are kept, not destroyed.
	 */
	public void closeAllForm() {
		while (_forms.size() > 0) {
			closeForm(_forms.get(_forms.size() - 1).getView(), false);
		}
	}

	/**
	 * Same as closeAllForm, except that each view is also destroyed.
	 */
	public void destroyAllForm() {
		while (_forms.size() > 0) {
			closeForm(_forms.get(_forms.size() - 1).getView(), true);
		}
	}

	/**
	 * Applies layout again to every form, for example after the margins or the window size change.
	 */
	public void restForms() {
		for (int i = 0; i < _forms.size(); i++) {
			layoutForm(_forms.get(i));
		}
	}

	/**
	 * Lays the forms out again only when the width or height actually changed.
	 */
	public void changeWinSize(int dw, int dh) {
		if (dw != 0 || dh != 0)
			restForms();
	}

	/**
	 * Returns the view of the latest form at that level only when it is a LinearLayout, otherwise
	 * null.
	 */
	public LinearLayout getFormBodyView(int level) {
		Form form = getForm(level);
		if (form != null && form.getView().getView() instanceof LinearLayout)
			return (LinearLayout) form.getView().getView();
		return null;
	}

	/**
	 * Measured size of the frame; it is 0 when there is no form and also before the frame has been
	 * laid out.
	 */
	public int getFormWidth(int level) {
		Form form = getForm(level);
		return form != null ? form.getFrame().getWidth() : 0;
	}

	public int getFormHeight(int level) {
		Form form = getForm(level);
		return form != null ? form.getFrame().getHeight() : 0;
	}

	public int getBodyWidth(int level) {
		LinearLayout body = getFormBodyView(level);
		return body != null ? body.getWidth() : 0;
	}

	public int getBodyHeight(int level) {
		LinearLayout body = getFormBodyView(level);
		return body != null ? body.getHeight() : 0;
	}

	// 模块
	public moduleInstallTable getModuleInstallTable(Context context, String resname, String owner) {
		// Returns the first row matching both name and owner; a query failure gives null, the same
		// as no row.
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(context, moduleInstallTable.class);
			builder.where().eq("name", resname).and().eq("owner", owner);
			return LDBHelper.queryForFirst(context, moduleInstallTable.class, builder.prepare());
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Updates the existing row or creates one; keys missing from the bean are stored as null.
	 */
	public void setModuleInstall(Context context, String resname, String owner, EntityBean bean) {
		moduleInstallTable table = getModuleInstallTable(context, resname, owner);
		if (table == null)
			table = new moduleInstallTable();
		table.setName(resname);
		table.setOwner(owner);
		table.setShowname(bean.getString("showname"));
		table.setTitle(bean.getString("title"));
		table.setMainmodulename(bean.getString("mainmodulename"));
		table.setBasemodulename(bean.getString("basemodulename"));
		table.setClasspath(bean.getString("classpath"));
		table.setDatasource(bean.getString("datasource"));
		table.setLoginparameter(bean.getString("loginparameter"));
		LDBHelper.createOrUpdate(context, moduleInstallTable.class, table);
	}

	/**
	 * Returns the newest datatime among the group's rows in ms, using descending order; it returns
	 * 0 when there is no such row or on error.
	 */
	public long getModuleDefinitionLastOneTime(Context context, String resgroupname) {
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(context, moduleTable.class);
			builder.where().eq("resgroupname", resgroupname);
			builder.orderBy("datatime", false);
			moduleTable table = LDBHelper.queryForFirst(context, moduleTable.class, builder.prepare());
			if (table != null && table.getDatatime() != null)
				return table.getDatatime().getTime();
		} catch (Exception e) {
		}
		return 0L;
	}

	public void initModuleDefinition(Context context, String resgroupname, EntityBean[] beans) {
		initModuleDefinition(context, resgroupname, beans, 0);
	}

	/**
	 * Creates or updates one row per bean, matched by id. A row is flagged for download when it is
	 * new or its vercode differs, using a null-safe comparison, and the flag is never cleared
	 * here. The creation time is set only for new rows. A base of 1 marks the row with floatother
	 * 1.
	 */
	public void initModuleDefinition(Context context, String resgroupname, EntityBean[] beans, int base) {
		for (int i = 0; beans != null && i < beans.length; i++) {
			EntityBean bean = beans[i];
			moduleTable table = LDBHelper.queryForId(context, moduleTable.class, bean.getString("id"));
			boolean download = table == null || !TextUtils.equals(table.getVercode(), bean.getString("vercode"));
			if (table == null) {
				table = new moduleTable();
				table.setId(bean.getString("id"));
				table.setCreattime(new Date());
			}
			table.setResgroupname(resgroupname);
			table.setType(bean.getInt("type", 0));
			table.setName(bean.getString("name"));
			table.setShowname(bean.getString("showname"));
			String url = bean.getString("url");
			// URLs starting with http are kept as they are, and so are empty or null ones. Others
			// are prefixed with the default client's server URL, so /m.zip becomes the server URL
			// followed by /m.zip.
			table.setUrl(TextUtils.isEmpty(url) || url.startsWith("http") ? url : getServerUrl() + url);
			table.setVercode(bean.getString("vercode"));
			table.setVersionnumber(bean.getInt("versionnumber", 0));
			table.setDatatime(bean.getTime("datatime"));
			table.setOther(bean.getString("other"));
			if (download)
				table.setRedownloadtype(1);
			if (1 == base)
				table.setFloatother(1);
			LDBHelper.createOrUpdate(context, moduleTable.class, table);
		}
	}

	/**
	 * Treats intother as a bit set for rows where it is above 0. Bit 1 deletes matching files in a
	 * sibling oat folder, and bit 2 unpacks the module. For example, intother 3 becomes 2 after
	 * the deletion and 0 once unpacking succeeds. An error stops processing of the remaining rows.
	 */
	public void installBaseModule(Context context) {
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(context, moduleTable.class);
			builder.where().gt("intother", 0);
			List<moduleTable> list = LDBHelper.query(context, moduleTable.class, builder.prepare());
			for (int i = 0; list != null && i < list.size(); i++) {
				moduleTable table = list.get(i);
				if (0 != (table.getIntother() & 1) && !TextUtils.isEmpty(table.getFilepath())) {
					// Deletes the files named after the module file in an oat folder next to it,
					// then clears bit 1 and saves, so this step runs only once.
					removeOVDex(new File(new File(table.getFilepath()).getParentFile(), "oat"), new File(table.getFilepath()).getName());
					table.setIntother(table.getIntother() & ~1);
					LDBHelper.update(context, moduleTable.class, table);
				}
				unzipModule(context, table);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the path appdir/system/weexs/name on external storage; the result depends on the
	 * current _appdir.
	 */
	private File getWeexDir(String name) {
		return new File(Environment.getExternalStorageDirectory(), _appdir + File.separator + "system" + File.separator + "weexs" + File.separator + name);
	}

	/**
	 * Acts only when bit 2 is set and a file path exists. Type 2 unpacks to the app's external
	 * icons folder, and other types unpack to the module's weex folder. Type 5 wipes that folder
	 * first, so files removed from the package do not linger. Bit 2 is cleared only after a
	 * successful unzip, so a failure is retried next time.
	 */
	private void unzipModule(Context context, moduleTable table) {
		if (0 == (table.getIntother() & 2) || TextUtils.isEmpty(table.getFilepath()))
			return;
		File dir = 2 == table.getType() ? context.getExternalFilesDir("icons") : getWeexDir(table.getName());
		if (5 == table.getType())
			deleteDir(dir);
		if (LZipHelper.getInstance().unzip(new File(table.getFilepath()), dir)) {
			table.setIntother(table.getIntother() & ~2);
			LDBHelper.update(context, moduleTable.class, table);
		}
	}

	/**
	 * Returns the first row with that name, or null on error.
	 */
	private moduleTable getModuleTable(Context context, String name) {
		QueryBuilder builder = LDBHelper.getQueryBuilder(context, moduleTable.class);
		try {
			builder.where().eq("name", name);
			return LDBHelper.queryForFirst(context, moduleTable.class, builder.prepare());
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Joins main and base into one |-separated list, so main "a" and base "b|c" give a, b and c.
	 * Each named module with a stored file path adds that path to the dex path; empty names and
	 * missing rows are skipped. No path at all means null.
	 */
	public Class<?> getModuleClass(Context context, String main, String base, String className) {
		try {
			StringBuilder path = new StringBuilder();
			String[] names = ((main != null ? main : "") + "|" + (base != null ? base : "")).split("\\|");
			for (int i = 0; i < names.length; i++) {
				moduleTable table = TextUtils.isEmpty(names[i]) ? null : getModuleTable(context, names[i]);
				String file = table != null ? table.getFilepath() : null;
				if (!TextUtils.isEmpty(file))
					path.append(path.length() > 0 ? File.pathSeparator : "").append(file);
			}
			if (path.length() == 0)
				return null;
			// Creates a new loader on every call, with the app loader as parent, so classes the
			// app already has are found there first. Any error, including a missing class, gives
			// null.
			DexClassLoader loader = new DexClassLoader(path.toString(), context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
			return loader.loadClass(className);
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Requires a public constructor that takes a Context; without one, or on any error, null is
	 * returned.
	 */
	public Object loadModule(Context context, String main, String base, String className) {
		try {
			Class<?> cls = getModuleClass(context, main, base, className);
			if (cls != null)
				return cls.getConstructor(Context.class).newInstance(context);
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Needs the weex activity name and a row for the main module. For type 5 the package is
	 * unpacked first and the URL points to a local file, with className naming a page inside the
	 * folder, or the folder itself when className is empty. Other types pass the stored URL.
	 */
	public boolean loadWeex(Context context, String main, String base, String className) {
		try {
			moduleTable table = getModuleTable(context, main);
			if (TextUtils.isEmpty(_weexActivity) || table == null)
				return false;
			String url = table.getUrl();
			if (5 == table.getType()) {
				unzipModule(context, table);
				File page = TextUtils.isEmpty(className) ? getWeexDir(table.getName()) : new File(getWeexDir(table.getName()), className);
				url = "file://" + page.getAbsolutePath();
			}
			Intent intent = new Intent();
			intent.setClassName(context, _weexActivity);
			intent.putExtra("resname", main);
			intent.putExtra("clsname", className);
			intent.putExtra("url", url);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Compares the expected value with the file's MD5, ignoring case; an empty expected value or
	 * any error gives false.
	 */
	public boolean checkMD5(String md5, String path) {
		try {
			return !TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(LEncryptHelper.getInstance().MD5Code(new File(path)));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Creates the target folder, deletes any file of the same name there, then renames; the result
	 * is whatever renameTo returns.
	 */
	public boolean moveFile(String src, String destDir) {
		File file = new File(src);
		File dir = new File(destDir);
		if (!dir.exists())
			dir.mkdirs();
		File dest = new File(dir, file.getName());
		if (dest.exists())
			dest.delete();
		return file.renameTo(dest);
	}

	/**
	 * Strips the last extension from the name, then deletes, in this folder and all folders below,
	 * every file whose name starts with that base followed by a dot: for mod.apk it deletes
	 * mod.dex and mod.vdex. A name whose only dot is its first char is used whole.
	 */
	public void removeOVDex(File dir, String name) {
		String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				removeOVDex(files[i], name);
			else if (files[i].getName().startsWith(base + "."))
				files[i].delete();
		}
	}

	public void deleteDir(String path) {
		deleteDir(new File(path));
	}

	/**
	 * Deletes the children first, because a folder can only be deleted once it is empty; a plain
	 * file passed in is also deleted. Missing paths are ignored.
	 */
	public void deleteDir(File dir) {
		if (dir == null || !dir.exists())
			return;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				deleteDir(files[i]);
			else
				files[i].delete();
		}
		dir.delete();
	}

	// 缓存
	public boolean getCleanCacheOnExit(Context context) {
		// Reads a flag from private preferences; it is false when the flag was never stored.
		return context.getSharedPreferences("FrameworkManager", Context.MODE_PRIVATE).getBoolean("cleancacheonexit", false);
	}

	/**
	 * Deletes the appdir/temp folder on external storage, together with everything in it.
	 */
	public void clearFileCache(Context context) {
		deleteDir(new File(Environment.getExternalStorageDirectory(), _appdir + File.separator + "temp"));
	}

	public void cleanCache(Context context) {
		clearFileCache(context);
		deleteDir(context.getCacheDir());
	}

	/**
	 * Deletes only the top-level files in the cache folder that were modified before the date;
	 * subfolders are left alone.
	 */
	public void cleanMarkCacheBefore(Context context, Date date) {
		File[] files = context.getCacheDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < date.getTime())
				files[i].delete();
		}
	}

	/**
	 * Clears the WebView cookie store asynchronously with no completion callback; errors are
	 * ignored.
	 */
	public void cleanCookies(Context context) {
		try {
			CookieManager.getInstance().removeAllCookies(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Destroys every form, drops the main layout and clears the per-id listeners; global listeners
	 * stay registered.
	 */
	public void onDestroy() {
		destroyAllForm();
		_mainLayout = null;
		synchronized (_lsListeners) {
			_lsIdListeners.clear();
		}
	}
}
