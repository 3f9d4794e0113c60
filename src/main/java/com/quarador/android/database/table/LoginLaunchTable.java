/*
 * ORMLite entity mapped to a table named from the class and keyed by the string id. Every other
 * annotated field becomes a column under the field's own name. The getters and setters are plain
 * pass-throughs, so all checks on values live with callers.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class LoginLaunchTable {

	/**
	 * id = true makes this the primary key. The caller assigns it, since ORMLite does not generate
	 * it, and queryForId, update and delete match on it.
	 */
	@DatabaseField(id = true)
	private String id;

	/**
	 * This and the other int columns hold 0 in a new object, so a value never set is stored as 0,
	 * not null.
	 */
	@DatabaseField
	private int type;

	@DatabaseField
	private String title;

	@DatabaseField
	private String resname;

	@DatabaseField
	private String imagename;

	@DatabaseField
	private String imageurl;

	@DatabaseField
	private String imagepath;

	@DatabaseField
	private String vercode;

	@DatabaseField
	private int versionnumber;

	@DatabaseField
	private int currentindex;

	@DatabaseField
	private int imagewidth;

	@DatabaseField
	private int imageheight;

	/**
	 * order is also an SQL keyword, so hand-written SQL against this table must quote the column,
	 * the way addColumn in LDBHelper quotes names with backticks.
	 */
	@DatabaseField
	private int order;

	/**
	 * Date columns use ORMLite's default date mapping; a null Date stays null in the row.
	 */
	@DatabaseField
	private Date begintime;

	@DatabaseField
	private Date endtime;

	@DatabaseField
	private Date creattime;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getResname() {
		return resname;
	}

	public void setResname(String resname) {
		this.resname = resname;
	}

	public String getImagename() {
		return imagename;
	}

	public void setImagename(String imagename) {
		this.imagename = imagename;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public String getVercode() {
		return vercode;
	}

	public void setVercode(String vercode) {
		this.vercode = vercode;
	}

	public int getVersionnumber() {
		return versionnumber;
	}

	public void setVersionnumber(int versionnumber) {
		this.versionnumber = versionnumber;
	}

	public int getCurrentindex() {
		return currentindex;
	}

	public void setCurrentindex(int currentindex) {
		this.currentindex = currentindex;
	}

	public int getImagewidth() {
		return imagewidth;
	}

	public void setImagewidth(int imagewidth) {
		this.imagewidth = imagewidth;
	}

	public int getImageheight() {
		return imageheight;
	}

	public void setImageheight(int imageheight) {
		this.imageheight = imageheight;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Date getBegintime() {
		return begintime;
	}

	public void setBegintime(Date begintime) {
		this.begintime = begintime;
	}

	public Date getEndtime() {
		return endtime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}
}
