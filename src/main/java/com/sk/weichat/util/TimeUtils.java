package com.sk.weichat.util;

public class TimeUtils {
  /**
   * Seconds since the epoch.
   */
  public static long sk_time_current_time() {
    return System.currentTimeMillis() / 1000;
  }
}
