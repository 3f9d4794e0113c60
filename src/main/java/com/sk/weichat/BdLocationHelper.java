/*
 * Holds only the context passed to its constructor and defines no further behaviour.
 */
package com.sk.weichat;

import android.content.Context;

/**
 * 百度定位助手类
 */
public class BdLocationHelper {
  private final Context mContext;

  public BdLocationHelper(Context context) {
    mContext = context;
  }
}
