/*
 * Checks that starting the Robolectric application builds MyApp, initialises the Weex SDK engine
 * with QuaradorLocationModule registered under its class name, and leaves IMAppHelper pointing at
 * loopback addresses for the XMPP host, the avatar download base and the config URL.
 */
package com.quarador.sgp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarador.android.gps.QuaradorLocationModule;
import com.sk.weichat.IMAppHelper;
import com.taobao.weex.WXSDKEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest
{
    @Test
    public void startRegistersLocationModuleAndTakesImAddressesFromSettings()
    {
        // Robolectric creates the application from the manifest before the test body runs, so
        // every check here reads state that MyApp's start-up has already set, and the test itself
        // calls nothing.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertTrue(WXSDKEngine.isInitialized());
        assertEquals(QuaradorLocationModule.class, WXSDKEngine.getModule("QuaradorLocationModule"));
        assertEquals("127.0.0.1", IMAppHelper.getInstance().getConfig().XMPPHost);
        assertEquals("http://127.0.0.1:8089/", IMAppHelper.downloadAvatarUrlDefault);
        assertEquals("http://127.0.0.1:8092/config", IMAppHelper.CONFIG_URL);
    }
}
