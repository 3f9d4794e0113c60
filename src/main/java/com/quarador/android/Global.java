/*
 * Holds the app-wide state of an Android application: login details, server and update addresses,
 * version and system identifiers, the permitted menu list and a cache of code values, all
 * reachable through getInstance(). Styling resource ids, user info, the cluster address and all
 * remote clients are not stored here; they are passed straight to FrameworkManager.getInstance().
 * Each call, download and upload method first gets an IClient and then forwards its arguments to
 * it. That client is either the default one, registered again under the name "leap" from the
 * current _serverUrl and _serviceName, or one looked up by a name the caller gives. Any exception
 * while getting or using the client becomes a null or false result, so setServerUrl has to run
 * before the default-client methods are used.
 */
package com.quarador.android;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quarador.LEAP.BO.Extend.leapcodevalue;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.ResultSet;
import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.LEAP.Base.Service.RestClient;
import com.quarador.LEAP.Base.Util.ProcessHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * @类名 Global
 * @包名 com.quarador.android
 * @功能 软件的全局变量定义处
 */
public class Global extends Application {
	/**
	 * Starts true; only isDebugger and setDebugger touch it here, and nothing else in this class
	 * reads it.
	 */
	private boolean _isdebugger = true;			// 默认测试（调试）模式
	private String _appName = null;
	/**
	 * A plain value holder; onDistory sets it back to null.
	 */
	private String _userflag = null;			// 用户标记（建议使用用户编号）
	/**
	 * Kept only in memory in this field; onDistory leaves it in place, so it outlives the reset of
	 * the other login fields.
	 */
	private String _pwd = null;					// 密码
	/**
	 * getClient() and getRestClient() read this field again on every call, so an address given to
	 * setServerUrl takes effect on the next remote call without any refresh step.
	 */
	private String _serverUrl = null;			// 服务地址
	private String _updateUrl = null;			// 升级（下载）地址
	/**
	 * Starts as "V1.0", but onDistory sets it to null rather than back to this default.
	 */
	private String _versionName = "V1.0";		// 升级时的版本名称
	/**
	 * Stays -1 until setVersionCode stores a code; nothing here checks the value.
	 */
	private int _versionCode = -1;				// 升级时版本代码
	/**
	 * getLeapAppName returns this until it is changed; it is separate from _appName, and onDistory
	 * does not reset it.
	 */
	private String _leapAppName = "BAOA";           // DB中系统对应的APP_CODE
	private String _appCode = null;             // 系统标识
	private String _appId = null;               // 系统编号
	private String _appValue = null;        // 系统用名称标识
	private String _appArea = null;       // 系统区域
	private String _systemName = null;			// 系统名称
	/**
	 * Service name given to the default "leap" client in getClient(); onDistory nulls it, and only
	 * setServiceName gives it a value again.
	 */
	private String _serviceName = "leap";        //服务名称 
	
	private int _fontType = 0;

	/**
	 * The constructor creates it empty, addMenu fills it and cleanMeun empties it; once onDistory
	 * nulls it, addMenu stops adding.
	 */
	private List<listMenuInfo> _menus = null;	

	private String _welcomeString = null;
	/**
	 * Only stored and returned; this class never opens the preferences file itself.
	 */
	private String _sharedPreferencesName = "baoaInfo"; // SharedPreferences的文件名

	private EntityBean _userCurRootOrgInfo = null;

	/**
	 * A plain integer that is set and read as given, with no range check.
	 */
	private int _msgTask = 0;
	/**
	 * Starts true; read through the method named _isHaveNet() and written by setHaveNet.
	 */
	private boolean _isHaveNet = true;
	/**
	 * Starts false and changes only through setOfflineLogin.
	 */
	private boolean _offlinelogin = false;

	/**
	 * Stored by reference as given; onDistory leaves it and _userRole in place.
	 */
	private ResultSet _userOrgInfo = null;       // 用户所有组织信息
	private String _userRole = null;             // 用户角色

	/**
	 * Filled by onCreate() or getInstance() and never cleared in this class.
	 */
	private static Global _instance = null;

	//构造函数中初始化系统菜单
	public Global() {

		// The field initializer always leaves _menus null at this point, so every new Global
		// starts with an empty menu list.
		if (_menus == null) {
			_menus = new ArrayList<listMenuInfo>();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application object the system created is the shared instance.
		_instance = this;
	}
	
	public boolean getOfflineLogin() {
		return _offlinelogin;
	}
	
	public void setOfflineLogin(boolean offlinelogin) {		
		_offlinelogin = offlinelogin;		
	}
	
	/**
	 * 系统框架组件Devings Res Id Getter
	 * 
	 * @return
	 */
	public int getDevingResId() {
		// Global keeps no field for these ids or title styles; every getter and setter goes to
		// FrameworkManager.getInstance(), and values set here are read back from there.
		return FrameworkManager.getInstance().getDevingResId();
	}
	
	/**
	 * 系统框架组件Devings Res Id Setter
	 * 
	 * @param resId
	 */
	public void setDevingResId(int resId) {
		FrameworkManager.getInstance().setDevingResId(resId);
	}

	/**
	 * 系统框架组件无数据提示内容
	 * 
	 * @return
	 */
	public int getNothingResId() {
		return FrameworkManager.getInstance().getNothingResId();
	}
	
	/**
	 * 系统框架组件无数据提示内容
	 * 
	 * @param resId
	 */
	public void setNothingResId(int resId) {
		FrameworkManager.getInstance().setNothingResId(resId);
	}
	
	public void setQueryResId(int resId) {
		FrameworkManager.getInstance().setQueryResId(resId);
	}
	
	public int getQueryResId() {
		return FrameworkManager.getInstance().getQueryResId();
	}

	/**
	 * 消息框标题文字颜色（GetterDeprecated）
	 * 
	 * @return
	 */
	@Deprecated 
	public int getTitleTextColor() {		
		// Returns the same value as getFormTitleTextColor(); each of the other deprecated title
		// getters below likewise returns the same value as its getFormTitle counterpart.
		return FrameworkManager.getInstance().getFormTitleTextColor();		
	}

	/**
	 * 消息框标题文字大小（GetterDeprecated）
	 * 
	 * @return
	 */
	@Deprecated 
	public float getTitleTextSize() {
		return FrameworkManager.getInstance().getFormTitleTextSize();		
	}

	/**
	 * 消息框标题高度（GetterDeprecated）
	 * 
	 * @return
	 */
	@Deprecated 
	public float getTitleHeight() {
		return FrameworkManager.getInstance().getFormTitleHeight();		
	}

	/**
	 * 消息框标题背景颜色（GetterDeprecated）
	 * 
	 * @return
	 */
	@Deprecated 
	public int getTitleColor() {
		return FrameworkManager.getInstance().getFormTitleColor();		
	}
	
	/**
	 * 窗口标题栏文字颜色（Getter)
	 * 
	 * @return
	 */
	public int getFormTitleTextColor() {		
		return FrameworkManager.getInstance().getFormTitleTextColor();		
	}

	public void setFormTitleTextColor(int color) {		
		// Writes through to FrameworkManager, so both the deprecated title getters and the current
		// ones read the new value.
		FrameworkManager.getInstance().setFormTitleTextColor(color);		
	}
	
	/**
	 * 窗口标题栏文字大小（Getter)
	 * 
	 * @return
	 */
	public float getFormTitleTextSize() {
		return FrameworkManager.getInstance().getFormTitleTextSize();		
	}
	
	public void setFormTitleTextSize(float textSize) {
		FrameworkManager.getInstance().setFormTitleTextSize(textSize);		
	}
	
	/**
	 * 窗口标题栏高度（Getter)
	 * 
	 * @return
	 */
	public float getFormTitleHeight() {
		return FrameworkManager.getInstance().getFormTitleHeight();		
	}
	
	public void setFormTitleHeight(float height) {
		FrameworkManager.getInstance().setFormTitleHeight(height);		
	}

	/**
	 * 窗口标题栏颜色（Getter)
	 * 
	 * @return
	 */
	public int getFormTitleColor() {		
		return FrameworkManager.getInstance().getFormTitleColor();		
	}
	
	public void setFormTitleColor(int color) {
		FrameworkManager.getInstance().setFormTitleColor(color);		
	}

	/**
	 * 服务名称Setter
	 * 
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) {
		// Null is accepted here, and getClient() then registers the default client with a null
		// service name.
		_serviceName = serviceName;
	}

	/**
	 * 服务名称Getter
	 * 
	 * @return
	 */
	public String getServiceName() {
		return _serviceName;
	}

	/**
	 * 是否是调试模式(默认是调试)
	 * 
	 * @return
	 */
	public boolean isDebugger() {
		return _isdebugger;
	}

	/**
	 * 是否是调试模式
	 * 
	 * @param debugger
	 */
	public void setDebugger(boolean debugger) {
		_isdebugger = debugger;
	}

	/**
	 * The method has the same name as the field; Java keeps methods and fields apart, so this
	 * compiles and returns the flag set by setHaveNet.
	 */
	public boolean _isHaveNet() {
		return _isHaveNet;
	}

	public void setHaveNet(boolean isHaveNet) {
		_isHaveNet = isHaveNet;
	}

	/************ code value Getter 系统后台代码获取 *************/
	private Hashtable<String, leapcodevalue[]> _codeValue = null;

	public Hashtable<String, leapcodevalue[]> getCodeValue() {

		// The table is created on first access, so callers always get one. After onDistory nulls
		// it, the next call starts a new empty table and earlier entries are gone. Hashtable
		// rejects null keys and values, so a put with either one null throws.
		if (_codeValue == null) {
			_codeValue = new Hashtable<String, leapcodevalue[]>();
		}

		return _codeValue;
	}

	public void setMsgTask(int task) {
		_msgTask = task;
	}

	public int getMsgTask() {
		return _msgTask;
	}

	
	/**
	 * 添加远程服务
	 * 主要用于其他项目的远程服务调用(外部项目可通过getClient获取客户端对象)
	 * 
	 * @param clientName	客户端名称（唯一标识）
	 * @param serviceName	服务名称
	 * @param url			服务地址
	 */
	public void addClient(String clientName, String serviceName, String url) {
		// Registers a named client in FrameworkManager; getClient(clientName), callExternal,
		// download(clientName, ...) and the ...External upload methods find it by that name later.
		FrameworkManager.getInstance().addClient(clientName, serviceName, url);
	}
	
	/**
	 * 添加REST服务（主要用于其他项目的远程服务调用
	 * 外部项目可通过getRestClient(clientName)获取客户端对象）
	 * 
	 * @param clientName	客户端名称（唯一标识）
	 * @param url			服务地址
	 */
	public void addRestClient(String clientName, String url) {
		// The REST counterpart of addClient; getRestClient(clientName) and the five-argument
		// callRest look the client up by this name later.
		FrameworkManager.getInstance().addRestClient(clientName, url);
	}
	
	
	/**
	 * 移除远程服务客户端（IClient）
	 * 
	 * @param clientName	客户端名称（唯一标识）
	 */
	public void removeClient(String clientName) {
		// After removal, the name-based methods here get whatever getClient(clientName) returns
		// for that name, and give back null or false when it is null.
		FrameworkManager.getInstance().removeClient(clientName);
	}

	/**
	 * 客户端
	 * 
	 * @return
	 */
	public IClient getClient() {
		// The default client is registered again on every call, with the current _serviceName and
		// _serverUrl, then made the default and fetched. Every call, download and upload below
		// therefore uses the latest setServerUrl value. If setServerUrl has never run, the address
		// passed is null.
		FrameworkManager.getInstance().addClient("leap", _serviceName, _serverUrl);
		FrameworkManager.getInstance().setDefaultClientName("leap");
		return FrameworkManager.getInstance().getClient();
	}
	
	public IClient getClient(String clientName)
	{
		// Only looks the client up; it must have been added earlier with addClient.
		return FrameworkManager.getInstance().getClient(clientName);
	}
	
	/* 获取RestClient */
	public RestClient getRestClient() {
		// Registers "leap" again just as getClient() does, but fetches it by that name directly
		// rather than through a default name.
		FrameworkManager.getInstance().addRestClient("leap", _serverUrl);
		FrameworkManager.getInstance().setRestClientName("leap");
		return FrameworkManager.getInstance().getRestClient("leap");
	}
	
	public RestClient getRestClient(String clientName) {
		// Only looks the client up; pair it with addRestClient.
		return FrameworkManager.getInstance().getRestClient(clientName);
	}

	// 密码
	public void setPwd(String pwd) {
		_pwd = pwd;
	}

	public String getPwd() {
		return _pwd;
	}

	// 用户信息
	public void setUserInfo(UserInfo userInfo) {
		// User info is kept in FrameworkManager, not in a Global field, so onDistory does not
		// clear it.
		FrameworkManager.getInstance().setUserInfo(userInfo);
	}

	public UserInfo getUserInfo() {
		return FrameworkManager.getInstance().getUserInfo();
	}

	/*
	 * 用户组织信息
	 */
	public void setUserOrgInfo(ResultSet org) {
		// Kept by reference, not copied.
		_userOrgInfo = org;
	}

	public ResultSet getUserOrgInfo() {
		return _userOrgInfo;
	}
	
	public void setUserCurRootOrgInfo(EntityBean orgInfo) {
		_userCurRootOrgInfo = orgInfo;
	}
	
	public EntityBean getUserCurRootOrgInfo() {
		return _userCurRootOrgInfo;
	}

	/*
	 * 用户角色  
	 */
	public void setUserRole(String role) {
		_userRole = role;
	}
	
	public String getUserRole() {
		return _userRole;
	}
	
	// sharedPreferences file name
	@Deprecated 
	public void setSPName(String sharedPreferencesName)
	{
		// Deprecated; it only stores the name.
		_sharedPreferencesName = sharedPreferencesName;
	}

	@Deprecated 
	public String getSPName()
	{
		return _sharedPreferencesName;
	}

	// 登录页面标题
	@Deprecated 
	public void setWelcomeString(String welcomeValue) {
		_welcomeString = welcomeValue;
	}

	@Deprecated 
	public String getWelcomeString() {
		return _welcomeString;
	}
	
	//LEAP应用程序名称(区别FrameworkAppName)，即数据库设定的系统标识
	public void setLeapAppName(String leapAppName) {
		// Separate from setAppName; the two values are held in different fields.
		_leapAppName = leapAppName;		
	}
	
	//LEAP应用程序名称(区别FrameworkAppName)，即数据库设定的系统标识
	public String getLeapAppName() {
		return _leapAppName;
	}

	//应用程序字体类型
	@Deprecated 
	public int getFontType() {
		return _fontType;
	}

	@Deprecated 
	public void setFontType(int fontType) {
		_fontType = fontType;
	}

	//版本代码
	public int getVersionCode() {
		// Returns -1 until setVersionCode is called.
		return _versionCode;
	}

	//版本代码Setter
	public void setVersionCode(int ver) {
		this._versionCode = ver;
	}

	//版本名称
	public String getVersionName() {
		return _versionName;
	}

	//版本名称Setter
	public void setVersionName(String name) {
		this._versionName = name;
	}

	//系统标识
	public String getAppCode() {
		return _appCode;
	}

	//系统标识Setter
	public void setAppCode(String appCode) {
		this._appCode = appCode;
	}

	//系统编号
	public String getAppId() {
		return _appId;
	}

	//系统编号
	public void setAppId(String appId) {
		this._appId = appId;
	}

	//系统名称
	public String getAppValue() {
		return _appValue;
	}
	
	//系统名称
	public void setAppValue(String appValue) {
		this._appValue = appValue;
	}

	//使用区域
	public String getAppArea() {
		return _appArea;
	}
	
	//使用区域
	public void setAppArea(String appArea) {
		this._appArea = appArea;
	}

	//系统名称
	public String getSystemName() {
		return _systemName;
	}

	//系统名称Setter
	public void setSystemName(String systemName) {
		this._systemName = systemName;
	}

	//升级地址
	public String getUpdateUrl() {
		return _updateUrl;
	}

	//获取服务地址
	public String getServerUrl(String clientName) {
		// Asks FrameworkManager for the address of a registered client. This can differ from
		// getServerUrl() until getClient() registers "leap" again.
		return FrameworkManager.getInstance().getServerUrl(clientName);
	}
	
	//升级地址Setter
	public void setUpdateUrl(String updateUrl) {
		this._updateUrl = updateUrl;
	}

	//服务地址
	public String getServerUrl() {
		// Returns the local field, with the trailing separator added by the setter. It is null
		// before the first non-empty setServerUrl and after onDistory.
		return _serverUrl;
	}

	//服务地址Setter（空地址不会覆盖当前值）
	public void setServerUrl(String serverUrl) {

		// A null or empty argument leaves the current address untouched, so this setter cannot
		// clear it; only onDistory does.
		if (!TextUtils.isEmpty(serverUrl)) {
			// 格式化地址（兼容处理，末尾自动加上斜线）
			if (serverUrl.lastIndexOf(File.separator) != (serverUrl.length() - 1)) {
				serverUrl += File.separator;
			}
			_serverUrl = serverUrl;
		}
	}
	
	
	//设置集群服务地址
	public void setClusterServerUrl(String clusterServerUrl) {
		// Stored only in FrameworkManager; Global keeps no copy.
		FrameworkManager.getInstance().setClusterServerUrl(clusterServerUrl);
	}
	
	public String getClusterServerUrl() {
		return FrameworkManager.getInstance().getClusterServerUrl();
	}

	//用户标识
	public String getUserflag() {
		return _userflag;
	}
	//用户标识Setter
	public void setUserflag(String userflag) {
		this._userflag = userflag;
	}
	
	//应用程序名称Setter
	public void setAppName(String appName) {
		this._appName = appName;
	}
	//应用程序名称Getter
	public String getAppName() {
		return _appName;
	}
	
	/*单例模型*/
	public static Global getInstance() {

		// Created on the first call unless onCreate has set it, and never reset in this class.
		// Later calls return the same object.
		if (_instance == null) {

			// The second null check inside the lock stops two threads that both saw null from each
			// creating an instance. An instance made here is built with new, not by the system, so
			// onCreate has not run on it. If the system calls onCreate afterwards, _instance is
			// replaced, and values set on the earlier object do not carry over.
			synchronized (Global.class) {

				if (_instance == null) {
					_instance = new Global();
				}

			}

		}

		return _instance;
	}

	//调用RestClient的call(serviceName,methodName,returnClass,Map<String,Object> params) 
	//调用rest服务
	public Object callRest(String serviceName, String methodName, Class<?> returnClass, Map<String, Object> params) {
		// Uses the default "leap" REST client, registered again from _serverUrl. The result is
		// null in three cases the caller cannot tell apart: no client, an exception while getting
		// or calling it, or a null result from the call itself.
		try {
			RestClient client = getRestClient();
			if (client != null) {
				return client.call(serviceName, methodName, returnClass,params);
			} else {
				return null;
			}			
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//调用rest服务
	public Object callRest(String clientName, String serviceName, String methodName, Class<?> returnClass, Map<String, Object> params) {
		try {
			// Uses the named REST client as it was registered, without registering it again; the
			// result is null if no client comes back for the name.
			RestClient client = getRestClient(clientName);
			if (client != null) {
				return client.call(serviceName, methodName, returnClass,params);
			} else {
				return null;
			}			
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//调用服务(call(String methodName,Class<T> returnClass,P... params))
	public <P, T> T call(String methodName, Class<T> returnClass, P... params) {
		try {
			
			// Each call goes through getClient(), which registers "leap" again from the current
			// settings. Any exception, including one from that registration, makes the result
			// null.
			IClient client = getClient();			
			if (client != null) {
				
				return client.call(methodName, returnClass, params);
			}
		} catch (Exception e) {
			
		} finally {
			
		}
		return null;
	}
	
	//调用服务(call(long appCode, long appId, String methodName,Class<T> returnClass, P... params))
	public <P, T> T call(long appKey, long appId, String methodName, Class<T> returnClass, P... params) {
		try {
			// Follows the same default-client path, but uses the client's overload that also takes
			// appKey and appId; a failure gives null.
			IClient client = getClient();			
			if (client != null) {
				return client.call(appKey, appId, appId, methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//调用服务(call(String serviceName,String methodName,Class<T> returnClass,P... params))
	public <P, T> T call(String serviceName, String methodName, Class<T> returnClass, P... params) {
		try {
			// Passes serviceName straight to the client, while getClient() still registers "leap"
			// with _serviceName.
			IClient client = getClient();			
			if (client != null) {
				return client.call(serviceName, methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//调用服务(call(long appCode, long appId, String serviceName, String methodName,Class<T> returnClass, P... params))
	public <P, T> T call(long appKey, long appId, String serviceName, String methodName, Class<T> returnClass, P... params) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.call(appKey, appId, appId, serviceName, methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}	
	
	//外部调用服务(callExternal(String clientName,String methodName,Class<T> returnClass,P... params))
	public <P, T> T callExternal(String clientName, String methodName, Class<T> returnClass, P... params) {
		try {
			// Uses a client registered earlier under clientName and does not register it again;
			// the result is null if getClient(clientName) returns null or anything throws.
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.call(methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部调用服务(callExternal(String clientName,String serviceName,String methodName,Class<T> returnClass,P... params))
	public <P, T> T callExternal(String clientName, String serviceName, String methodName, Class<T> returnClass, P... params) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.call(serviceName, methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部调用服务(callExternal(long appCode,long appId,String clientName,String methodName,Class<T> returnClass,P... params))
	public <P, T> T callExternal(long appKey, long appId, String clientName, String methodName, Class<T> returnClass, P... params) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.call(appKey, appId, appId, methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部调用服务(callExternal(long appCode,long appId,String clientName,String serviceName,String methodName,Class<T> returnClass,P... params))
	public <P, T> T callExternal(long appKey, long appId, String clientName, String serviceName, String methodName, Class<T> returnClass, P... params) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.call(appKey, appId, appId, serviceName, methodName, returnClass, params);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//下载文件(download(String fileId))
	public byte[] download(String fileId) {		
		try {
			// Returns the downloaded bytes, or null when there is no default client or an
			// exception occurs.
			IClient client = getClient();			
			if (client != null) {
				return client.download(fileId);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部下载文件(download(String clientName,String fileId))
	public byte[] download(String clientName, String fileId) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.download(fileId);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//下载文件(download(String fileId,File writeFile,ProcessHandler handler))
	public boolean download(String fileId,File writeFile,ProcessHandler handler) {
		try {
			// Writes to writeFile and passes null for both the progress handler and the output
			// stream. A false result covers a failure reported by the client, a missing client and
			// any exception alike.
			IClient client = getClient();			
			if (client != null) {
				return client.download(fileId, writeFile, handler, null, null);
			}
		} catch (Exception e) {
		} finally {
		}
		return false;
	}		
	
	//下载文件(download(String fileId,File writeFile,ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream))
	public boolean download(String fileId,File writeFile,ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream)
	{
		try {
			// In the full form, the caller supplies the progress handler and output stream, which
			// are forwarded as given.
			IClient client = getClient();			
			if (client != null) {
				return client.download(fileId, writeFile, process, progressHandler, outputStream);
			}
		} catch (Exception e) {
		} finally {
		}
		return false;
	}
	
	//下载文件(download(String fileId,File writeFile,ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream, EncryptType encryptType))
	public boolean download(String fileId,File writeFile,ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream, EncryptType encryptType)
	{
		try {
			// Adds an encryption type that is forwarded as given; failures still give false.
			IClient client = getClient();			
			if (client != null) {
				return client.download(fileId, writeFile, process, progressHandler, outputStream, encryptType);
			}
		} catch (Exception e) {
		} finally {
		}
		return false;
	}
	
	//外部下载文件(download(String clientName,String fileId,File writeFile,ProcessHandler handler))
	public boolean download(String clientName, String fileId, File writeFile, ProcessHandler handler) {
		try {
			// The named-client version of the file download; the client must already be registered
			// with addClient.
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.download(fileId, writeFile, handler, null, null);
			}
		} catch (Exception e) {
		} finally {
		}
		return false;
	}
	
	//外部下载文件(download(String clientName,String fileId, File writeFile, ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream))
	public boolean download(String clientName, String fileId, File writeFile, ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.download(fileId, writeFile, process, progressHandler, outputStream);
			}
		} catch (Exception e) {
		} finally {
		}
		return false;
	}
	
	//外部下载文件(download(String clientName,String fileId, File writeFile, ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream, EncryptType encryptType))
	public boolean download(String clientName, String fileId, File writeFile, ProcessHandler process, LDownloadFileProgressHandler progressHandler, OutputStream outputStream, EncryptType encryptType) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.download(fileId, writeFile, process, progressHandler, outputStream, encryptType);
			}
		} catch (Exception e) {
		} finally {
		}
		return false;
	}
	
	//上传图片(uploadBitmap(String appCode,Bitmap bitmap))
	public String uploadBitmap(String appCode,Bitmap bitmap) {
		try {
			// Uploads through the default client and returns the client's string result, or null
			// when there is no client or an exception occurs.
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(appCode, bitmap);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(String appCode,Bitmap bitmap,String folderGUID))
	public String uploadBitmap(String appCode,Bitmap bitmap,String folderGUID)
	{
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(appCode, bitmap, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(String appCode, Bitmap bitmap, String folderGUID, Bitmap.CompressFormat format, int quality, String FServerName,ProcessHandler process))
	public String uploadBitmap(String appCode, Bitmap bitmap, String folderGUID, Bitmap.CompressFormat format, int quality, String FServerName,ProcessHandler process)
	{
		try {
			// Format, quality and FServerName are forwarded unchanged; quality is not
			// range-checked here.
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(appCode, bitmap, folderGUID, format, quality, FServerName, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(Bitmap bitmap,String guid))
	public String uploadBitmap(Bitmap bitmap,String guid) {
		try {
			IClient client = getClient();			
			if (client != null) {
				// The guid forms put the Bitmap first, and Java picks among these overloads by
				// parameter types and order.
				return client.uploadBitmap(bitmap, guid);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(Bitmap bitmap,String guid,ProcessHandler process))
	public String uploadBitmap(Bitmap bitmap,String guid, ProcessHandler process) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(bitmap, guid, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(Bitmap bitmap,String guid,String folderGUID))
	public String uploadBitmap(Bitmap bitmap, String guid, String folderGUID) {
		try {
			IClient client = getClient();			
			if (client != null) {
				// The second String here is folderGUID, passed after guid to the client's
				// three-argument overload.
				return client.uploadBitmap(bitmap, guid, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(Bitmap bitmap,String appCode,String folderGUID,ProcessHandler process))
	public String uploadBitmap(Bitmap bitmap, String appCode, String folderGUID, ProcessHandler process) {
		try {
			IClient client = getClient();			
			if (client != null) {
				// Its first two Strings sit where guid and folderGUID sit in the three-argument
				// form, but here they are appCode and folderGUID.
				return client.uploadBitmap(bitmap, appCode, folderGUID, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}	
	
	//上传图片(uploadBitmap(Bitmap bitmap,String appCode,Bitmap.CompressFormat format,String folderGUID))
	public String uploadBitmap(Bitmap bitmap,String appCode,Bitmap.CompressFormat format,String folderGUID) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, format, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality,String folderGUID))
	public String uploadBitmap(Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality, String folderGUID) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, format, quality, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传图片(uploadBitmap(Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality,String folderGUID,ProcessHandler process))
	public String uploadBitmap(Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality, String folderGUID,ProcessHandler process) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, format, quality, folderGUID, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,String appCode,Bitmap bitmap))
	public String uploadBitmapExternal(String clientName,String appCode,Bitmap bitmap)
	{
		try {
			// The external bitmap uploads mirror the default ones but take clientName first. They
			// use the named client without registering it again, and give null when there is no
			// client or an exception occurs.
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(appCode, bitmap);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,String appCode,Bitmap bitmap,String folderGUID))
	public String uploadBitmapExternal(String clientName,String appCode,Bitmap bitmap,String folderGUID)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(appCode, bitmap, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,String appCode,Bitmap bitmap,String folderGUID,Bitmap.CompressFormat format,int quality, String FServerName,ProcessHandler process))
	public String uploadBitmapExternal(String clientName,String appCode,Bitmap bitmap,String folderGUID,Bitmap.CompressFormat format,int quality, String FServerName,ProcessHandler process)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				// All arguments after clientName go to the client in the same order as in the
				// default-client version.
				return client.uploadBitmap(appCode, bitmap, folderGUID, format, quality, FServerName, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap, String guid))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap, String guid) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, guid);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap, String guid, ProcessHandler process))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap, String guid, ProcessHandler process) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, guid, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap,String guid,String folderGUID))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap,String guid,String folderGUID) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, guid, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,String folderGUID,ProcessHandler process))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,String folderGUID,ProcessHandler process) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, folderGUID, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}	
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,Bitmap.CompressFormat format,String folderGUID))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,Bitmap.CompressFormat format,String folderGUID) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, format, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality,String folderGUID))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality,String folderGUID) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, format, quality, folderGUID);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传图片(uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality,String folderGUID,ProcessHandler process))
	public String uploadBitmapExternal(String clientName,Bitmap bitmap,String appCode,Bitmap.CompressFormat format,int quality,String folderGUID,ProcessHandler process) {
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadBitmap(bitmap, appCode, format, quality, folderGUID, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(String appCode,File uploadFile))
	public String uploadFile(String appCode,File uploadFile) {
		try {
			// File uploads return the client's string result or null; the file is passed as given
			// and is not checked here.
			IClient client = getClient();			
			if (client != null) {
				return client.uploadFile(appCode, uploadFile);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(String appCode,File uploadFile,ProcessHandler process))
	public String uploadFile(String appCode,File uploadFile,ProcessHandler process) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadFile(appCode, uploadFile,process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(String appCode,File uploadFile,ProcessHandler process,InputStream InputStream))
	public String uploadFile(String appCode,File uploadFile,ProcessHandler process,InputStream InputStream) {
		try {
			IClient client = getClient();			
			if (client != null) {
				// The parameter is named InputStream, like its type; inside this method that name
				// refers to the stream argument forwarded to the client.
				return client.uploadFile(appCode,uploadFile,process,InputStream);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(String appCode, File uploadFile, ProcessHandler process, InputStream InputStream,boolean zipflag))
	public String uploadFile(String appCode, File uploadFile, ProcessHandler process, InputStream InputStream,boolean zipflag) {
		try {
			IClient client = getClient();			
			if (client != null) {
				// zipflag is forwarded unchanged; this method does not compress anything itself.
				return client.uploadFile(appCode, uploadFile, process, InputStream, zipflag);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(File uploadFile,String fileId))
	public String uploadFile(File uploadFile,String fileId) {
		try {
			IClient client = getClient();			
			if (client != null) {
				// The fileId forms put the File first; Java tells them apart from the appCode
				// forms by parameter order.
				return client.uploadFile(uploadFile, fileId);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(File uploadFile,String fileId,ProcessHandler process))
	public String uploadFile(File uploadFile,String fileId,ProcessHandler process) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(File uploadFile,String fileId,ProcessHandler process,InputStream InputStream))
	public String uploadFile(File uploadFile,String fileId,ProcessHandler process,InputStream InputStream) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId, process, InputStream);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//上传文件(uploadFile(File uploadFile, String fileId, ProcessHandler process, InputStream InputStream,boolean zipflag))
	public String uploadFile(File uploadFile, String fileId, ProcessHandler process, InputStream InputStream,boolean zipflag) {
		try {
			IClient client = getClient();			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId, process, InputStream, zipflag);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,String appCode,File uploadFile))
	public String uploadFileExternal(String clientName,String appCode,File uploadFile)
	{
		try {
			// The named-client file uploads look up clientName without registering it again, and
			// give null when there is no client or an exception occurs.
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(appCode, uploadFile);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,String appCode,File uploadFile,ProcessHandler process))
	public String uploadFileExternal(String clientName,String appCode,File uploadFile,ProcessHandler process)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(appCode, uploadFile,process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,String appCode,File uploadFile,ProcessHandler process,InputStream InputStream))
	public String uploadFileExternal(String clientName,String appCode,File uploadFile,ProcessHandler process,InputStream InputStream)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(appCode,uploadFile,process,InputStream);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,String appCode, File uploadFile, ProcessHandler process, InputStream InputStream,boolean zipflag))
	public String uploadFileExternal(String clientName,String appCode, File uploadFile, ProcessHandler process, InputStream InputStream,boolean zipflag)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				// The named-client counterpart of the zipflag upload; it forwards every argument
				// unchanged.
				return client.uploadFile(appCode, uploadFile, process, InputStream, zipflag);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,File uploadFile,String fileId))
	public String uploadFileExternal(String clientName,File uploadFile,String fileId)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,File uploadFile,String fileId,ProcessHandler process))
	public String uploadFileExternal(String clientName,File uploadFile,String fileId,ProcessHandler process)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId, process);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,File uploadFile,String fileId,ProcessHandler process,InputStream InputStream))
	public String uploadFileExternal(String clientName,File uploadFile,String fileId,ProcessHandler process,InputStream InputStream)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId, process, InputStream);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	//外部上传文件(uploadFileExternal(String clientName,File uploadFile, String fileId, ProcessHandler process, InputStream InputStream,boolean zipflag))
	public String uploadFileExternal(String clientName,File uploadFile, String fileId, ProcessHandler process, InputStream InputStream,boolean zipflag)
	{
		try {
			IClient client = getClient(clientName);			
			if (client != null) {
				return client.uploadFile(uploadFile, fileId, process, InputStream, zipflag);
			}
		} catch (Exception e) {
		} finally {
		}
		return null;
	}
	
	/** 清理操作 **/
	public void clean() {
		// Only calls FrameworkManager; Global's own fields, menus and code values stay as they
		// are, and onDistory is what clears those.
		FrameworkManager.getInstance().restClient();
	}

	/************ MENU 根据权限分配菜单功能 *************/
	public List<listMenuInfo> getMenus() {
		// Returns the list itself, not a copy, so callers who change it change the menu held here;
		// it returns null after onDistory.
		return _menus;
	}

	public void addMenu(listMenuInfo menuInfo) {
		// After onDistory the list is null and the item is dropped silently. Otherwise the item is
		// appended without any duplicate or null check, so adding the same item twice lists it
		// twice.
		if (_menus == null) {
			return;
		}
		_menus.add(menuInfo);
	}

	public void cleanMeun() {
		// Empties the same list object rather than replacing it, so a list obtained earlier from
		// getMenus also becomes empty; addMenu keeps working afterwards.
		if (_menus != null) {
			_menus.clear();
		}
	}

	/*************************销毁属性*************************/
	public void onDistory() {

		// After this runs, getCodeValue() builds a fresh empty table, addMenu does nothing and
		// getMenus() returns null. getClient() then registers "leap" with a null service name and
		// address until setServiceName and setServerUrl are called again. _pwd, the org info, the
		// role, _appArea, _systemName, _appName and _leapAppName are not cleared here.
		if (_codeValue != null) {
			_codeValue = null;
		}

		if (_menus != null) {
			_menus.clear();
			_menus = null;
		}

		if (_userflag != null) {
			_userflag = null;
		}

		if (_serverUrl != null) {
			_serverUrl = null;
		}

		// Its default, "leap", is not restored; only setServiceName gives it a value again.
		if (_serviceName != null) {
			_serviceName = null;
		}

		if (_updateUrl != null) {
			_updateUrl = null;
		}

		// Becomes null, not "V1.0" again.
		if (_versionName != null) {
			_versionName = null;
		}

		if (_appCode != null) {
			_appCode = null;
		}

		if (_appId != null) {
			_appId = null;
		}

		if (_appValue != null) {
			_appValue = null;
		}		
	}	
}
