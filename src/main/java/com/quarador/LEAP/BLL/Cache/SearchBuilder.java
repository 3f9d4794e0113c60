/*
 * Collects a search name, paging settings and named parameters through setters, starting from page
 * 1 with 10 rows per page.
 */
package com.quarador.LEAP.BLL.Cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchBuilder {

	private String name = null;
	private int pageNum = 1;
	private int pageSize = 10;
	/**
	 * Keeps insertion order; adding an existing key replaces its value but keeps the key's first
	 * position.
	 */
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public void setName(String name) {
		this.name = name;
	}

	public void addParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
