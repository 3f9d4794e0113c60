/*
 * Runs the IClient implementations against a stub LEAP server under Robolectric, covering RPC
 * calls, login and session events, the server clock, downloads with resume, uploads, cancelling
 * and timeouts. setUp starts a fresh stub and registers it with FrameworkManager as client "t",
 * which most tests use. tearDown removes that client and stops both the stub and any local HTTP
 * server. Tests comparing the three client classes build them directly from a URL, and startLocal
 * adds a plain HTTP server that ignores Range and sets a cookie.
 */
package com.quarador.LEAP.Base.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.LEAP.Base.Util.ProcessHandler;
import com.quarador.android.FrameworkManager;
import com.quarador.android.IClient;
import com.quarador.stub.LeapServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeapClientsTest {

	private LeapServer server;
	private IClient client;
	private HttpServer local;
	/**
	 * Filled from the local server's handler thread, hence a concurrent set.
	 */
	private final Set<Integer> ports = ConcurrentHashMap.newKeySet();

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		FrameworkManager.getInstance().addClient("t", "leap", server.getUrl());
		client = FrameworkManager.getInstance().getClient("t");
	}

	@After
	public void tearDown() {
		FrameworkManager.getInstance().removeClient("t");
		server.stop();
		if (local != null) {
			local.stop(0);
		}
	}

	// A server that ignores Range, answers every request 200 with the whole body and sets a cookie
	// that expires in an hour; it keeps the client ports it saw.
	private String startLocal(final byte[] body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		local.createContext("/", ex -> {
			ports.add(ex.getRemoteAddress().getPort());
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss z", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			// An Expires value one hour ahead gives the cookie a max age of about 3600 seconds.
			ex.getResponseHeaders().add("Set-Cookie", "k=v; Path=/; Expires=" + f.format(new Date(System.currentTimeMillis() + 3600000L)));
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		local.start();
		return "http://127.0.0.1:" + local.getAddress().getPort() + "/";
	}

	// How many descriptors this process holds open on the file (Linux).
	public static int openDescriptors(File file) throws Exception {
		int n = 0;
		// Each entry in /proc/self/fd is a symbolic link to what the descriptor has open; entries
		// that vanish or can't be read are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// The real path resolves links in the temp directory so it can match the link
				// targets.
				n += file.toPath().toRealPath().equals(Files.readSymbolicLink(fd.toPath())) ? 1 : 0;
			} catch (Exception e) {
			}
		}
		return n;
	}

	private EntityBean login(IClient c, String user, String pwd) {
		// The password goes as its MD5 hash, as the login call expects.
		return c.call("app_areaSystemlogin", EntityBean.class, new String[]{user, FrameworkManager.getInstance().MD5Encrypt(pwd), "quaradorOA", null, null, "00"});
	}

	private byte[] sample() throws Exception {
		// The stub's copy of the download fixture, which the download tests expect to be 4440
		// bytes.
		return Files.readAllBytes(new File(server.getDataDir(), "files/sample.txt").toPath());
	}

	@Test
	public void checkFollowsTheServer() {
		assertTrue(client.check());
		// Stopping the stub must make check fail, showing that check really reaches the server.
		server.stop();
		assertFalse(client.check());
	}

	@Test
	public void rpcCallLogsInAndReadsUserInfo() {
		EntityBean bean = login(client, "admin", "123456");
		assertEquals(1, bean.getInt("result"));
		// Called without arguments, so the user comes from the session the login just opened.
		UserInfo info = client.call("app_getUserInfo", UserInfo.class);
		assertEquals("320100000000000001", info.getDetail().getString("cardno"));
	}

	@Test
	public void argumentsSurviveTheWireEncoding() {
		LeapServer.register("test_args", (s, session, args) -> args);
		// Characters that URL or form encoding treats specially, non-ASCII text and a null must
		// come back unchanged from the echoing handler.
		String[] sent = {"张三 & 李四", "100%+1=?", null, "a/b\\c\"d"};
		assertArrayEquals(sent, client.call("test_args", String[].class, sent));
		// Non-string arguments come back as their text.
		assertArrayEquals(new String[]{"7", "true"}, client.call("test_args", String[].class, 7, true));
	}

	@Test
	public void wrongPasswordGivesTheServerError() {
		EntityBean bean = login(client, "admin", "bad");
		// The -1 default tells a result of 0 apart from a missing key.
		assertEquals(0, bean.getInt("result", -1));
		assertEquals("用户名或密码错误", bean.getString("error"));
	}

	@Test
	public void endedSessionRunsTimeoutTasks() {
		AtomicBoolean timeout = new AtomicBoolean();
		client.addTimeoutTask(() -> timeout.set(true));
		assertEquals(1, login(client, "admin", "123456").getInt("result"));
		// After close, calls return null and the timeout tasks run; reset makes the client usable
		// again.
		client.close();
		assertNull(login(client, "admin", "123456"));
		assertTrue(timeout.get());
		client.reset();
		assertEquals(1, login(client, "admin", "123456").getInt("result"));
	}

	@Test
	public void maintenanceRunsUpdateTasks() {
		AtomicBoolean update = new AtomicBoolean();
		client.addUpdateTask(() -> update.set(true));
		// Maintenance mode fails the call and triggers the update tasks.
		server.setMaintenance(true);
		assertNull(login(client, "admin", "123456"));
		assertTrue(update.get());
	}

	@Test
	public void serverClockFollowsServerTime997() {
		// The stub's clock runs 3600000 ms ahead, and after a login the framework's server time
		// must follow it within 5 s.
		server.setTimeOffset(3600000L);
		login(client, "admin", "123456");
		long diff = FrameworkManager.getInstance().getServerTime() - System.currentTimeMillis();
		assertTrue("diff " + diff, Math.abs(diff - 3600000L) < 5000L);
	}

	@Test
	public void serverDownRunsNetTasks() throws Exception {
		AtomicBoolean net = new AtomicBoolean();
		client.addNetTask(() -> net.set(true));
		// With the server down, the call returns null and the net tasks run.
		server.stop();
		assertNull(login(client, "admin", "123456"));
		assertTrue(net.get());
	}

	@Test
	public void downloadWithProgressAndResume() throws Exception {
		// The "a" subdirectory doesn't exist yet, so download must create parent directories.
		File file = new File(Files.createTempDirectory("dl").toFile(), "a/sample.txt");
		final AtomicLong total = new AtomicLong();
		final AtomicLong last = new AtomicLong();
		final AtomicBoolean done = new AtomicBoolean();
		ProcessHandler handler = new ProcessHandler() {
			public void onStart(long t) { total.set(t); }
			public void onProcess(long percent, long bytes) { last.set(bytes); }
			public void onComplete() { done.set(true); }
			public void onError(String message, Exception e) { }
			public boolean getCancle() { return false; }
		};
		String url = server.getUrl() + "files/sample.txt";
		assertTrue(client.download(url, file, handler, null, null));
		assertArrayEquals(sample(), Files.readAllBytes(file.toPath()));
		// onStart receives the full length and the last onProcess call the bytes written, both
		// 4440.
		assertEquals(4440L, total.get());
		assertEquals(4440L, last.get());
		assertTrue(done.get());

		// Leaves 3000 bytes of 'X' on disk, as if an earlier download had stopped there.
		byte[] partial = new byte[3000];
		Arrays.fill(partial, (byte) 'X');
		Files.write(file.toPath(), partial);
		assertTrue(client.download(url, file));
		byte[] got = Files.readAllBytes(file.toPath());
		assertEquals(4440, got.length);
		// The resume starts 1024 bytes before the existing length: 3000 - 1024 = 1976, so byte
		// 1975 keeps its 'X' and bytes 1976 to 4439 are rewritten from the server.
		assertEquals('X', got[1975]);
		assertArrayEquals(Arrays.copyOfRange(sample(), 1976, 4440), Arrays.copyOfRange(got, 1976, 4440));

		// Without a target file, the whole body is returned as bytes; a file missing on the server
		// gives false.
		assertArrayEquals(sample(), client.download(url));
		assertFalse(client.download(server.getUrl() + "files/none.txt", new File(file.getParent(), "none.txt")));
	}

	@Test
	public void uploadFileAndBitmap() throws Exception {
		final AtomicLong sent = new AtomicLong();
		ProcessHandler handler = new ProcessHandler() {
			public void onStart(long t) { }
			public void onProcess(long percent, long bytes) { sent.set(bytes); }
			public void onComplete() { }
			public void onError(String message, Exception e) { }
			public boolean getCancle() { return false; }
		};
		File file = new File(Files.createTempDirectory("up").toFile(), "note.txt");
		byte[] small = "a note shorter than one hundred bytes".getBytes("UTF-8");
		Files.write(file.toPath(), small);
		// uploadFile returns the stored name, and the file ends up under files/upload in the
		// stub's data directory.
		assertEquals("note.txt", client.uploadFile(file, null, handler));
		assertArrayEquals(small, Files.readAllBytes(new File(server.getDataDir(), "files/upload/note.txt").toPath()));
		// The last progress call reports all 37 bytes of the note.
		assertEquals(small.length, sent.get());

		// A 4x4 ARGB bitmap is enough to check that the upload produced a non-empty file.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		assertEquals("pic.png", client.uploadBitmap(bitmap, "pic.png", (String) null));
		assertTrue(new File(server.getDataDir(), "files/upload/pic.png").length() > 0);
	}

	@Test
	public void cancelStopsARunningCall() throws Exception {
		LeapServer.register("test_slow", (s, session, args) -> {
			// The handler takes 4000 ms, far longer than the 700 ms after which the test cancels.
			Thread.sleep(4000);
			return 1;
		});
		final long[] took = new long[1];
		Thread t = new Thread(() -> {
			long start = System.currentTimeMillis();
			// Generous 10000 ms timeouts leave the cancel as the only thing that can end the call
			// early.
			client.call(0, 10000, 10000, "test_slow", Long.class);
			took[0] = System.currentTimeMillis() - start;
		});
		t.start();
		Thread.sleep(700);
		client.cancel("test_slow");
		t.join(6000);
		// took stays 0 if the call hadn't returned when join gave up, so both bounds are needed:
		// the call returned, and in under 3000 ms, well before the handler finishes.
		assertTrue("took " + took[0], took[0] > 0 && took[0] < 3000);
	}

	@Test
	public void otherClientsCancelRunningCalls() throws Exception {
		LeapServer.register("test_slow", (s, session, args) -> {
			Thread.sleep(2500);
			return 1;
		});
		HttpClient okhttp2 = new HttpClient(server.getUrl());
		LEAPServiceClient apache = new LEAPServiceClient(server.getUrl());
		// Each case pairs a client with a way to cancel it, either all of its calls or by method
		// name.
		Object[][] cases = {{okhttp2, (Runnable) okhttp2::cancelAll}, {apache, (Runnable) () -> apache.cancel("test_slow")}, {apache, (Runnable) apache::cancelAll}};
		for (Object[] c : cases) {
			// Cancels from another thread 700 ms into the 2500 ms call.
			new Thread(() -> {
				try { Thread.sleep(700); } catch (InterruptedException e) { }
				((Runnable) c[1]).run();
			}).start();
			long start = System.currentTimeMillis();
			assertNull(((IClient) c[0]).call(0, 10000, 10000, "test_slow", Long.class));
			// Under 1800 ms shows the call was ended by the cancel, not by the handler returning.
			assertTrue(System.currentTimeMillis() - start < 1800);
		}
	}

	@Test
	public void leapServiceClientUploadsTellComplete() throws Exception {
		final AtomicInteger done = new AtomicInteger();
		ProcessHandler handler = new ProcessHandler() {
			public void onStart(long t) { }
			public void onProcess(long percent, long bytes) { }
			public void onComplete() { done.incrementAndGet(); }
			public void onError(String message, Exception e) { }
			public boolean getCancle() { return false; }
		};
		IClient c = new LEAPServiceClient(server.getUrl());
		File file = new File(Files.createTempDirectory("up").toFile(), "n.txt");
		Files.write(file.toPath(), sample());
		assertEquals("n.txt", c.uploadFile(file, null, handler));
		assertEquals("p.png", c.uploadBitmap(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), "p.png", (String) null, handler));
		// onComplete fires once for the file and once for the bitmap.
		assertEquals(2, done.get());
	}

	@Test
	public void readTimeoutIsTheReadArgument() {
		LeapServer.register("test_wait", (s, session, args) -> {
			Thread.sleep(1200);
			return 1;
		});
		// The handler waits 1200 ms: with the second timeout argument at 5000 it succeeds even
		// though the third is 300, and with the second at 300 it fails, so the second argument
		// bounds the wait for the answer.
		assertEquals(Long.valueOf(1), client.call(0, 5000, 300, "test_wait", Long.class));
		assertNull(client.call(0, 300, 5000, "test_wait", Long.class));
	}

	@Test
	public void destroyedClientRefusesCalls() {
		// After destroy, calls return null and check fails.
		client.destroy();
		assertNull(login(client, "admin", "123456"));
		assertFalse(client.check());
	}

	@Test
	public void sameCallThroughEachClient() throws Exception {
		IClient[] clients = {new HttpClient3(server.getUrl()), new HttpClient(server.getUrl()), new LEAPServiceClient(server.getUrl())};
		// A clock two hours behind, the opposite sign from the other clock test.
		server.setTimeOffset(-7200000L);
		for (IClient c : clients) {
			c.setServiceName("leap");
			// Cleared before each client so the clock check measures what that client's own login
			// set.
			FrameworkManager.getInstance().setServerTimeInterval(0L);
			assertTrue(c.getName(), c.check());
			assertEquals(c.getName(), 1, login(c, "admin", "123456").getInt("result"));
			long diff = FrameworkManager.getInstance().getServerTime() - System.currentTimeMillis();
			// diff should be about -7200000 ms, so adding 7200000 must leave under 5 s.
			assertTrue(c.getName() + " clock " + diff, Math.abs(diff + 7200000L) < 5000L);
			assertEquals(c.getName(), "用户名或密码错误", login(c, "admin", "x").getString("error"));
			assertArrayEquals(c.getName(), sample(), c.download(server.getUrl() + "files/sample.txt"));
			File file = new File(Files.createTempDirectory("up").toFile(), c.getName() + ".txt");
			Files.write(file.toPath(), sample());
			assertEquals(file.getName(), c.uploadFile(file, null));
			assertArrayEquals(sample(), Files.readAllBytes(new File(server.getDataDir(), "files/upload/" + file.getName()).toPath()));
			assertEquals("p.png", c.uploadBitmap(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), "p.png", (String) null));
		}
	}

	@Test
	public void wholeFileAnswerReplacesALongerFile() throws Exception {
		// The local server always sends these 2000 bytes with status 200, ignoring any Range the
		// client sends for the 3000-byte file already there.
		byte[] body = Arrays.copyOf(sample(), 2000);
		String url = startLocal(body);
		byte[] old = new byte[3000];
		Arrays.fill(old, (byte) 'X');
		for (IClient c : new IClient[]{new HttpClient3(url), new HttpClient(url), new LEAPServiceClient(url)}) {
			File file = new File(Files.createTempDirectory("dl").toFile(), "f.txt");
			Files.write(file.toPath(), old);
			assertTrue(c.getName(), c.download(url + "f.txt", file));
			// A whole-file answer must replace the file, cutting it to 2000 bytes rather than
			// writing over the start of the old 3000.
			assertArrayEquals(c.getName(), body, Files.readAllBytes(file.toPath()));
			// No descriptor may stay open on the file once download returns.
			assertEquals(c.getName(), 0, openDescriptors(file));
		}
	}

	@Test
	public void checkFreesItsConnectionAndCookiesKeepTheirAge() throws Exception {
		String url = startLocal("ok".getBytes("UTF-8"));
		for (IClient c : new IClient[]{new HttpClient3(url), new HttpClient(url), new LEAPServiceClient(url)}) {
			// Cleared for each client so the port count covers only that client's two checks.
			ports.clear();
			assertTrue(c.check());
			assertTrue(c.check());
			if (!(c instanceof LEAPServiceClient)) {
				// the okhttp clients reuse a freed probe connection; the Apache client aborts its probe
				assertEquals(c.getName(), 1, ports.size());
			}
			assertNotNull(c.download(url));
			// The cookie from the download must keep the age given by Expires: at most 3600 s, and
			// above 3500 to allow for elapsed time and the whole-second Expires format.
			long age = c.getHttpCookies().get(0).getMaxAge();
			assertTrue(c.getName() + " " + age, age > 3500 && age <= 3600);
		}
	}
}
