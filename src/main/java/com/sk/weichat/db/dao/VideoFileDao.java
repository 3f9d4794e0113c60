/*
 * Keeps the list of each owner's video files in the video_file table of the shared database: lists
 * them, adds one, and deletes one by its row id.
 */
package com.sk.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sk.weichat.bean.VideoFile;

import java.util.ArrayList;
import java.util.List;

public class VideoFileDao {
    private static VideoFileDao INSTANCE;

    public static VideoFileDao getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VideoFileDao();
        }
        return INSTANCE;
    }

    /**
     * The owner's videos, newest first.
     */
    public List<VideoFile> getVideoFiles(String ownerId) {
        List<VideoFile> files = new ArrayList<>();
        // _id is AUTOINCREMENT, so a higher id means a later insert, and descending order puts the
        // newest first.
        Cursor cursor = UserDao.db().rawQuery("SELECT _id, filePath, createTime, fileLength, fileSize, description FROM video_file WHERE ownerId = ? ORDER BY _id DESC", new String[]{ownerId});
        while (cursor.moveToNext()) {
            VideoFile file = new VideoFile();
            file.set_id(cursor.getInt(0));
            file.setOwnerId(ownerId);
            file.setFilePath(cursor.getString(1));
            file.setCreateTime(cursor.getString(2));
            file.setFileLength(cursor.getLong(3));
            file.setFileSize(cursor.getLong(4));
            file.setDesc(cursor.getString(5));
            files.add(file);
        }
        cursor.close();
        return files;
    }

    public void addVideoFile(VideoFile file) {
        ContentValues values = new ContentValues();
        values.put("ownerId", file.getOwnerId());
        values.put("filePath", file.getFilePath());
        values.put("createTime", file.getCreateTime());
        values.put("fileLength", file.getFileLength());
        values.put("fileSize", file.getFileSize());
        values.put("description", file.getDesc());
        // The new row id is written back so the same object can later be passed to
        // deleteVideoFile; a failed insert returns -1, which becomes the id.
        file.set_id((int) UserDao.db().insert("video_file", null, values));
    }

    public void deleteVideoFile(VideoFile file) {
        // Matches only on _id, so the file must carry the id set by addVideoFile or getVideoFiles;
        // an id of -1 or 0 deletes nothing.
        UserDao.db().delete("video_file", "_id = ?", new String[]{String.valueOf(file.get_id())});
    }
}
