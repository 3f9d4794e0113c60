/*
 * Runs the Global singleton against a local LeapServer stub copy for login calls, named external
 * clients, downloads, uploads, REST posts and state clearing. setUp gives Global a service name
 * and the server URL with its trailing slash cut off, and tearDown removes the "leap" client
 * through FrameworkManager. The clients Global sets up therefore live in the framework manager,
 * and each test starts without them.
 */
package com.quarador.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalTest {

	private LeapServer server;
	private final Global global = Global.getInstance();

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		global.setServiceName("leap");
		// Cuts the last character (the slash) so serverUrlGetsItsSlashAndBlankIsIgnored can check
		// that the setter adds it back.
		global.setServerUrl(server.getUrl().substring(0, server.getUrl().length() - 1));
	}

	@After
	public void tearDown() {
		FrameworkManager.getInstance().removeClient("leap");
		server.stop();
	}

	private String[] loginArgs(String pwd) {
		// The password goes in as FrameworkManager's MD5 hash, and the other positions are sent as
		// the stub login method takes them.
		return new String[]{"zhangsan", FrameworkManager.getInstance().MD5Encrypt(pwd), "quaradorOA", null, null, "00"};
	}

	@Test
	public void serverUrlGetsItsSlashAndBlankIsIgnored() {
		assertEquals(server.getUrl(), global.getServerUrl());
		// A blank URL leaves the earlier one in place instead of clearing it.
		global.setServerUrl("");
		assertEquals(server.getUrl(), global.getServerUrl());
	}

	@Test
	public void callLogsInWithRightPasswordOnly() {
		assertEquals(1, global.call("app_areaSystemlogin", EntityBean.class, loginArgs("quarador")).getInt("result"));
		// A wrong password still returns an entity, carrying the server's error text rather than a
		// result.
		assertEquals("用户名或密码错误", global.call("app_areaSystemlogin", EntityBean.class, loginArgs("123456")).getString("error"));
		// The overload with two extra long arguments before the method name must reach the same
		// login.
		assertEquals(1, global.call(3000L, 5000L, "app_areaSystemlogin", EntityBean.class, loginArgs("quarador")).getInt("result"));
	}

	@Test
	public void callExternalUsesTheNamedClient() {
		// Registers a second client name for the same service and URL, and getServerUrl(name)
		// reads it back per client.
		global.addClient("other", "leap", server.getUrl());
		assertEquals(server.getUrl(), global.getServerUrl("other"));
		assertEquals(1, global.callExternal("other", "app_areaSystemlogin", EntityBean.class, loginArgs("quarador")).getInt("result"));
		global.removeClient("other");
	}

	@Test
	public void downloadAndUpload() throws Exception {
		// Expected bytes come straight from the server's data folder, so both download overloads
		// are compared with the exact file.
		byte[] sample = Files.readAllBytes(new File(server.getDataDir(), "files/sample.txt").toPath());
		assertArrayEquals(sample, global.download(server.getUrl() + "files/sample.txt"));
		File file = new File(Files.createTempDirectory("g").toFile(), "s.txt");
		assertTrue(global.download(server.getUrl() + "files/sample.txt", file, null));
		assertArrayEquals(sample, Files.readAllBytes(file.toPath()));

		// Upload returns the name the server stored the file under, and the bitmap lands in
		// files/upload on the server side.
		assertEquals("s.txt", global.uploadFile(file, (String) null));
		assertEquals("b.png", global.uploadBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "b.png", (String) null));
		assertTrue(new File(server.getDataDir(), "files/upload/b.png").isFile());
	}

	@Test
	public void callRestPostsJson() {
		// The stub handler echoes the first argument's JSON as a map, so the bean only holds
		// "name" if callRest posted the params as a JSON body. The non-ASCII value also checks its
		// text encoding.
		LeapServer.register("test_echo", (s, session, args) -> new com.google.gson.Gson().fromJson(args[0], Map.class));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", "张三");
		EntityBean bean = (EntityBean) global.callRest("rest", "test_echo", EntityBean.class, params);
		assertEquals("张三", bean.getString("name"));
	}

	@Test
	public void onDistoryClearsState() {
		global.setUserflag("zhangsan");
		global.clean();
		// After clean and onDistory, every field the tests set reads back null, including menus.
		global.onDistory();
		assertNull(global.getServerUrl());
		assertNull(global.getUserflag());
		assertNull(global.getServiceName());
		assertNull(global.getMenus());
	}

	@Test
	@Config(application = Global.class)
	public void applicationObjectIsTheSharedInstance() {
		assertSame(RuntimeEnvironment.getApplication(), Global.getInstance());
	}
}
