package com.sk.weichat;

import android.content.Context;
import android.text.TextUtils;

import com.sk.weichat.bean.ConfigBean;

public class AppConfig {
  public String XMPPHost;
  public String XMPPDomain;
  public int XMPP_PORT = 5222;
  public String apiUrl;
  public String uploadUrl;
  public String downloadAvatarUrl;

  /**
   * Values the server config leaves empty fall back to the addresses the app started with.
   */
  public static AppConfig initConfig(Context context, ConfigBean bean) {
    AppConfig config = new AppConfig();
    config.XMPPHost = TextUtils.isEmpty(bean.getXMPPHost()) ? IMAppHelper.XMPPHostDefault : bean.getXMPPHost();
    config.XMPPDomain = TextUtils.isEmpty(bean.getXMPPDomain()) ? IMAppHelper.XMPPDomainDefault : bean.getXMPPDomain();
    config.apiUrl = TextUtils.isEmpty(bean.getApiUrl()) ? IMAppHelper.apiUrlDefault : bean.getApiUrl();
    config.uploadUrl = TextUtils.isEmpty(bean.getUploadUrl()) ? IMAppHelper.uploadUrlDefault : bean.getUploadUrl();
    config.downloadAvatarUrl = TextUtils.isEmpty(bean.getDownloadAvatarUrl()) ? IMAppHelper.downloadAvatarUrlDefault : bean.getDownloadAvatarUrl();
    return config;
  }
}
