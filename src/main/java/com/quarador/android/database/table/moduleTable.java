/*
 * OrmLite-mapped row describing one module entry, keyed by its string id; every column is a plain
 * private field behind a getter and setter, with no validation and no defaults beyond Java's
 * (null, 0, 0f). LPhoneMenuView reads these rows back: it selects those whose other column equals
 * a menu name and sorts them by id. It then uses name to find the icon file and to load the
 * module, and showname as the tab label.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class moduleTable {

	/**
	 * Primary key: OrmLite uses it for id lookups and updates, so two rows with the same id cannot
	 * coexist; being a String, ids sort as text, e.g. "10" comes before "9" when ordered by id.
	 */
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private int type;

	@DatabaseField
	private String resgroupname;

	@DatabaseField
	private String name;

	@DatabaseField
	private String showname;

	@DatabaseField
	private String filepath;

	@DatabaseField
	private String url;

	@DatabaseField
	private String vercode;

	@DatabaseField
	private int redownloadtype;

	@DatabaseField
	private int versionnumber;

	@DatabaseField
	private Date datatime;

	@DatabaseField
	private Date creattime;

	/**
	 * Free-form text column; the bottom menu uses it as the name of the menu a row belongs to.
	 */
	@DatabaseField
	private String other;

	@DatabaseField
	private int intother;

	@DatabaseField
	private float floatother;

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

	public String getResgroupname() {
		return resgroupname;
	}

	public void setResgroupname(String resgroupname) {
		this.resgroupname = resgroupname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShowname() {
		return showname;
	}

	public void setShowname(String showname) {
		this.showname = showname;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVercode() {
		return vercode;
	}

	public void setVercode(String vercode) {
		this.vercode = vercode;
	}

	public int getRedownloadtype() {
		return redownloadtype;
	}

	public void setRedownloadtype(int redownloadtype) {
		this.redownloadtype = redownloadtype;
	}

	public int getVersionnumber() {
		return versionnumber;
	}

	public void setVersionnumber(int versionnumber) {
		this.versionnumber = versionnumber;
	}

	public Date getDatatime() {
		return datatime;
	}

	public void setDatatime(Date datatime) {
		this.datatime = datatime;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public int getIntother() {
		return intother;
	}

	public void setIntother(int intother) {
		this.intother = intother;
	}

	public float getFloatother() {
		return floatother;
	}

	public void setFloatother(float floatother) {
		this.floatother = floatother;
	}
}
