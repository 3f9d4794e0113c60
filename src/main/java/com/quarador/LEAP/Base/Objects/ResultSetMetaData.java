/*
 * Names a single column; the no-argument constructor leaves the name null.
 */
package com.quarador.LEAP.Base.Objects;

public class ResultSetMetaData {

	private String name = null;

	public ResultSetMetaData() {
	}

	public ResultSetMetaData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
