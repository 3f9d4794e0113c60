/*
 * Abstract Runnable holding one request's settings: URL, parameters, request type, cache directory
 * and timeouts, callback, handler, file upload details and cookie data. Callers fill the settings
 * through setters, or directly since every field is public, before the runnable executes. The run
 * method is left to concrete subclasses, which read these fields. Result fields such as
 * resultString and httpResponse give the callback a shared place to read the outcome.
 */
package com.quarador.mobile.loaddata.newloaddata;

import android.content.Context;
import android.os.Handler;

import com.quarador.mobile.loaddata.ObserverCallBack;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpResponse;

public abstract class HttpRunnableFather implements Runnable{
	/**
	 * Defaults to 2 until setRequestType changes it; no setter validates its value.
	 */
	public int requestType = 2;
	public ObserverCallBack callBack;
	public String url;
	public String cacheDic;
	public String resultString;
	/**
	 * Stays null unless setHandler is called.
	 */
	public Handler handler = null;
	public Map<String, String> map;
	public HttpResponse httpResponse;
	public File file;
	public String fileKey;
	public String mimeType;
	public OnCookIDListener onCookIDListener;
	public Context context;
	public boolean loadCache = false;
	/**
	 * Both timeouts stay -1 unless setConnectTimeOut or setSoTimeOut is called.
	 */
	public int connectTimeOut = -1;
	public int soTimeOut = -1;
	/**
	 * Same kind of value as the timeouts getUrlCache compares against a cache file's age in
	 * milliseconds.
	 */
	public int mobileTimeOut;
	public int wifiTimeOut;
	public String cookID;
	public String appVersion;
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}
	public void setCallBack(ObserverCallBack callBack) {
		this.callBack = callBack;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setMap(Map<String, String> map) {
		this.map = map;
	}
	public void setCookID(String cookID) {
		this.cookID = cookID;
	}
	public void setOnCookIDListener(OnCookIDListener onCookIDListener) {
		this.onCookIDListener = onCookIDListener;
	}
	public void setLoadCache(boolean loadCache) {
		this.loadCache = loadCache;
	}
	public void setCacheDic(String cacheDic) {
		this.cacheDic = cacheDic;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public void setMobileTimeOut(int mobileTimeOut) {
		this.mobileTimeOut = mobileTimeOut;
	}
	public void setWifiTimeOut(int wifiTimeOut) {
		this.wifiTimeOut = wifiTimeOut;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}
	public void setSoTimeOut(int soTimeOut) {
		this.soTimeOut = soTimeOut;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
