/*
 * ORMLite entity with a caller-assigned string key, a user name and a date; it has no accessors,
 * so only ORMLite's reflection reaches its fields.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class LoginLog {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String userName;

	@DatabaseField
	private Date creattime;
}
