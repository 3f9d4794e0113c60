/*
 * Plain holder of one account: user id, nickname, telephone, password and a long offline time,
 * each with a getter and setter and no checks, so nulls and any values are stored as given.
 */
package com.sk.weichat.bean;

public class User {
  private String userId;
  private String nickName;
  private String telephone;
  private String password;
  private long offlineTime;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getNickName() {
    return nickName;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public String getTelephone() {
    return telephone;
  }

  public void setTelephone(String telephone) {
    this.telephone = telephone;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public long getOfflineTime() {
    return offlineTime;
  }

  public void setOfflineTime(long offlineTime) {
    this.offlineTime = offlineTime;
  }
}
