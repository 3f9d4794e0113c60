/*
 * Shares one Gson instance, built in the private constructor, for converting objects to and from
 * JSON.
 */
package com.quarador.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public class LSerializeHelper {

	private static LSerializeHelper _instance = null;
	private Gson _gson = null;

	private LSerializeHelper() {
		// LONG_OR_DOUBLE makes numbers read into Object or Map fields come back as Long when they
		// are integral and as Double otherwise. For example, 5 becomes 5L and 5.5 stays 5.5.
		_gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	}

	public static LSerializeHelper getInstance() {
		if (_instance == null) {
			synchronized (LSerializeHelper.class) {
				if (_instance == null) {
					_instance = new LSerializeHelper();
				}
			}
		}
		return _instance;
	}

	public String Serialize(Object obj) {
		return _gson.toJson(obj);
	}

	public <T> T DeSerialize(String text, Class<T> cls) {
		return _gson.fromJson(text, cls);
	}
}
