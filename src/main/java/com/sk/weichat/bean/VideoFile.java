/*
 * Record for one video file: an int id, owner id, file path, creation time, two long sizes and a
 * description, exposed through getters and setters with no validation.
 */
package com.sk.weichat.bean;

public class VideoFile {
    private int _id;
    private String ownerId;
    private String filePath;
    /**
     * The creation time is a String here, unlike the long timestamps in RoomMember and
     * ChatMessage, so it keeps whatever format the caller writes.
     */
    private String createTime;
    private long fileLength;
    private long fileSize;
    private String desc;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
