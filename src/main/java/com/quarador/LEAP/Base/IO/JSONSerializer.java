/*
 * Wraps LSerializeHelper behind one lazily created shared instance, passing serialization straight
 * through and turning any deserialization failure into null.
 */
package com.quarador.LEAP.Base.IO;

import com.quarador.android.LSerializeHelper;

public class JSONSerializer {

	private static JSONSerializer _instance = null;

	/**
	 * Double-checked locking: the lock is only taken while no instance exists yet.
	 */
	public static JSONSerializer getInstance() {
		if (_instance == null) {
			synchronized (JSONSerializer.class) {
				if (_instance == null) {
					_instance = new JSONSerializer();
				}
			}
		}
		return _instance;
	}

	public String Serialize(Object obj) {
		return LSerializeHelper.getInstance().Serialize(obj);
	}

	public Object DeSerialize(String text, Class<?> cls) {
		try {
			return LSerializeHelper.getInstance().DeSerialize(text, cls);
		} catch (Exception e) {
			return null;
		}
	}
}
