/*
 * Holds app-wide session and configuration state in one lazily created singleton, and wraps
 * FrameworkManager's RPC and REST clients. Setters store settings such as the server URL and
 * service name. The no-name getClient and getRestClient then read them to register a client called
 * "leap" before each lookup, so setServerUrl should run before those calls. The call, callRest,
 * download and callExternal wrappers each fetch a client, forward the request, and turn any
 * exception into null or false. onDistory drops the connection and user fields when the session
 * ends.
 */
package com.quarador.mobile;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;

import com.quarador.LEAP.BO.Extend.leapcodevalue;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.ResultSet;
import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.LEAP.Base.Service.RestClient;
import com.quarador.LEAP.Base.Util.ProcessHandler;
import com.quarador.android.FrameworkManager;
import com.quarador.android.IClient;
import com.quarador.android.UIManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class WeexGlobal extends Application
{

	/**
	 * Shared instance handed out by getInstance; it stays null until the first call.
	 */
	private static WeexGlobal _instance;

	/**
	 * Starts as true, so the debug flag is on until setDebugger(false) is called.
	 */
	private boolean _isdebugger = true;

	/**
	 * 应用名称
	 */
	private String _appName = null;
	private String _userflag = null;
	private String _pwd = null;
	private String _serverUrl = null;
	private String _updateUrl = null;
	/**
	 * Default version label, returned until setVersionName replaces it; onDistory sets it to null.
	 */
	private String _versionName = "V1.0";
	private int _versionCode = -1;
	private String _leapAppName = "BAOA";
	private String _appCode = null;
	private String _appId = null;
	private String _appValue = null;
	private String _appArea = null;
	private String _systemName = null;
	// 字体大小
	private int _fontType = 0;
	private String _welcomeString = null;
	/**
	 * 保存本地存储标识
	 */
	private String _sharedPreferencesName = "baoaInfo";
	/**
	 * Logged-in user data set after sign-in; it is null before that and after onDistory.
	 */
	private UserInfo _userinfo = null;
	// 用户联系信息
	private ResultSet _userOrgInfo = null;
	// 当前组织机构
	private EntityBean _userCurRootOrgInfo = null;
	// 用户的权限
	private String _userRole = null;
	/**
	 * 消息的任务数
	 */
	private int _msgTask = 0;
	/**
	 * 保存code集合
	 */
	private Hashtable<String, leapcodevalue[]> _codeValue = null;
	/**
	 * 消息的通道
	 */
	private String _serviceName = "leap";
	/**
	 * 是否有网络
	 */
	private boolean _isHaveNet = true;
	// 标题的高度
	private float _titleHeight = 46f;
	// 标题的颜色
	private int _titleColor = Color.parseColor("#2296E7");
	// 标题字体大小
	private float _titleTextSize = UIManager.getInstance().FontSize18;
	// 标题字体颜色
	private int _titleTextColor = 0xffffffff;

	/**
	 * Offline-login flag; it is plain state here, and nothing in this class reads it besides its
	 * getter.
	 */
	private boolean _offlinelogin = false;
	/**
	 * The three resource ids below start at 0 until a caller sets them; this class only stores and
	 * returns them.
	 */
	private int _devingResId = 0;
	private int _nothingResId = 0;
	private int _queryResId = 0;

	/**
	 * Builds the static instance as the process starts, so later getInstance calls find it already
	 * created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		getInstance();
	}


	public boolean getOfflineLogin()
	{
		return this._offlinelogin;
	}


	public void setOfflineLogin(boolean offline)
	{
		this._offlinelogin = offline;
	}


	public int getDevingResId()
	{
		return this._devingResId;
	}


	public void setDevingResId(int deving)
	{
		this._devingResId = deving;
	}


	public int getNothingResId()
	{
		return this._nothingResId;
	}


	public void setNothingResId(int nothingResId)
	{
		this._nothingResId = nothingResId;
	}


	public void setQueryResId(int queryResId)
	{
		this._queryResId = queryResId;
	}


	public int getQueryResId()
	{
		return this._queryResId;
	}


	public int getTitleTextColor()
	{
		return _titleTextColor;
	}


	public float getTitleTextSize()
	{
		return _titleTextSize;
	}


	public float getTitleHeight()
	{
		return _titleHeight;
	}


	public int getTitleColor()
	{
		return _titleColor;
	}


	public void setServiceName(String servicename)
	{
		_serviceName = servicename;
	}


	public String getServiceName()
	{
		return _serviceName;
	}


	public boolean isDebugger()
	{
		return _isdebugger;
	}


	public void setDebugger(boolean isdebugger)
	{
		this._isdebugger = isdebugger;
	}


	public boolean _isHaveNet()
	{
		return _isHaveNet;
	}


	public void setHaveNet(boolean isHaveNet)
	{
		this._isHaveNet = isHaveNet;
	}


	/**
	 * Creates the table on first use, so callers never receive null, including after onDistory has
	 * cleared it.
	 */
	public Hashtable<String, leapcodevalue[]> getCodeValue()
	{
		if (this._codeValue == null)
		{
			this._codeValue = new Hashtable<>();
		}
		return _codeValue;
	}


	public void setMsgTask(int task)
	{
		this._msgTask = task;
	}


	public int getMsgTask()
	{
		return this._msgTask;
	}


	public void addClient(String clientName, String serviceName, String url)
	{
		// Registers a named RPC client; the name-taking getClient, download and callExternal
		// overloads can only find clients added this way.
		FrameworkManager.getInstance().addClient(clientName, serviceName, url);
	}


	public void addRestClient(String restClientName, String url)
	{
		FrameworkManager.getInstance().addRestClient(restClientName, url);
	}


	public void removeClient(String clientName)
	{
		FrameworkManager.getInstance().removeClient(clientName);
	}


	/**
	 * Re-registers "leap" from the current _serviceName and _serverUrl and makes it the default on
	 * every call. The client returned therefore uses the values set most recently; if setServerUrl
	 * was never called, the URL passed is null.
	 */
	public IClient getClient()
	{
		FrameworkManager.getInstance().addClient("leap", this._serviceName, this._serverUrl);
		FrameworkManager.getInstance().setDefaultClientName("leap");
		return FrameworkManager.getInstance().getClient();
	}


	/**
	 * Only looks up the name and registers nothing, so the name must already have been added
	 * through addClient.
	 */
	public IClient getClient(String name)
	{
		return FrameworkManager.getInstance().getClient(name);
	}


	/**
	 * Same pattern as getClient(): each call registers "leap" with the current _serverUrl before
	 * it is fetched.
	 */
	public RestClient getRestClient()
	{
		FrameworkManager.getInstance().addRestClient("leap", this._serverUrl);
		FrameworkManager.getInstance().setRestClientName("leap");
		return FrameworkManager.getInstance().getRestClient("leap");
	}


	public RestClient getRestClient(String name)
	{
		return FrameworkManager.getInstance().getRestClient(name);
	}


	public void setPwd(String pwd)
	{
		this._pwd = pwd;
	}


	public String getPwd()
	{
		return this._pwd;
	}


	public void setUserInfo(UserInfo userinfo)
	{
		this._userinfo = userinfo;
	}


	public UserInfo getUserInfo()
	{
		return this._userinfo;
	}


	public void setUserOrgInfo(ResultSet userOrgInfo)
	{
		this._userOrgInfo = userOrgInfo;
	}


	public ResultSet getUserOrgInfo()
	{
		return this._userOrgInfo;
	}


	public void setUserCurRootOrgInfo(EntityBean userCurRootOrgInfo)
	{
		this._userCurRootOrgInfo = userCurRootOrgInfo;
	}


	public EntityBean getUserCurRootOrgInfo()
	{
		return this._userCurRootOrgInfo;
	}


	public void setUserRole(String userRole)
	{
		this._userRole = userRole;
	}


	public String getUserRole()
	{
		return this._userRole;
	}


	@Deprecated
	public void setSPName(String spName)
	{
		this._sharedPreferencesName = spName;
	}


	@Deprecated
	public String getSPName()
	{
		return this._sharedPreferencesName;
	}


	@Deprecated
	public void setWelcomeString(String welcomeString)
	{
		this._welcomeString = welcomeString;
	}


	@Deprecated
	public String getWelcomeString()
	{
		return this._welcomeString;
	}


	public void setLeapAppName(String appName)
	{
		this._leapAppName = appName;
	}


	public String getLeapAppName()
	{
		return this._leapAppName;
	}


	@Deprecated
	public int getFontType()
	{
		return _fontType;
	}


	@Deprecated
	public void setFontType(int fontType)
	{
		this._fontType = fontType;
	}


	public int getVersionCode()
	{
		return _versionCode;
	}


	public void setVersionCode(int versionCode)
	{
		this._versionCode = versionCode;
	}


	public String getVersionName()
	{
		return _versionName;
	}


	public void setVersionName(String versionName)
	{
		this._versionName = versionName;
	}


	public String getAppCode()
	{
		return _appCode;
	}


	public void setAppCode(String appCode)
	{
		this._appCode = appCode;
	}


	public String getAppId()
	{
		return _appId;
	}


	public void setAppId(String appId)
	{
		this._appId = appId;
	}


	public String getAppValue()
	{
		return _appValue;
	}


	public void setAppValue(String appValue)
	{
		this._appValue = appValue;
	}


	public String getAppArea()
	{
		return _appArea;
	}


	public void setAppArea(String appArea)
	{
		this._appArea = appArea;
	}


	public String getSystemName()
	{
		return _systemName;
	}


	public void setSystemName(String systemName)
	{
		this._systemName = systemName;
	}


	public String getUpdateUrl()
	{
		return _updateUrl;
	}


	/**
	 * Asks FrameworkManager for the URL registered under ser; it does not read _serverUrl.
	 */
	public String getServerUrl(String ser)
	{
		return FrameworkManager.getInstance().getServerUrl(ser);
	}


	public void setUpdateUrl(String updateUrl)
	{
		this._updateUrl = updateUrl;
	}


	public String getServerUrl()
	{
		return _serverUrl;
	}


	public void setServerUrl(String serverUrl)
	{
		if (TextUtils.isEmpty(serverUrl) == false)
		{
			this._serverUrl = serverUrl.lastIndexOf(File.separator) == serverUrl.length() - 1
					? serverUrl : serverUrl + File.separator;
		}
	}


	/**
	 * Cluster URL lives in FrameworkManager, not in a field here, so the getter below reads it
	 * back from there.
	 */
	public void setClusterServerUrl(String url)
	{
		FrameworkManager.getInstance().setClusterServerUrl(url);
	}


	public String getClusterServerUrl()
	{
		return FrameworkManager.getInstance().getClusterServerUrl();
	}


	public String getUserflag()
	{
		return _userflag;
	}


	public void setUserflag(String userflag)
	{
		this._userflag = userflag;
	}


	public void setAppName(String appName)
	{
		this._appName = appName;
	}


	public String getAppName()
	{
		return _appName;
	}


	/**
	 * 取得单一实例
	 */
	public static WeexGlobal getInstance()
	{
		// The outer check skips the lock once the instance exists. The inner check stops a thread
		// that waited on the lock from replacing an instance another thread just created.
		if (_instance == null)
		{
			synchronized (WeexGlobal.class)
			{
				if (_instance == null)
				{
					_instance = new WeexGlobal();
				}
			}

		}

		return _instance;
	}


	public Object callRest(String targeturl, String method, Class<?> rt, Map<String, Object> params)
	{
		// Returns null when the "leap" REST client is null, when the call throws, or when the
		// server answers null; callers cannot tell these cases apart.
		Object result = null;
		RestClient client = null;
		try
		{
			client = this.getRestClient();
			if (client != null)
			{
				result = client.call(targeturl, method, rt, params);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	public Object callRest(String name, String targeturl, String method, Class<?> rt, Map<String, Object> params)
	{
		// Same as the other callRest, but uses the REST client registered under name and does not
		// register it.
		Object result = null;
		RestClient client = null;
		try
		{
			client = this.getRestClient(name);
			if (client != null)
			{
				result = client.call(targeturl, method, rt, params);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	/**
	 * 调用方法
	 */
	public Object call(String method, Class<?> cls, Object... objs)
	{
		// Uses the "leap" client built by getClient(); any exception is swallowed and gives null.
		Object result = null;
		IClient client = null;
		try
		{
			client = this.getClient();
			if (client != null)
			{
				result = client.call(method, cls, objs);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	/**
	 * readWriteTimeout is widened to long and passed as both the read and the write timeout.
	 */
	public Object call(int timeout, int readWriteTimeout, String method, Class<?> cls, Object... objs)
	{
		Object result = null;
		IClient client = null;
		try
		{
			client = this.getClient();
			if (client != null)
			{
				// Passing the two timeouts as ints widens both to the long parameters.
				result = client.call(timeout, readWriteTimeout, readWriteTimeout, method, cls, objs);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	/**
	 * classpath is forwarded along with method, so the request names its target on the server
	 * side.
	 */
	public Object call(String classpath, String method, Class<?> cls, Object... objs)
	{
		Object result = null;
		IClient client = null;
		try
		{
			client = this.getClient();
			if (client != null)
			{
				result = client.call(classpath, method, cls, objs);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	/**
	 * Combines the classpath form with explicit timeouts; as in the other timeout overload,
	 * readWriteTimeout fills two parameters.
	 */
	public Object call(int timeout, int readWriteTimeout, String classpath, String method, Class<?> cls, Object... objs)
	{
		Object result = null;
		IClient client = null;
		try
		{
			client = this.getClient();
			if (client != null)
			{
				result = client.call(timeout, readWriteTimeout, readWriteTimeout, classpath, method, cls, objs);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	public byte[] download(String url)
	{
		// Returns the fetched bytes through the "leap" client, or null on any failure.
		byte[] result = null;
		IClient client = null;
		try
		{
			client = this.getClient();
			if (client != null)
			{
				result = client.download(url);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	public byte[] download(String name, String url)
	{
		// Uses a client added earlier under name; a null lookup leaves the result null.
		byte[] result = null;
		IClient client = null;
		try
		{
			client = this.getClient(name);
			if (client != null)
			{
				result = client.download(url);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	public boolean download(String url, File localFile, ProcessHandler ph)
	{
		// Writes the download into localFile and reports progress through ph. The result is false
		// when there is no client or when anything throws; the last two arguments are always null
		// here.
		boolean result = false;
		IClient client = null;
		try
		{
			client = this.getClient();
			if (client != null)
			{
				result = client.download(url, localFile, ph, null, null);
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}


	public boolean download(String name, String url, File localFile, ProcessHandler ph)
	{
		// Named-client form of the file download; the same false-on-failure rule applies.
		boolean result = false;
		IClient client = null;
		try
		{
			client = this.getClient(name);
			if (client != null)
			{
				result = client.download(url, localFile, ph, null, null);
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}


	public Object callExternal(String name, String classpath, Class<?> cls, Object... objs)
	{
		// Calls through the client registered under name, passing classpath without a separate
		// method name.
		Object result = null;
		IClient client = null;
		try
		{
			client = this.getClient(name);
			if (client != null)
			{
				result = client.call(classpath, cls, objs);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	public Object callExternal(int timeout, int readWriteTimeout, String name, String classpath, Class<?> cls, Object... objs)
	{
		// Timeout form of callExternal; readWriteTimeout is passed twice, as in the call
		// overloads.
		Object result = null;
		IClient client = null;
		try
		{
			client = this.getClient(name);
			if (client != null)
			{
				result = client.call(timeout, readWriteTimeout, readWriteTimeout, classpath, cls, objs);
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}


	/**
	 * Delegates entirely to FrameworkManager.restClient(); no field of this class changes.
	 */
	public void clean()
	{
		FrameworkManager.getInstance().restClient();
	}


	public void onDistory()
	{
		// Once cleared, the code table comes back empty on the next getCodeValue call.
		this._codeValue = null;

		// Only these fields are reset; password, role, app name, org info and the other fields
		// keep their values. Because _serviceName becomes null, a later getClient() registers
		// "leap" with a null service name unless setServiceName runs first.
		this._userflag = null;
		this._serverUrl = null;
		this._serviceName = null;
		this._updateUrl = null;
		this._versionName = null;
		this._appCode = null;
		this._appId = null;
		this._appValue = null;
		this._userinfo = null;
	}
}
