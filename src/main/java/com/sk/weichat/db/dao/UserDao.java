/*
 * Owns the single SQLiteDatabase for im.db that every dao in the package uses, creates its four
 * tables, and stores and reads logged-in users in the user table. db() is package-private, so the
 * other daos reach the database only through it.
 */
package com.sk.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.User;

import java.io.File;

public class UserDao {
    private static UserDao INSTANCE;
    /**
     * Shared by all daos; replaced whenever db() finds it missing, closed or pointing at another
     * file.
     */
    private static SQLiteDatabase _db;

    public static UserDao getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserDao();
        }
        return INSTANCE;
    }

    /**
     * The IM database of the current app context, with the tables of all IM daos.
     */
    static synchronized SQLiteDatabase db() {
        File path = IMAppHelper.getInstance().getContext().getDatabasePath("im.db");
        // The path check reopens the database when the context's database path changes, so callers
        // always get the im.db of the current context.
        if (_db == null || !_db.isOpen() || !path.getPath().equals(_db.getPath())) {
            // The databases directory may not exist on a fresh install.
            path.getParentFile().mkdirs();
            _db = SQLiteDatabase.openOrCreateDatabase(path, null);
            // IF NOT EXISTS lets these statements run on every open without touching existing
            // tables or data.
            _db.execSQL("CREATE TABLE IF NOT EXISTS user (userId TEXT PRIMARY KEY, nickName TEXT, telephone TEXT, password TEXT, offlineTime INTEGER)");
            _db.execSQL("CREATE TABLE IF NOT EXISTS friend (ownerId TEXT, userId TEXT, nickName TEXT, PRIMARY KEY (ownerId, userId))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_member (roomId TEXT, userId TEXT, userName TEXT, cardName TEXT, role INTEGER, createTime INTEGER)");
            _db.execSQL("CREATE TABLE IF NOT EXISTS video_file (_id INTEGER PRIMARY KEY AUTOINCREMENT, ownerId TEXT, filePath TEXT, createTime TEXT, fileLength INTEGER, fileSize INTEGER, description TEXT)");
        }
        return _db;
    }

    public boolean saveUserLogin(User user) {
        try {
            ContentValues values = new ContentValues();
            values.put("userId", user.getUserId());
            values.put("nickName", user.getNickName());
            values.put("telephone", user.getTelephone());
            values.put("password", user.getPassword());
            values.put("offlineTime", user.getOfflineTime());
            // replace keys on userId, so logging in again with the same id overwrites the row; -1
            // means the write failed and is reported as false.
            return db().replace("user", null, values) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public User getUserByUserId(String userId) {
        Cursor cursor = db().rawQuery("SELECT userId, nickName, telephone, password, offlineTime FROM user WHERE userId = ?", new String[]{userId});
        try {
            // Returns null when no user has this id.
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            user.setUserId(cursor.getString(0));
            user.setNickName(cursor.getString(1));
            user.setTelephone(cursor.getString(2));
            user.setPassword(cursor.getString(3));
            user.setOfflineTime(cursor.getLong(4));
            return user;
        } finally {
            cursor.close();
        }
    }
}
