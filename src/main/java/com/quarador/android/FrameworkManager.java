package com.quarador.android;

import android.util.Base64;

import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.LEAP.Base.Service.HttpClient3;
import com.quarador.LEAP.Base.Service.RestClient;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FrameworkManager {

	private static final String DES_KEY = "quarador";

	private static FrameworkManager _instance = null;

	private final Map<String, IClient> _clients = new HashMap<String, IClient>();
	private final Map<String, RestClient> _restClients = new HashMap<String, RestClient>();
	private String _defaultClientName = "leap";
	private String _restClientName = "leap";
	private String _clusterServerUrl = null;
	private long _serverTimeInterval = 0L;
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
	private int _formTitleColor = 0xFF2296E7;
	private float _formTitleHeight = 46f;
	private int _formTitleTextColor = 0xFFFFFFFF;
	private float _formTitleTextSize = 18f;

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

	public IClient getClient(String name) {
		synchronized (_clients) {
			IClient client = _clients.get(name);
			if (client == null) {
				client = new HttpClient3(_clusterServerUrl);
				client.setServiceName("leap");
				_clients.put(name, client);
			}
			return client;
		}
	}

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

	public void restClient() {
		synchronized (_clients) {
			for (IClient client : _clients.values()) {
				client.reset();
			}
		}
	}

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

	public String DESEncrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
			return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
		}
		return null;
	}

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
}
