/*
 * Serializable holder of one friend entry: an owner id plus the friend's user id and nickname,
 * with plain getters and setters.
 */
package com.sk.weichat.bean;

import java.io.Serializable;

public class Friend implements Serializable {
    private String ownerId;
    private String userId;
    private String nickName;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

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
}
