/*
 * Holder for one chat room member: room id, user id, name, card name, an integer role and a long
 * creation time. It parallels MucRoom.Member, which has nickName where this class has userName and
 * has no room id or card name.
 */
package com.sk.weichat.bean;

public class RoomMember {
    private String roomId;
    private String userId;
    private String userName;
    private String cardName;
    private int role;
    private long createTime;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
