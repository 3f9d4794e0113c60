/*
 * Static readers and writers for the app's default shared preferences; each call looks the
 * preferences up again from the given context.
 */
package com.sk.weichat.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {
  public static String getString(Context ctx, String key, String defValue) {
    // Returns defValue when the key is absent; a key that holds another type throws
    // ClassCastException.
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defValue);
  }

  public static void putString(Context ctx, String key, String value) {
    // commit writes synchronously and blocks until the value is on disk.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
  }

  public static int getInt(Context ctx, String key, int defValue) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, defValue);
  }

  public static void putInt(Context ctx, String key, int value) {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value).commit();
  }

  public static long getLong(Context ctx, String key, long defValue) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, defValue);
  }

  public static void putLong(Context ctx, String key, long value) {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(key, value).commit();
  }
}
