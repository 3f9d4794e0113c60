/*
 * Stores the member list of each room in the room_member table of the shared database from
 * UserDao.db(), one row per member, and reads it back for a room.
 */
package com.sk.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sk.weichat.bean.RoomMember;

import java.util.ArrayList;
import java.util.List;

public class RoomMemberDao {
    private static RoomMemberDao INSTANCE;

    public static RoomMemberDao getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RoomMemberDao();
        }
        return INSTANCE;
    }

    public List<RoomMember> getRoomMember(String roomId) {
        List<RoomMember> members = new ArrayList<>();
        // Ordering by rowid returns members in the order they were saved.
        Cursor cursor = UserDao.db().rawQuery("SELECT userId, userName, cardName, role, createTime FROM room_member WHERE roomId = ? ORDER BY rowid", new String[]{roomId});
        while (cursor.moveToNext()) {
            RoomMember member = new RoomMember();
            member.setRoomId(roomId);
            member.setUserId(cursor.getString(0));
            member.setUserName(cursor.getString(1));
            member.setCardName(cursor.getString(2));
            // role and createTime are read as numbers; a NULL column comes back as 0.
            member.setRole(cursor.getInt(3));
            member.setCreateTime(cursor.getLong(4));
            members.add(member);
        }
        cursor.close();
        return members;
    }

    public void deleteRoomMemberTable(String roomId) {
        UserDao.db().delete("room_member", "roomId = ?", new String[]{roomId});
    }

    /**
     * room_member has no key, so this always adds a row and saving a member already present stores
     * a second copy; a fresh list needs the room cleared with deleteRoomMemberTable first.
     */
    public void saveSingleRoomMember(String roomId, RoomMember member) {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("userId", member.getUserId());
        values.put("userName", member.getUserName());
        values.put("cardName", member.getCardName());
        values.put("role", member.getRole());
        values.put("createTime", member.getCreateTime());
        UserDao.db().insert("room_member", null, values);
    }
}
