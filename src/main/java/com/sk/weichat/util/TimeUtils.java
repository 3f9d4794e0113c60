/*
 * Time helpers that give the current time in whole seconds and format a millisecond timestamp as
 * date-time text.
 */
package com.sk.weichat.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
  /**
   * Seconds since the epoch.
   */
  public static long sk_time_current_time() {
    // Integer division drops the milliseconds: 1999 ms gives 1.
    return System.currentTimeMillis() / 1000;
  }

  public static String f_long_2_str(long timeMillis) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
  }
}
