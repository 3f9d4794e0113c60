/*
 * Drives LoginActivity through LoginTestSupport against a LeapServer whose JSON files the tests
 * rewrite first, to check launch image syncing and the update check made on login. syncImages
 * opens the form, asks LLoginLaunchHelper to load, and waits for an image path. background reopens
 * the form with the camera denied, reads the launch layout's background, and then grants the
 * permission. Editing startimages.json or definitions.json beforehand chooses which case the
 * server presents.
 */
package com.quarador.sgp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.quarador.android.LEncryptHelper;
import com.quarador.android.LLoginLaunchHelper;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginLaunchTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Start images from the stand-in behind the login screen, and the app update check before login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchImageAndUpdateTest extends LoginTestSupport {

	/** The launch screen's background while the permissions are still asked (no form on it yet). */
	private Drawable background() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		LoginActivity activity = form();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// While the permission is pending, the first child of the content view is still the launch
		// layout, and its first child carries the drawable.
		Drawable drawable = ((ViewGroup) content.getChildAt(0)).getChildAt(0).getBackground();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Granting and delivering the result for request code 1 lets the activity continue past
		// the permission step.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		return drawable;
	}

	private String syncImages() throws Exception {
		form();
		LLoginLaunchHelper.getInstance().load();
		// idle and then until give the background download time to finish before the path is read.
		idle(1000);
		until(() -> LLoginLaunchHelper.getInstance().getImage() != null);
		return LLoginLaunchHelper.getInstance().getImage();
	}

	@Test
	public void imageInItsWindowIsDownloadedCheckedAndShownOnTheNextStart() throws Exception {
		String path = syncImages();
		assertTrue(path.endsWith("welcome.png"));
		// The MD5 of the local file must match the server's welcome.png, so the download arrived
		// complete.
		assertEquals(LEncryptHelper.getInstance().MD5Code(new File(server.getDataDir(), "files/launch/welcome.png")), LEncryptHelper.getInstance().MD5Code(new File(path)));
		// The next start shows it as a BitmapDrawable background.
		assertTrue(background() instanceof BitmapDrawable);
	}

	@Test
	public void imageOutsideItsWindowIsNotShown() throws Exception {
		Map<String, List<Map<String, Object>>> images = server.read("startimages.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		// Removing the first AndroidPMPhone entry must leave no synced path and a background that
		// is not a bitmap.
		images.get("AndroidPMPhone").remove(0);
		server.write("startimages.json", images);
		assertNull(syncImages());
		assertFalse(background() instanceof BitmapDrawable);
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		Map<String, List<Map<String, Object>>> defs = server.read("definitions.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		// Version number 2, with sample.txt as the file, must make login download the file and
		// start a package-installer view intent.
		defs.get("AndroidPMPhone_Version").get(0).put("versionnumber", 2);
		defs.get("AndroidPMPhone_Version").get(0).put("file", "sample.txt");
		server.write("definitions.json", defs);
		LoginActivity activity = form();
		submit(activity, "admin", "123456");
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("lim.longrise.com.lim.provider", install.getData().getAuthority());
		// The content URI path minus its /root prefix is the downloaded file's local path, which
		// must exist.
		assertTrue(new File(install.getData().getPath().substring("/root".length())).isFile());
		// The login success text must not appear, and the activity must stay open.
		assertNull(text(activity, "登录成功"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sameVersionGoesOnToLogin() throws Exception {
		LoginActivity activity = form();
		submit(activity, "admin", "123456");
		assertNotNull(await(activity, "登录成功"));
		assertEquals(MainActivity.class.getName(), started());
	}

	@Test
	public void imageMovedToAnotherUrlIsDownloadedAgain() throws Exception {
		syncImages();
		// The copy lets the entry point at a new URL while serving the same content.
		Files.copy(new File(server.getDataDir(), "files/launch/welcome.png").toPath(), new File(server.getDataDir(), "files/launch/welcome2.png").toPath());
		Map<String, List<Map<String, Object>>> images = server.read("startimages.json", new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
		images.get("AndroidPMPhone").get(0).put("file", "launch/welcome2.png");
		server.write("startimages.json", images);
		LLoginLaunchHelper.getInstance().load();
		// until returns whether its condition came true. The welcome.png row must end up recording
		// the new URL, with an existing image file on disk.
		assertTrue(until(() -> {
			LoginLaunchTable row = (LoginLaunchTable) LDBHelper.getQueryBuilder(app, LoginLaunchTable.class).where().eq("imagename", "welcome.png").queryForFirst();
			String path = LLoginLaunchHelper.getInstance().getImage();
			return row.getImageurl().endsWith("launch/welcome2.png") && path != null && new File(path).isFile();
		}));
	}
}
