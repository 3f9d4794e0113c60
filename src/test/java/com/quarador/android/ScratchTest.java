package com.quarador.android;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void assets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File f = new File(app.getFilesDir(), "bundle.zip");
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(f))) {
			o.putNextEntry(new ZipEntry("assets/modules/modules.csv")); o.write("a,b\n1,2\n".getBytes()); o.closeEntry();
		}
		AssetManager am = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, f.getPath());
		System.out.println("LIST " + Arrays.toString(am.list("modules")));
		final AssetManager fam = am;
		ContextWrapper w = new ContextWrapper(app) { public AssetManager getAssets() { return fam; } };
		LAssetHelper.getInstance().init(w);
		File out = new File(app.getFilesDir(), "out");
		System.out.println("COPY " + LAssetHelper.getInstance().copy("modules", out.getPath()) + " " + Arrays.toString(out.list()));
	}
}
