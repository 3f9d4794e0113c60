/*
 * Carries only the column metadata array it was built with and returns that same array.
 */
package com.quarador.LEAP.Base.Objects;

public class ResultSet {

	private ResultSetMetaData[] metaData = null;

	public ResultSet(ResultSetMetaData[] metaData) {
		this.metaData = metaData;
	}

	public ResultSetMetaData[] getMetaData() {
		return metaData;
	}
}
