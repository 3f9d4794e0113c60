/*
 * Reads and writes rows of the friend table in the shared database from UserDao.db(). Each row is
 * keyed by the owner id and the friend id together.
 */
package com.sk.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sk.weichat.bean.Friend;

public class FriendDao {
    private static FriendDao INSTANCE;

    public static FriendDao getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FriendDao();
        }
        return INSTANCE;
    }

    public Friend getFriend(String ownerId, String friendId) {
        Cursor cursor = UserDao.db().rawQuery("SELECT nickName FROM friend WHERE ownerId = ? AND userId = ?", new String[]{ownerId, friendId});
        try {
            // Returns null when no row matches; otherwise the Friend has only the two ids and the
            // nickname filled in.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Friend friend = new Friend();
            friend.setOwnerId(ownerId);
            friend.setUserId(friendId);
            friend.setNickName(cursor.getString(0));
            return friend;
        } finally {
            cursor.close();
        }
    }

    public void createOrUpdateFriend(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("ownerId", friend.getOwnerId());
        values.put("userId", friend.getUserId());
        values.put("nickName", friend.getNickName());
        // replace on the (ownerId, userId) key overwrites an existing row, so saving the same
        // friend twice keeps one row with the latest nickname.
        UserDao.db().replace("friend", null, values);
    }
}
