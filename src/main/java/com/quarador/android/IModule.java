/*
 * Lets a module receive its parameters as an EntityBean.
 */
package com.quarador.android;

import com.quarador.LEAP.Base.Objects.EntityBean;

public interface IModule {
	public void setParameter(EntityBean params);
}
