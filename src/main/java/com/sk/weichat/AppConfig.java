/*
 * Holds the XMPP host, domain and port plus the API, upload and avatar download URLs; initConfig
 * ignores both of its arguments.
 */
package com.sk.weichat;

import android.content.Context;

import com.sk.weichat.bean.ConfigBean;

public class AppConfig {
  public String XMPPHost;
  public String XMPPDomain;
  /**
   * Defaults to 5222, the standard XMPP client port, and initConfig never changes it.
   */
  public int XMPP_PORT = 5222;
  public String apiUrl;
  public String uploadUrl;
  public String downloadAvatarUrl;

  /**
   * The config fetched from the server has no values of its own here, so the addresses are those the app
   * started with.
   */
  public static AppConfig initConfig(Context context, ConfigBean bean) {
    AppConfig config = new AppConfig();
    config.XMPPHost = IMAppHelper.XMPPHostDefault;
    config.XMPPDomain = IMAppHelper.XMPPDomainDefault;
    config.apiUrl = IMAppHelper.apiUrlDefault;
    config.uploadUrl = IMAppHelper.uploadUrlDefault;
    config.downloadAvatarUrl = IMAppHelper.downloadAvatarUrlDefault;
    return config;
  }
}
