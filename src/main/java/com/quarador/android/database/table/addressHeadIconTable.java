/*
 * ORMLite entity mapping a string name key to a raw byte array. The explicit BYTE_ARRAY type is
 * what lets ORMLite persist a byte[] field. getIcon returns the stored array itself.
 */
package com.quarador.android.database.table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class addressHeadIconTable {

	@DatabaseField(id = true)
	private String name;

	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] icon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}
}
