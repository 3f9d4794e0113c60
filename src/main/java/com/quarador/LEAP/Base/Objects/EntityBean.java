/*
 * Adds lenient typed getters to a string-keyed HashMap, so values that arrive as numbers, strings,
 * dates or nested maps can be read as the type the caller wants, with a default or null when
 * conversion fails. getBean also upgrades nested maps in place, and toResultSet turns the keys
 * into column metadata.
 */
package com.quarador.LEAP.Base.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EntityBean extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		Object value = get(key);
		if (value == null) {
			return def;
		}
		return value.toString();
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int def) {
		Object value = get(key);
		try {
			if (value instanceof Number) {
				return ((Number) value).intValue();
			} else if (value != null) {
				// Parses through double, so text like "12.7" gives 12 and " 3 " gives 3; text that
				// cannot be parsed falls back to def.
				return (int) Double.parseDouble(value.toString().trim());
			}
		} catch (Exception e) {
		}
		return def;
	}

	public Date getTime(String key) {
		Object value = get(key);
		try {
			if (value instanceof Date) {
				return (Date) value;
			} else if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			} else if (value != null) {
				String text = value.toString().trim();
				// All-digit text is read as milliseconds since the epoch.
				if (text.matches("\\d+")) {
					return new Date(Long.parseLong(text));
				}
				// Text longer than 10 chars is parsed with a time part, otherwise as a plain
				// year-month-day; a parse failure yields null.
				return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public EntityBean getBean(String key) {
		Object value = get(key);
		if (value instanceof EntityBean) {
			return (EntityBean) value;
		} else if (value instanceof Map) {
			EntityBean bean = new EntityBean();
			bean.putAll((Map<String, Object>) value);
			put(key, bean);
			return bean;
		}
		return null;
	}

	/**
	 * Builds one metadata entry per key in HashMap iteration order, which is unspecified; the
	 * values are not carried over.
	 */
	public ResultSet toResultSet() {
		ResultSetMetaData[] metaData = new ResultSetMetaData[size()];
		int i = 0;
		for (String key : keySet()) {
			metaData[i++] = new ResultSetMetaData(key);
		}
		return new ResultSet(metaData);
	}
}
