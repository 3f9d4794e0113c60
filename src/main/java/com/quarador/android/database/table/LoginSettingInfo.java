/*
 * ORMLite entity storing a server URL string and a date under a caller-assigned string id, with
 * pass-through accessors. There is one row per id, so createOrUpdate in LDBHelper replaces the
 * entry for an existing id.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class LoginSettingInfo {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String serverUrl;

	@DatabaseField
	private Date creattime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}
}
