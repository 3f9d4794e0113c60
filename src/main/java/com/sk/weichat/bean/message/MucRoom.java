/*
 * Room with an id and a list of members; the member list and the nested Member fields have getters
 * only, so this code never assigns them.
 */
package com.sk.weichat.bean.message;

import java.util.List;

public class MucRoom {
    private String id;
    private List<Member> members;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Member> getMembers() {
        return members;
    }

    public static class Member {
        private String userId;
        private String nickName;
        private int role;
        private long createTime;

        public String getUserId() {
            return userId;
        }

        public String getNickName() {
            return nickName;
        }

        public int getRole() {
            return role;
        }

        public long getCreateTime() {
            return createTime;
        }
    }
}
