/*
 * ORMLite entity holding a config string under a caller-assigned string id, with an int type, a
 * descriptor, a date and a spare int, all behind pass-through accessors.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class configTable {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private int type;

	@DatabaseField
	private String descriptor;

	@DatabaseField
	private Date creattime;

	/**
	 * Like type, this is a primitive int, so both read back as 0 when never set.
	 */
	@DatabaseField
	private int intother;

	/**
	 * Plain text column; any structure inside the string is up to callers.
	 */
	@DatabaseField
	private String config;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}

	public int getIntother() {
		return intother;
	}

	public void setIntother(int intother) {
		this.intother = intother;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
