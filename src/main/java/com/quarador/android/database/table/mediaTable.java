/*
 * ORMLite entity with a caller-assigned string id and the string columns resname, name, title,
 * owner, url, path and vercode. It also has int downloadstatus and order, a date, spare string
 * columns s0 to s2 and spare int columns i0 to i2. Accessors are pass-throughs, so all checks on
 * values live with callers.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class mediaTable {

	/**
	 * Primary key supplied by the caller; queryForId, update and delete match on it.
	 */
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String resname;

	@DatabaseField
	private String name;

	@DatabaseField
	private String title;

	@DatabaseField
	private String owner;

	@DatabaseField
	private String url;

	@DatabaseField
	private String path;

	@DatabaseField
	private String vercode;

	/**
	 * No range is enforced here, and a new object stores 0.
	 */
	@DatabaseField
	private int downloadstatus;

	/**
	 * order is an SQL keyword, so hand-written SQL against this table must quote the column, as
	 * addColumn in LDBHelper does with backticks.
	 */
	@DatabaseField
	private int order;

	@DatabaseField
	private Date creattime;

	/**
	 * s0 to s2 are String columns and i0 to i2 int columns, with no meaning fixed in this class.
	 * Strings default to null and ints to 0.
	 */
	@DatabaseField
	private String s0;

	@DatabaseField
	private String s1;

	@DatabaseField
	private String s2;

	@DatabaseField
	private int i0;

	@DatabaseField
	private int i1;

	@DatabaseField
	private int i2;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResname() {
		return resname;
	}

	public void setResname(String resname) {
		this.resname = resname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVercode() {
		return vercode;
	}

	public void setVercode(String vercode) {
		this.vercode = vercode;
	}

	public int getDownloadstatus() {
		return downloadstatus;
	}

	public void setDownloadstatus(int downloadstatus) {
		this.downloadstatus = downloadstatus;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}

	public String getS0() {
		return s0;
	}

	public void setS0(String s0) {
		this.s0 = s0;
	}

	public String getS1() {
		return s1;
	}

	public void setS1(String s1) {
		this.s1 = s1;
	}

	public String getS2() {
		return s2;
	}

	public void setS2(String s2) {
		this.s2 = s2;
	}

	public int getI0() {
		return i0;
	}

	public void setI0(int i0) {
		this.i0 = i0;
	}

	public int getI1() {
		return i1;
	}

	public void setI1(int i1) {
		this.i1 = i1;
	}

	public int getI2() {
		return i2;
	}

	public void setI2(int i2) {
		this.i2 = i2;
	}
}
