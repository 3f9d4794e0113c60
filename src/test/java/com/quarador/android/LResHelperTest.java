/*
 * The tests build a zip as a fake APK whose entries sit under assets/modules/, then point
 * LAssetHelper at an AssetManager over it. load triggers LResHelper and polls until the finish
 * listener reports. importBundle supplies CSV rows for modules, launch images and medias, plus
 * zips of their files. The assertions check both the database rows and the unpacked files under
 * the external app folder and app-specific folders. The export test writes a bundle to temp,
 * clears the tables, and feeds the exported files back in as assets.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginLaunchTable;
import com.quarador.android.database.table.mediaTable;
import com.quarador.android.database.table.moduleTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The bundled assets/modules import at first start and the export that produces such a bundle. */
@RunWith(RobolectricTestRunner.class)
public class LResHelperTest {

	private Application app;
	private String root;
	/**
	 * A one-slot array so the anonymous listener can store its result. Null means no finish has
	 * been reported yet.
	 */
	private final Boolean[] finished = new Boolean[1];

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The app folder under external storage, ending in a slash so subpaths can be appended.
		root = Environment.getExternalStorageDirectory() + "/" + FrameworkManager.getInstance().getAppdir() + "/";
		LResHelper.getInstance().init(app);
		LResHelper.getInstance().setListener(new LResHelper.IResListener() {
			@Override
			public void onResFinish(boolean success) {
				finished[0] = success;
			}
		});
	}

	/** Entries given as name, String or byte[] content. */
	private static byte[] zip(String prefix, Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Entries come in pairs: even positions are names and odd positions are contents.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(prefix + entries[i]));
				out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}

	/** Installs a bundle whose entries are assets/modules/NAME, as the app's assets. */
	private void assets(Object... entries) throws Exception {
		File apk = File.createTempFile("bundle", ".zip");
		Files.write(apk.toPath(), zip("assets/modules/", entries));
		// The constructor and addAssetPath are not public SDK API, so reflection reaches them to
		// load the zip as an asset source.
		final AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		// Only LAssetHelper gets the overridden assets, while the rest of the app keeps its real
		// context.
		LAssetHelper.getInstance().init(new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
	}

	private boolean load() throws Exception {
		finished[0] = null;
		LResHelper.getInstance().load();
		// Polls for up to 200 rounds of a 50 ms sleep plus 50 ms of idled main looper. The result
		// is unboxed on return, so a run where the listener never fired throws here.
		for (int i = 0; i < 200 && finished[0] == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return finished[0];
	}

	private void importBundle() throws Exception {
		String modules = root + "system/modules/";
		// Three module rows of different types. Icons and DemoWeex point at zips under
		// system/modules, which are packed inside modules.zip, and the DemoModule row has only a
		// URL. The launch and media rows point at the files packed in their own zips.
		assets("modules.csv", "id,type,resgroupname,name,showname,filepath,url,vercode,redownloadtype,versionnumber,datatime,creattime,other,intother,floatother\n"
						+ "d1,0,AndroidPMPhoneDefinition,DemoModule,演示,," + "http://127.0.0.1/files/DemoModule.dex,,0,1,1765756800000,1765756800000,,0,0\n"
						+ "w1,2,QuaradorAndroidWidget,Icons,图标," + modules + "Icons.zip,,,0,1,1765756800000,,,0,1\n"
						+ "x1,5,AndroidPMPhoneDefinition,DemoWeex,页面," + modules + "DemoWeex.zip,,,0,1,,,,0,0\n",
				"modules.zip", zip("", "Icons.zip", zip("", "menu.png", "png"), "DemoWeex.zip", zip("", "index.js", "js")),
				"loginLaunch.csv", "id,type,title,resname,imagename,imageurl,imagepath,vercode,versionnumber,currentindex,imagewidth,imageheight,order,begintime,endtime,creattime\n"
						+ "l1,0,启动图,AndroidPMPhone,start.png,files/start.png," + app.getExternalFilesDir("launch") + "/start.png,,1,0,720,1280,1,1765756800000,4102444800000,1765756800000\n",
				"loginLaunch.zip", zip("", "start.png", "png"),
				"medias.csv", "id,resname,name,title,owner,url,path,vercode,downloadstatus,order,creattime,s0,s1,s2,i0,i1,i2\n"
						+ "v1,AndroidPMPhone,intro.mp4,介绍,admin,files/intro.mp4," + root + "system/player/intro.mp4,,1,1,1765756800000,,,,0,0,0\n",
				"medias.zip", zip("", "intro.mp4", "mp4"));
	}

	private static <T> List<T> rows(Class<T> cls) throws Exception {
		return LDBHelper.query(RuntimeEnvironment.getApplication(), cls, LDBHelper.getQueryBuilder(RuntimeEnvironment.getApplication(), cls).prepare());
	}

	@Test
	public void firstStartImportsBundledModulesLaunchImagesAndMedias() throws Exception {
		importBundle();
		assertTrue(load());
		assertEquals(3, rows(moduleTable.class).size());
		assertEquals("启动图", rows(LoginLaunchTable.class).get(0).getTitle());
		assertEquals("介绍", rows(mediaTable.class).get(0).getTitle());
		// The import copies Icons.zip into place and unpacks it into the icons folder, and it
		// expands DemoWeex into system/weexs/DemoWeex.
		assertTrue(new File(root + "system/modules/Icons.zip").isFile());
		assertTrue(new File(app.getExternalFilesDir("icons"), "menu.png").isFile());
		assertTrue(new File(root + "system/weexs/DemoWeex/index.js").isFile());
		assertTrue(new File(app.getExternalFilesDir("launch"), "start.png").isFile());
		assertTrue(new File(root + "system/player/intro.mp4").isFile());
	}

	@Test
	public void exportWritesABundleThatTheImportReadsBack() throws Exception {
		importBundle();
		load();
		// The loop below waits up to 100 × 50 ms for medias.zip to appear in temp, and takes that
		// file as the sign the export has finished.
		LResHelper.getInstance().export();
		String[] names = {"modules.csv", "modules.zip", "loginLaunch.csv", "loginLaunch.zip", "medias.csv", "medias.zip"};
		File media = new File(root + "temp/medias.zip");
		media.delete();
		for (int i = 0; i < 100 && !media.isFile(); i++)
			Thread.sleep(50);
		// Rebuilds the name/content pairs that assets() expects from the six exported files.
		Object[] bundle = new Object[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			bundle[i * 2] = names[i];
			bundle[i * 2 + 1] = Files.readAllBytes(new File(root + "temp/" + names[i]).toPath());
		}
		// Emptying all three tables means the second load can only pass by recreating the rows
		// from the exported bundle.
		for (moduleTable row : rows(moduleTable.class))
			LDBHelper.delete(app, moduleTable.class, row);
		for (LoginLaunchTable row : rows(LoginLaunchTable.class))
			LDBHelper.delete(app, LoginLaunchTable.class, row);
		for (mediaTable row : rows(mediaTable.class))
			LDBHelper.delete(app, mediaTable.class, row);
		assets(bundle);
		assertTrue(load());
		assertEquals(3, rows(moduleTable.class).size());
		// floatother was 1 for w1 in the original CSV, so this checks that numeric columns survive
		// the export and re-import.
		assertEquals(1, LDBHelper.queryForId(app, moduleTable.class, "w1").getFloatother(), 0f);
		assertEquals("start.png", rows(LoginLaunchTable.class).get(0).getImagename());
		assertEquals("intro.mp4", rows(mediaTable.class).get(0).getName());
	}
}
