/*
 * One chat message turned to and from JSON. toJsonString writes seven fields; fromJsonString reads
 * the same keys back and takes the packet id as a separate argument, because the id is never put
 * into the JSON.
 */
package com.sk.weichat.bean.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    private int _id;
    private String packetId;
    private int type;
    private String content;
    private String fromUserId;
    private String fromUserName;
    private String toUserId;
    private long timeSend;
    private boolean sendRead;

    public int get_id() {
        return _id;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public void setSendRead(boolean sendRead) {
        this.sendRead = sendRead;
    }

    /**
     * The message body sent over XMPP.
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("content", content);
            object.put("fromUserId", fromUserId);
            object.put("fromUserName", fromUserName);
            object.put("toUserId", toUserId);
            object.put("timeSend", timeSend);
            // sendRead travels under the key isRead, which fromJsonString also reads; renaming
            // either side breaks the round trip.
            object.put("isRead", sendRead);
        } catch (JSONException e) {
            // If a put fails, the keys already added are still serialized.
            e.printStackTrace();
        }
        return object.toString();
    }

    public static ChatMessage fromJsonString(String packetId, String body) {
        if (body == null) {
            // A null body gives null, as does malformed JSON below.
            return null;
        }
        try {
            JSONObject object = new JSONObject(body);
            ChatMessage message = new ChatMessage();
            message.packetId = packetId;
            // Absent fields fall back to 0, false or null rather than empty strings; e.g. the body
            // {"type":2,"content":"hi"} yields type 2, content hi, null user ids and name, time 0
            // and read false.
            message.type = object.optInt("type");
            message.content = object.optString("content", null);
            message.fromUserId = object.optString("fromUserId", null);
            message.fromUserName = object.optString("fromUserName", null);
            message.toUserId = object.optString("toUserId", null);
            message.timeSend = object.optLong("timeSend");
            message.sendRead = object.optBoolean("isRead");
            return message;
        } catch (JSONException e) {
            return null;
        }
    }
}
