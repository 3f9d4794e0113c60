/*
 * Checks that WeexGlobal.call, pointed at a copied LeapServer, makes a login service call and
 * returns the reply as an EntityBean with result 1. It also checks that the URL it was given is
 * reported back for the client keyed leap. The finally block removes that client and stops the
 * server whatever the outcome.
 */
package com.quarador.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.FrameworkManager;
import com.quarador.stub.LeapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeexGlobalTest {

	@Test
	public void callReachesTheServerLikeGlobal() throws Exception {
		LeapServer server = LeapServer.startCopy();
		try {
			WeexGlobal.getInstance().setServerUrl(server.getUrl());
			EntityBean bean = (EntityBean) WeexGlobal.getInstance().call("app_areaSystemlogin", EntityBean.class,
					"admin", FrameworkManager.getInstance().MD5Encrypt("123456"), "quaradorOA", null, null, "00");
			assertEquals(1, bean.getInt("result"));
			assertEquals(server.getUrl(), WeexGlobal.getInstance().getServerUrl("leap"));
		} finally {
			FrameworkManager.getInstance().removeClient("leap");
			server.stop();
		}
	}
}
