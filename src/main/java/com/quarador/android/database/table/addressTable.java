/*
 * ORMLite entity keyed by a caller-assigned string id, holding an int type and the string columns
 * name, userid, mobile, tel and other3, with pass-through accessors. Nothing here validates or
 * formats the strings.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class addressTable {

	@DatabaseField(id = true)
	private String id;

	/**
	 * An unset type is stored as 0, the Java default for int.
	 */
	@DatabaseField
	private int type;

	@DatabaseField
	private String name;

	@DatabaseField
	private String userid;

	@DatabaseField
	private String mobile;

	@DatabaseField
	private String tel;

	/**
	 * Plain string column; this class attaches no format or meaning to it.
	 */
	@DatabaseField
	private String other3;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getOther3() {
		return other3;
	}

	public void setOther3(String other3) {
		this.other3 = other3;
	}
}
