/*
 * Push handler that takes a form level, resource name and parameters, and can show itself.
 */
package com.quarador.android;

import com.quarador.LEAP.Base.Objects.EntityBean;

public interface IPushReceiver {
	public void setFormLevel(int level);

	public void setResName(String resname);

	public void setParameter(EntityBean params);

	public void show();
}
