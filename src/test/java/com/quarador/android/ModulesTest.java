/*
 * Drives MainActivity under Robolectric against a LeapServer started with startCopy, whose
 * definitions.json gains three phone modules in setUp: DemoModule (a dex file whose project
 * classpath names the nested DemoModule class), DemoWeex (a zip holding index.js) and DemoBad (a
 * url entry with its own vercode). Most tests go through startMain, which hooks the task form and
 * the -33 listener so it can wait for the base sync, then open modules through LSMsgCall(-30,
 * ...), intents, a broadcast or the web bridge, and poll the decor view for visible TextViews.
 * waitFor both idles the main looper and sleeps, because results come from background work that
 * posts to the main thread. FrameworkManager and LTermsHelper are singletons, so setUp sets the
 * client and settings again before every test and tearDown stops the server.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.moduleTable;
import com.quarador.android.widget.LTaskForm;
import com.quarador.android.widget.LWebView;
import com.quarador.longriseweexandoalib.QuaradorWeexOAActivity;
import com.quarador.sgp.phone.LoginTestSupport;
import com.quarador.sgp.phone.MainActivity;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The main screen's module jobs against the LEAP stand-in: base sync, opening modules by name, an
 * intent, the web page bridge and the agreement sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

	/** A module class as a module file would hold it (Robolectric opens no dex: the loader finds it on the test class path). */
	public static class DemoModule extends LFView implements IModule, IPushReceiver {
		/**
		 * Built only in init, so getView returns null until init has run.
		 */
		private TextView _view = null;
		/**
		 * Stays null when no parameters are given; init then writes "DemoModule null", which the
		 * loader broadcast test looks for.
		 */
		private EntityBean _params = null;
		private int _level = 0;

		public DemoModule(Context context) {
			super(context);
		}

		public void setParameter(EntityBean params) {
			_params = params;
		}

		public void setFormLevel(int level) {
			_level = level;
		}

		public void setResName(String resname) {
		}

		/**
		 * Hands this module to FrameworkManager.showForm at the level last given to setFormLevel,
		 * or 0 if none was.
		 */
		public void show() {
			FrameworkManager.getInstance().showForm(getContext(), this, _level);
		}

		public FormParameter getFormParameter() {
			return new FormParameter();
		}

		public void init() {
			_view = new TextView(getContext());
			// The label embeds the parameter bean's string form, so tests find a module opened
			// with params {"from":"push"} by the fragment "from=push".
			_view.setText("DemoModule " + _params);
		}

		public View getView() {
			return _view;
		}

		public void refresh() {
		}

		public void refreshByTime() {
		}
	}

	private LeapServer server;
	private Application app;
	private ActivityController<MainActivity> controller;
	/**
	 * Filled by the task form listener with every TextView text, hidden or not; it is never
	 * cleared, so entries from several task messages pile up.
	 */
	private final List<String> taskTexts = new ArrayList<String>();
	/**
	 * First argument of each -33 message; startMain waits for one entry, and tests clear the list
	 * before waiting on a later sync.
	 */
	private final List<Object> inits = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = LeapServer.startCopy();
		app = RuntimeEnvironment.getApplication();
		LoginTestSupport.allowDevice(server);
		// The files below go under files/modules of the server data dir, which the definitions
		// reach by "modules/..." for file entries and "files/modules/..." for url entries.
		File modules = new File(server.getDataDir(), "files/modules");
		// Only the three bytes "dex"; the md5 test later checks the file is restored to exactly
		// these bytes.
		Files.write(new File(modules, "DemoModule.dex").toPath(), "dex".getBytes());
		// The zip is built in memory; leaving the try block closes the ZipOutputStream, which
		// writes the zip's end records before toByteArray is read.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("index.js"));
			out.write("// page".getBytes());
		}
		Files.write(new File(modules, "DemoWeex.zip").toPath(), zip.toByteArray());
		Map<String, List<Map<String, Object>>> defs = server.read("definitions.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		Map<String, Object> demo = def("DemoModule", "演示模块", 0, "file", "modules/DemoModule.dex");
		// The project classpath lets DemoModule be opened by name alone, with no class name
		// passed.
		demo.put("project", Collections.singletonMap("classpath", DemoModule.class.getName()));
		defs.get("AndroidPMPhoneDefinition").add(demo);
		defs.get("AndroidPMPhoneDefinition").add(def("DemoWeex", "演示页面", 5, "file", "modules/DemoWeex.zip"));
		// DemoBad points at the same dex through a url key and adds a fixed vercode; the md5 test
		// expects opening it to end in the failure toast without blocking later opens.
		Map<String, Object> bad = def("DemoBad", "坏模块", 0, "url", "files/modules/DemoModule.dex");
		bad.put("vercode", "00000000000000000000000000000000");
		defs.get("AndroidPMPhoneDefinition").add(bad);
		// Written back before any activity starts, because the sync reads the definitions from the
		// server.
		server.write("definitions.json", defs);

		FrameworkManager fm = FrameworkManager.getInstance();
		// Removed first so the "leap" client is added again with this test's server URL.
		fm.removeClient("leap");
		fm.addClient("leap", "leap", server.getUrl());
		fm.setUserName("admin");
		fm.setPassWord(fm.MD5Encrypt("123456"));
		fm.setWidgetResourceName("QuaradorAndroidWidget");
		fm.addModuleDefinition("AndroidPMPhoneDefinition");
		fm.setDownloadResources(false);
		fm.setWeexActivity(QuaradorWeexOAActivity.class.getName());
		// Marks the terms as agreed so the agreement screen stays away; the agreement test clears
		// these preferences to bring it back.
		LTermsHelper.getInstance().setAgree(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds one definition row; key and value choose the source field ("file" or "url"), and
	 * every row gets versionnumber 1 and the same datatime. The LinkedHashMap keeps the fields in
	 * insertion order.
	 */
	private static Map<String, Object> def(String name, String showname, int type, String key, String value) {
		Map<String, Object> def = new LinkedHashMap<String, Object>();
		def.put("id", name);
		def.put("name", name);
		def.put("showname", showname);
		def.put("type", type);
		def.put(key, value);
		def.put("versionnumber", 1);
		def.put("datatime", 1765756800000L);
		return def;
	}

	/**
	 * Checks the condition up to seconds*20 times, idling the main looper 50 ms and sleeping 50 ms
	 * per round; for example seconds 30 allows 600 rounds. The closing assertTrue calls the
	 * condition once more, so a condition that turns true on the last round still passes.
	 */
	private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/**
	 * Depth first, parent before children; adds only views of cls for which isShown holds, so
	 * anything under a hidden ancestor is left out.
	 */
	private static <T extends View> List<T> find(View view, Class<T> cls, List<T> out) {
		if (cls.isInstance(view) && view.isShown())
			out.add(cls.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), cls, out);
		}
		return out;
	}

	/**
	 * Unlike find, records TextViews whatever their visibility, so the base sync test can see that
	 * "1/1" was shown at some point while text("1/1") is null afterwards.
	 */
	private void texts(View view) {
		if (view instanceof TextView)
			taskTexts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * Returns the first visible TextView whose text contains the fragment, or null; being a
	 * substring match, it can also hit longer labels that contain the fragment.
	 */
	private TextView text(String text) {
		for (TextView view : find(controller.get().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
			if (view.getText().toString().contains(text))
				return view;
		}
		return null;
	}

	/**
	 * Looks up the local moduleTable row by module name; it is null until a sync has stored that
	 * module.
	 */
	private moduleTable module(String name) throws Exception {
		return LDBHelper.queryForId(app, moduleTable.class, name);
	}

	/** Starts the main screen as after a login and waits for the base sync to finish. */
	private void startMain() throws Exception {
		// buildActivity only creates the activity, so the task form can be reached and hooked
		// before setup starts the first sync.
		controller = Robolectric.buildActivity(MainActivity.class);
		// taskForm is a private field of LFActivity, read through reflection.
		Field field = LFActivity.class.getDeclaredField("taskForm");
		field.setAccessible(true);
		final LTaskForm taskForm = (LTaskForm) field.get(controller.get());
		taskForm.addILFMsgListener(new ILFMsgListener() {
			@Override
			public Object onLFMsg(int id, Object... data) {
				texts(taskForm.getView());
				return null;
			}
		});
		FrameworkManager.getInstance().addILSMsgListener(-33, new ILSMsgListener() {
			@Override
			public <T> Object onLSMsg(int id, T... msg) {
				inits.add(msg[0]);
				return null;
			}
		});
		// setup runs the activity through create, start, resume and visible, which starts the base
		// sync the next line waits for.
		controller.setup();
		waitFor(() -> inits.size() > 0, 30);
	}

	/**
	 * Climbs until the parent is a RelativeLayout and returns the child index there, which is
	 * drawing order: a higher index is drawn above. Two views compared this way must share that
	 * RelativeLayout.
	 */
	private static int z(View view) {
		while (!(view.getParent() instanceof RelativeLayout))
			view = (View) view.getParent();
		return ((ViewGroup) view.getParent()).indexOfChild(view);
	}

	private List<LWebView> webs() {
		return find(controller.get().getWindow().getDecorView(), LWebView.class, new ArrayList<LWebView>());
	}

	/**
	 * Sends -30 with the resource name, adding the class name only when one is given, so null lets
	 * the definition supply the class.
	 */
	private void open(String resname, String clsname) {
		if (clsname == null)
			FrameworkManager.getInstance().LSMsgCall(-30, resname);
		else
			FrameworkManager.getInstance().LSMsgCall(-30, resname, clsname);
	}

	@Test
	public void baseSyncDownloadsWidgetModulesInTheTaskForm() throws Exception {
		startMain();
		// The icon file under the external "icons" dir shows the widget resources have been
		// written.
		waitFor(() -> new File(app.getExternalFilesDir("icons"), "YTPhoneMenuMe.png").isFile(), 10);
		assertTrue(taskTexts.contains("菜单图标"));
		// "1/1" was recorded by the task form, yet the next line requires it to be gone from the
		// screen once the task finished.
		assertTrue(taskTexts.contains("1/1"));
		assertNull(text("1/1"));
		// Row w01 must have redownloadtype 0, a URL on this server, and a vercode that checkMD5
		// accepts for the stored file.
		moduleTable icons = module("w01");
		assertEquals(0, icons.getRedownloadtype());
		assertTrue(icons.getUrl().startsWith(server.getUrl()));
		assertTrue(FrameworkManager.getInstance().checkMD5(icons.getVercode(), icons.getFilepath()));
	}

	@Test
	public void newerWidgetDefinitionsWithUnchangedFilesSyncWithoutError() throws Exception {
		startMain();
		Map<String, List<Map<String, Object>>> defs = server.read("definitions.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		// Only datatime changes on the first widget definition, so the sync sees a newer
		// definition while its files stay the same.
		defs.get("QuaradorAndroidWidget").get(0).put("datatime", 1765843200000L);
		server.write("definitions.json", defs);
		// Cleared so the wait below sees the -33 message from this reload, not the one from
		// startMain.
		inits.clear();
		LLoadHelper.getInstance().loadbase(false);
		waitFor(() -> inits.size() > 0, 20);
		assertNull(text("基础资源加载失败"));
		// The stored last time must now equal the new datatime, 1765843200000.
		assertEquals(1765843200000L, FrameworkManager.getInstance().getModuleDefinitionLastOneTime(app, "QuaradorAndroidWidget"));
	}

	@Test
	public void refusedBaseSyncShowsErrorAndReloadSucceeds() throws Exception {
		// Moving the widget icons zip out of place makes the base sync fail and show its failure
		// label; startMain isn't used because no -33 message is awaited.
		File icons = new File(server.getDataDir(), "files/modules/QuaradorAndroidWidgetIcons.zip");
		File aside = new File(server.getDataDir(), "icons.zip");
		assertTrue(icons.renameTo(aside));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> text("基础资源加载失败") != null, 30);
		// The file is put back before the reload label is clicked, so the second sync can succeed.
		assertTrue(aside.renameTo(icons));
		text("重新加载").performClick();
		// A DemoModule row shows the definitions were synced after the reload.
		waitFor(() -> module("DemoModule") != null && text("基础资源加载失败") == null, 30);
		assertEquals(0, module("w01").getRedownloadtype());
	}

	@Test
	public void opensWebWeexAndModuleFormsAndToastsUnknownNames() throws Exception {
		startMain();
		// The web view at index "before" in find's order is taken as the page just opened.
		final int before = webs().size();
		open("YTPhoneMenuApplication", null);
		waitFor(() -> webs().size() > before, 10);
		assertEquals(server.getUrl() + "files/pages/module.html", shadowOf(webs().get(before)).getLastLoadedUrl());

		// For DemoWeex the second argument names the entry file inside the zip, not a class.
		open("DemoWeex", "index.js");
		Intent weex = null;
		// Polls up to 200 rounds of 50 ms for the started activity intent, since waitFor can't
		// hand the intent back.
		for (int i = 0; i < 200 && weex == null; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
			weex = shadowOf(controller.get()).getNextStartedActivity();
		}
		assertEquals(QuaradorWeexOAActivity.class.getName(), weex.getComponent().getClassName());
		QuaradorWeexOAActivity page = Robolectric.buildActivity(QuaradorWeexOAActivity.class, weex).setup().get();
		assertEquals(page, page.getWXSDKInstance().getContext());
		assertTrue(new File(page.getUrl().substring("file://".length())).isFile());

		open("DemoModule", DemoModule.class.getName());
		waitFor(() -> text("FormTitle=演示模块") != null, 20);
		assertTrue(text("ModuleName=DemoModule") != null);

		// An unknown name ends in the failure toast; closing all forms and opening DemoModule
		// again shows the failure left opening usable.
		open("NoSuchModule", null);
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()), 10);
		FrameworkManager.getInstance().closeAllForm();
		open("DemoModule", DemoModule.class.getName());
		waitFor(() -> text("FormTitle=演示模块") != null, 10);
	}

	@Test
	public void moduleOpenedByNameTakesItsClassFromItsProjectResource() throws Exception {
		startMain();
		// No class name is passed, so the class has to come from the project classpath set in
		// setUp.
		open("DemoModule", null);
		waitFor(() -> text("FormTitle=演示模块") != null, 20);
	}

	@Test
	public void md5MismatchDownloadsAgainOrFailsWithoutBlockingTheQueue() throws Exception {
		startMain();
		open("DemoModule", DemoModule.class.getName());
		waitFor(() -> text("FormTitle=演示模块") != null, 20);
		FrameworkManager.getInstance().closeAllForm();
		// Other bytes in the stored dex make its checksum disagree with the vercode, so opening
		// again has to download it; the file must be back to "dex" afterwards.
		Files.write(new File(module("DemoModule").getFilepath()).toPath(), "broken".getBytes());
		open("DemoModule", DemoModule.class.getName());
		waitFor(() -> text("FormTitle=演示模块") != null, 20);
		assertEquals("dex", new String(Files.readAllBytes(new File(module("DemoModule").getFilepath()).toPath())));

		FrameworkManager.getInstance().closeAllForm();
		// DemoBad must end in the failure toast with no DemoModule view, and DemoModule must still
		// open afterwards, so a failed load doesn't hold up the ones after it.
		open("DemoBad", DemoModule.class.getName());
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()), 30);
		assertNull(text("DemoModule"));
		open("DemoModule", DemoModule.class.getName());
		waitFor(() -> text("FormTitle=演示模块") != null, 10);
	}

	@Test
	public void intentOrLoaderOpensItsModuleAboveTheTabPageAndMarksTheMessageRead() throws Exception {
		startMain();
		// Waits for the tab page's web view before the intent, so there is a page the module can
		// be drawn above.
		waitFor(() -> webs().size() > 0, 10);
		// The intent carries resname, clsname, msgid and params as a JSON string; the module's
		// label shows the params as "from=push".
		controller.newIntent(new Intent().putExtra("resname", "DemoModule").putExtra("clsname", DemoModule.class.getName())
				.putExtra("msgid", "msg-1").putExtra("params", "{\"from\":\"push\"}"));
		waitFor(() -> text("from=push") != null, 20);
		// After -33 is sent with true, the module's view must sit at a higher child index than the
		// first web view in their RelativeLayout, that is above it.
		FrameworkManager.getInstance().LSMsgCall(-33, true);
		waitFor(() -> webs().size() > 0 && z(text("from=push")) > z(webs().get(0)), 10);
		// The loader broadcast carries no params, so the second DemoModule shows "DemoModule
		// null".
		app.sendBroadcast(new Intent("com.quarador.android.Loader").putExtra("resname", "DemoModule").putExtra("clsname", DemoModule.class.getName()));
		waitFor(() -> text("DemoModule null") != null, 10);
		// The msgid from the intent must have been sent to the server and saved in
		// messagesread.json.
		List<String> read = server.read("messagesread.json", new TypeToken<List<String>>() {}.getType());
		assertTrue(read.contains("msg-1"));
	}

	@Test
	public void webPageBridgeAnswersThroughTheSysServiceAndSetsTheTitle() throws Exception {
		startMain();
		// The "sys" handler answers with the params and the bean's FormLevel, so the evaluated
		// script shows both.
		FrameworkManager.getInstance().regWebService("sys", (view, bean, params) -> "answer " + params + " " + bean.get("FormLevel"));
		final int before = webs().size();
		open("YTPhoneMenuApplication", null);
		waitFor(() -> webs().size() > before, 10);
		final LWebView web = webs().get(before);
		// The bridge object is the one the web view registered under LWebView.JS_NAME.
		IWebJs js = (IWebJs) shadowOf(web).getJavascriptInterface(LWebView.JS_NAME);
		// One call comes before initWeb and one after; the asserted script carries the second
		// call's params, escaped inside a JS string, and FormLevel 105.
		js.call("sys", "{}", "onAnswer");
		js.initWeb();
		js.call("sys", "{\"q\":1}", "onAnswer");
		waitFor(() -> shadowOf(web).getLastEvaluatedJavascript() != null, 10);
		assertEquals("onAnswer(\"answer {\\\"q\\\":1} 105\")", shadowOf(web).getLastEvaluatedJavascript());
		// Setting the title must show it, and hiding the title bar must take it off the visible
		// texts.
		js.setFormTitle("新标题");
		waitFor(() -> text("新标题") != null, 5);
		js.setFormTitleVisible(false);
		waitFor(() -> text("新标题") == null, 5);
	}

	@Test
	public void unreadAgreementShowsTermsAndAgreeingSavesIt() throws Exception {
		// Clearing LTermsHelper's preferences undoes setUp's setAgree, so the terms screen
		// appears.
		app.getSharedPreferences("LTermsHelper", Context.MODE_PRIVATE).edit().clear().commit();
		startMain();
		waitFor(() -> text("不同意") != null, 20);
		assertTrue(new File(Environment.getExternalStorageDirectory(), FrameworkManager.getInstance().getAppdir() + "/system/terms/terms.html").isFile());
		// Clicks the label equal to "同意"; text() matches by substring and "不同意" contains "同意", so
		// it could return the disagree label instead.
		find(controller.get().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()).stream().filter(v -> "同意".equals(v.getText().toString())).findFirst().get().performClick();
		// Waits until the agreement upload is recorded, then checks the agreement is saved, the
		// screen is gone and the server's agreement.json has read entries.
		waitFor(() -> LTermsHelper.getInstance().getUpload(app), 10);
		assertTrue(LTermsHelper.getInstance().getAgree(app));
		assertNull(text("不同意"));
		Map<String, Object> agreement = server.read("agreement.json", new TypeToken<Map<String, Object>>() {}.getType());
		assertFalse(((List<?>) agreement.get("read")).isEmpty());
	}

	/**
	 * Appends a phone definition on the server; it has to be called before startMain so the sync
	 * picks it up.
	 */
	private void addDef(Map<String, Object> def) throws Exception {
		Map<String, List<Map<String, Object>>> defs = server.read("definitions.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		defs.get("AndroidPMPhoneDefinition").add(def);
		server.write("definitions.json", defs);
	}

	@Test
	public void moduleWithoutVerificationCodeOpensByIntentAndByName() throws Exception {
		// DemoPlain has a url but no vercode, and must open both by intent and by name.
		addDef(def("DemoPlain", "无校验模块", 0, "url", "files/modules/DemoModule.dex"));
		startMain();
		controller.newIntent(new Intent().putExtra("resname", "DemoPlain").putExtra("clsname", DemoModule.class.getName()).putExtra("params", "{\"from\":\"plain\"}"));
		waitFor(() -> text("from=plain") != null, 20);
		FrameworkManager.getInstance().closeAllForm();
		open("DemoPlain", DemoModule.class.getName());
		waitFor(() -> text("FormTitle=无校验模块") != null, 20);
	}

	@Test
	public void intentDownloadThatFailsItsCheckIsNotRepeated() throws Exception {
		final AtomicInteger gets = new AtomicInteger();
		// A local HTTP server on a free port counts every GET and always returns the three bytes
		// "dex".
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", ex -> {
			gets.incrementAndGet();
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write("dex".getBytes());
			ex.close();
		});
		files.start();
		try {
			Map<String, Object> def = def("DemoLoop", "校验失败模块", 0, "url", "http://127.0.0.1:" + files.getAddress().getPort() + "/DemoLoop.dex");
			def.put("vercode", "00000000000000000000000000000000");
			addDef(def);
			startMain();
			controller.newIntent(new Intent().putExtra("resname", "DemoLoop").putExtra("clsname", DemoModule.class.getName()));
			// After the first GET, 60 more rounds of 50 ms pass with the looper idled; exactly one
			// GET in total means the failed check started no second download.
			waitFor(() -> gets.get() > 0, 20);
			for (int i = 0; i < 60; i++) {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				Thread.sleep(50);
			}
			assertEquals(1, gets.get());
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			files.stop(0);
		}
	}
}
