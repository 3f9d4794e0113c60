/*
 * ORMLite entity whose int id is generated by the database, unlike the other tables here. It holds
 * string columns for names, owner, title, class path, data source, login parameters and spares,
 * plus a byte array stored as a blob. Accessors are pass-throughs.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class moduleInstallTable {

	/**
	 * With generatedId, create writes the database-assigned value back into id after the insert.
	 * Because name is not a key, two objects with the same name become separate rows.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String owner;

	@DatabaseField
	private String showname;

	@DatabaseField
	private String title;

	@DatabaseField
	private String mainmodulename;

	@DatabaseField
	private String basemodulename;

	@DatabaseField
	private String classpath;

	@DatabaseField
	private String datasource;

	@DatabaseField
	private String loginparameter;

	@DatabaseField
	private String s1;

	@DatabaseField
	private String s2;

	@DatabaseField
	private String stringother0;

	/**
	 * The explicit BYTE_ARRAY type lets ORMLite persist byte[]. The array is stored as given, and
	 * getIconfir returns that same array.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] iconfir;

	public int getId() {
		return id;
	}

	/**
	 * Setting id by hand matters for update and delete, which match on it.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getShowname() {
		return showname;
	}

	public void setShowname(String showname) {
		this.showname = showname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMainmodulename() {
		return mainmodulename;
	}

	public void setMainmodulename(String mainmodulename) {
		this.mainmodulename = mainmodulename;
	}

	public String getBasemodulename() {
		return basemodulename;
	}

	public void setBasemodulename(String basemodulename) {
		this.basemodulename = basemodulename;
	}

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getLoginparameter() {
		return loginparameter;
	}

	public void setLoginparameter(String loginparameter) {
		this.loginparameter = loginparameter;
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

	public String getStringother0() {
		return stringother0;
	}

	public void setStringother0(String stringother0) {
		this.stringother0 = stringother0;
	}

	public byte[] getIconfir() {
		return iconfir;
	}

	public void setIconfir(byte[] iconfir) {
		this.iconfir = iconfir;
	}
}
