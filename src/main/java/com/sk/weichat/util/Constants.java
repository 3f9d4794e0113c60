/*
 * Holds the string key OFFLINE_TIME shared by the program's code.
 */
package com.sk.weichat.util;

public class Constants {
  public static final String OFFLINE_TIME = "OFFLINE_TIME";
}
