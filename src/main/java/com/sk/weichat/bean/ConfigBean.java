package com.sk.weichat.bean;

public class ConfigBean {
  private String XMPPHost;
  private String XMPPDomain;
  private String apiUrl;
  private String uploadUrl;
  private String downloadAvatarUrl;

  public String getXMPPHost() {
    return XMPPHost;
  }

  public void setXMPPHost(String XMPPHost) {
    this.XMPPHost = XMPPHost;
  }

  public String getXMPPDomain() {
    return XMPPDomain;
  }

  public void setXMPPDomain(String XMPPDomain) {
    this.XMPPDomain = XMPPDomain;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public void setApiUrl(String apiUrl) {
    this.apiUrl = apiUrl;
  }

  public String getUploadUrl() {
    return uploadUrl;
  }

  public void setUploadUrl(String uploadUrl) {
    this.uploadUrl = uploadUrl;
  }

  public String getDownloadAvatarUrl() {
    return downloadAvatarUrl;
  }

  public void setDownloadAvatarUrl(String downloadAvatarUrl) {
    this.downloadAvatarUrl = downloadAvatarUrl;
  }
}
