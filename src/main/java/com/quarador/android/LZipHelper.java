/*
 * Extracts a zip archive into a directory and packs a list of files into a flat archive, both
 * through the shared copy loop. Each method returns true on success and false on any exception.
 * Files already written before a failure stay on disk.
 */
package com.quarador.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LZipHelper {

	private static LZipHelper _instance = null;

	public static synchronized LZipHelper getInstance() {
		if (_instance == null)
			_instance = new LZipHelper();
		return _instance;
	}

	/**
	 * Copies in 8192-byte chunks until read returns 0 or -1. It neither closes nor flushes either
	 * stream, so the caller owns both.
	 */
	private void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}

	public boolean unzip(String zip, String dir) {
		return unzip(new File(zip), new File(dir));
	}

	public boolean unzip(File zip, File dir) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// The trailing separator makes the prefix test below match whole path components: with
			// a root of /data/app/, the path /data/app2/x does not match.
			String root = dir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// Entries whose canonical path lands outside dir, such as names with ../, are
				// skipped rather than failing the whole extraction.
				if (!file.getCanonicalPath().startsWith(root))
					continue;
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						// copy reads only the current entry, because ZipInputStream signals end of
						// data at each entry boundary.
						copy(in, out);
					}
				}
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean zip(List<File> files, File zip) {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < files.size(); i++) {
				// Directories and missing paths are skipped.
				if (!files.get(i).isFile())
					continue;
				// Entries use bare file names. Two inputs with the same name in different folders
				// therefore throw a duplicate-entry ZipException, and zip returns false.
				out.putNextEntry(new ZipEntry(files.get(i).getName()));
				try (InputStream in = new FileInputStream(files.get(i))) {
					copy(in, out);
				}
				out.closeEntry();
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
