/*
 * Holds a page count and an array of result beans; getSize reports 0 when no array is held, while
 * get needs an array and an index below getSize.
 */
package com.quarador.LEAP.Base.Objects;

public class EntityBeanSet {

	private int pageCount = 0;
	private EntityBean[] result = null;

	public int getPageCount() {
		return pageCount;
	}

	public int getSize() {
		return result == null ? 0 : result.length;
	}

	public EntityBean get(int index) {
		return result[index];
	}
}
