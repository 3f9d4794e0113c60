/*
 * ORMLite entity keyed by userName, not id, so queryForId, update and delete match on the user
 * name while id is an ordinary column. The int flags read back as 0 when never set.
 * fingerprinLogin and loginType have getters but no setters, so their values come only from rows
 * loaded from the table.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class LoginUserInfo {

	/**
	 * Primary key: two objects with the same userName are the same record, and createOrUpdate
	 * overwrites it.
	 */
	@DatabaseField(id = true)
	private String userName;

	@DatabaseField
	private String id;

	@DatabaseField
	private String passWord;

	@DatabaseField
	private int lockPassword;

	@DatabaseField
	private int autoLogin;

	@DatabaseField
	private Date creattime;

	@DatabaseField
	private String userinfo;

	@DatabaseField
	private int fingerprinLogin;

	@DatabaseField
	private int loginType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public int getLockPassword() {
		return lockPassword;
	}

	public void setLockPassword(int lockPassword) {
		this.lockPassword = lockPassword;
	}

	public int getAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(int autoLogin) {
		this.autoLogin = autoLogin;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}

	public String getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(String userinfo) {
		this.userinfo = userinfo;
	}

	public int getFingerprinLogin() {
		return fingerprinLogin;
	}

	public int getLoginType() {
		return loginType;
	}
}
