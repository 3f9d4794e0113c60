/*
 * Holds a user's detail bean, which starts as null.
 */
package com.quarador.LEAP.Base.Objects;

public class UserInfo {

	private EntityBean detail = null;

	public EntityBean getDetail() {
		return detail;
	}
}
