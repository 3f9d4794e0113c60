/*
 * Copies a database file bundled as the asset constant.db into the app's database directory, so it
 * can later be opened by name like any other database.
 */
package com.sk.weichat.db;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteHelper {
  public static final String CONSTANT_DB = "constant.db";

  /**
   * Copies the database bundled in the assets on the first start; without one there is nothing to copy.
   */
  public static void copyDatabaseFile(Context context) {
    File target = context.getDatabasePath(CONSTANT_DB);
    // Once a file is in place it is never copied again, so an existing database keeps its data.
    if (target.exists()) {
      return;
    }
    try {
      InputStream in = context.getAssets().open(CONSTANT_DB);
      // The database directory may not exist yet, and FileOutputStream cannot create it.
      target.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(target);
      byte[] buffer = new byte[8192];
      int len;
      while ((len = in.read(buffer)) > 0) {
        out.write(buffer, 0, len);
      }
      out.close();
      in.close();
    } catch (Exception e) {
      // no bundled database
    }
  }
}
