/*
 * Edits, through reflection, the list of native library directories kept in an Android class
 * loader's private path list. One method puts a directory at the front of the app loader's list,
 * and the other strips entries ending in system/modules from a given loader. Both do nothing if
 * the reflection fails.
 */
package com.quarador.android;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import dalvik.system.PathClassLoader;

public class ClassInject {

	private static Object getPathList(ClassLoader loader) throws Exception {
		// pathList is private in BaseDexClassLoader, so access has to be forced.
		Field field = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
		field.setAccessible(true);
		return field.get(loader);
	}

	@SuppressWarnings("unchecked")
	private static List<File> getNativeDirs(ClassLoader loader) throws Exception {
		Object pathList = getPathList(loader);
		Field field = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
		field.setAccessible(true);
		// The live list is returned, so changes to it take effect in the loader directly.
		return (List<File>) field.get(pathList);
	}

	public void createNewNativeDir(Context context, String dir) {
		try {
			File file = new File(dir);
			if (!file.exists())
				file.mkdirs();
			List<File> dirs = getNativeDirs(context.getClassLoader());
			// Inserted at index 0 so this directory is searched before the existing ones; contains
			// uses File equality, so the same path is not added twice.
			if (!dirs.contains(file))
				dirs.add(0, file);
		} catch (Throwable e) {
		}
	}

	public void clean(PathClassLoader loader) {
		try {
			List<File> dirs = getNativeDirs(loader);
			// Walks backward so that removing an entry does not shift the entries still to be
			// checked.
			for (int i = dirs.size() - 1; i >= 0; i--) {
				if (dirs.get(i).getAbsolutePath().endsWith("system" + File.separator + "modules"))
					dirs.remove(i);
			}
		} catch (Throwable e) {
		}
	}
}
