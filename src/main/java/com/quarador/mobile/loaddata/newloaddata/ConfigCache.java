/*
 * Stores responses as files in a cache directory, one per URL, named by turning URL punctuation
 * into "+". getUrlCache returns a file's contents only while its age in milliseconds is within the
 * timeout for the current network. setUrlCache writes to the same derived name so later reads find
 * it.
 */
package com.quarador.mobile.loaddata.newloaddata;

import android.content.Context;

import com.quarador.mobile.util.IntenetUtil;
import com.quarador.mobile.util.Util;

import java.io.File;

public class ConfigCache {
	private static final String TAG = ConfigCache.class.getName();

	/**
	 *	获取缓存内容
	 *	url	请求地址
	 *	cacheDic	缓存的文件路径
	 *	String
	 */
	public static String getUrlCache(String url, String cacheDic, Context context, int mobileTimeOut, int wifiTimeOut) {
		if (url == null || url.isEmpty() || cacheDic == null || cacheDic.isEmpty() || context == null)
			return null;
		String cacheFileDic = cacheDic + "/" + getCacheDecodeString(url);
		File file = new File(cacheFileDic);
		if (file.exists() && file.isFile()) {
			long fileLastTime = file.lastModified();
			long currentTime = System.currentTimeMillis();
			long diff = currentTime - fileLastTime;
			// 网络状态: 0 无网络, 1 WIFI, 2 移动网络
			if (IntenetUtil.getNetworkState(context) != 0 && diff < 0) {
				return null;
			} else if (IntenetUtil.getNetworkState(context) == 1
					&& diff > wifiTimeOut)
				return null;
			else if (IntenetUtil.getNetworkState(context) == 2
					&& diff > mobileTimeOut)
				return null;
			String content = Util.read(file.getPath(), context);
			return content;
		}
		return null;
	}

	/**
	 *	把缓存的信息写入
	 *	content 缓存的内容
	 *	url	请求地址
	 *	cacheDic	缓存的文件路径	
	 *	void
	 */
	public static void setUrlCache(String content, String url, String cacheDic, Context context) {
		String cacheFileDic = cacheDic + "/" + getCacheDecodeString(url);
		File file = new File(cacheFileDic);
		Util.write(file.getPath(), content, context);
	}

	/**
	 *	对url进行转码
	 *	url	请求地址
	 *	String
	 */
	public static String getCacheDecodeString(String url) {
		if (url != null) {
			url = url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
			return url;
		}
		return null;
	}
}
