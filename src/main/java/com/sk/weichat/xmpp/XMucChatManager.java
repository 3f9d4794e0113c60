/*
 * Keeps the current user joined to XMPP group chat rooms through Smack's MultiUserChat and routes
 * their traffic. Each joined room is stored in mMucChatMap under its full room JID. Creating or
 * joining a room stores it through addRoom, which also installs the listener that parses incoming
 * bodies into ChatMessage objects. That listener hands them to the listener manager and, on the
 * main thread, to the service's notification. Invite, kick and send look the room up in that map
 * and do nothing when it is missing, so a room must be joined first; reset rejoins every stored
 * room after a new login.
 */
package com.sk.weichat.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.message.ChatMessage;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Group chat (XEP-0045). Rooms are named by id; the JID is id@conference.domain and the nickname
 * in every room is the user id.
 */
public class XMucChatManager {
    private static final String TAG = "XMucChatManager";
    /**
     * Milliseconds the join waits for the room's answer before Smack gives up with an exception.
     */
    private static final long JOIN_TIMEOUT = 10 * 1000;

    private CoreService mService;
    private XMPPConnection mConnection;
    /**
     * Bound to the main looper so the service notification runs on the UI thread, not on the Smack
     * thread that delivers packets.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by full room JID, not by bare room id, so every lookup must go through getRoomJid for
     * an id and its JID to hit the same entry.
     */
    private Map<String, MultiUserChat> mMucChatMap = new HashMap<>();

    public XMucChatManager(CoreService service, XMPPConnection connection) {
        mService = service;
        mConnection = connection;
    }

    /**
     * An argument that already contains '@' is taken as a full JID; otherwise an id such as "abc"
     * becomes "abc@conference." followed by the configured XMPP domain.
     */
    private String getRoomJid(String roomId) {
        if (roomId.contains("@")) {
            return roomId;
        }
        return roomId + "@conference." + IMAppHelper.getInstance().getConfig().XMPPDomain;
    }

    private String getNickName() {
        // The local part of the logged-in user's JID, i.e. the user id, used as nickname in every
        // room and to spot the user's own messages echoed back by the room.
        return StringUtils.parseName(mConnection.getUser());
    }

    /**
     * After a new login the rooms are joined again, with the history since now.
     */
    public void reset() {
        // The copy is taken before clearing because joinMucChat returns early for rooms still in
        // the map, and iterating the live map while joinMucChat adds to it would fail.
        Map<String, MultiUserChat> rooms = new HashMap<>(mMucChatMap);
        mMucChatMap.clear();
        for (String roomJid : rooms.keySet()) {
            // The keys are full JIDs, which getRoomJid passes through unchanged; the current time
            // in seconds means only messages from now on are replayed.
            joinMucChat(roomJid, System.currentTimeMillis() / 1000);
        }
    }

    public String createMucRoom(String nickName) {
        // A random UUID with its dashes stripped gives a 32-character hex room id.
        return createMucRoomWithId(UUID.randomUUID().toString().replaceAll("-", ""), getNickName());
    }

    public String createMucRoomWithId(String roomId, String loginUserId) {
        String roomJid = getRoomJid(roomId);
        MultiUserChat muc = new MultiUserChat(mConnection, roomJid);
        try {
            // On failure null is returned and nothing is stored, so callers can tell the room was
            // not joined.
            muc.join(loginUserId);
        } catch (Exception e) {
            Log.e(TAG, "创建房间失败", e);
            return null;
        }
        addRoom(roomJid, muc);
        return roomJid;
    }

    /**
     * @param date seconds; the room's messages since then are delivered again
     */
    public void joinMucChat(String roomId, long date) {
        String roomJid = getRoomJid(roomId);
        if (mMucChatMap.containsKey(roomJid)) {
            return;
        }
        MultiUserChat muc = new MultiUserChat(mConnection, roomJid);
        DiscussionHistory history = new DiscussionHistory();
        // Example: date 60 asks for history since 60000 ms past the epoch; a date of 0 or less
        // asks for no stanzas at all, so nothing old is replayed.
        if (date > 0) {
            history.setSince(new Date(date * 1000));
        } else {
            history.setMaxStanzas(0);
        }
        try {
            muc.join(getNickName(), null, history, JOIN_TIMEOUT);
            // Stored only after a successful join, so a failed or timed-out join leaves the room
            // absent and a later joinMucChat tries again.
            addRoom(roomJid, muc);
        } catch (Exception e) {
            Log.e(TAG, "加入房间失败", e);
        }
    }

    private void addRoom(final String roomJid, MultiUserChat muc) {
        mMucChatMap.put(roomJid, muc);
        muc.addMessageListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                // The packet id is passed along so the ChatMessage keeps the sender's id; packets
                // whose body fromJsonString turns into null are dropped.
                final ChatMessage chatMessage = ChatMessage.fromJsonString(message.getPacketID(), message.getBody());
                if (chatMessage == null) {
                    return;
                }
                // A room message's sender is room@service/nickname; when the resource part is this
                // user's nickname, the room is echoing the user's own send, which is not reported
                // again.
                if (getNickName().equals(StringUtils.parseResource(message.getFrom()))) {
                    return;
                }
                String roomId = StringUtils.parseName(roomJid);
                // Listeners get the bare room id, the local part of the room JID.
                ListenerManager.getInstance().notifyNewMesssage(roomId, chatMessage, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mService.notificationMessage(chatMessage, true);
                    }
                });
            }
        });
    }

    public void exitMucChat(String roomId) {
        // Removed before leaving, so the room is forgotten even when leave throws; an unknown room
        // is a no-op.
        MultiUserChat muc = mMucChatMap.remove(getRoomJid(roomId));
        if (muc == null) {
            return;
        }
        try {
            muc.leave();
        } catch (Exception e) {
            Log.e(TAG, "退出房间失败", e);
        }
    }

    public void invite(String roomId, String invitedUserId, String reason) {
        MultiUserChat muc = mMucChatMap.get(getRoomJid(roomId));
        if (muc == null) {
            return;
        }
        try {
            // The invitee is addressed by a bare JID built from the user id and the configured
            // domain.
            muc.invite(invitedUserId + "@" + IMAppHelper.getInstance().getConfig().XMPPDomain, reason);
        } catch (Exception e) {
            Log.e(TAG, "邀请失败", e);
        }
    }

    public boolean kickParticipant(String roomId, String userId) {
        MultiUserChat muc = mMucChatMap.get(getRoomJid(roomId));
        if (muc == null) {
            return false;
        }
        try {
            // Works with the user id because every member joins with its user id as nickname;
            // false means the room is not joined or the server refused.
            muc.kickParticipant(userId, "");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "踢人失败", e);
            return false;
        }
    }

    public void sendMessage(String roomId, ChatMessage chatMessage) {
        MultiUserChat muc = mMucChatMap.get(getRoomJid(roomId));
        if (muc == null) {
            return;
        }
        Message message = muc.createMessage();
        // Carrying the chat message's id as the packet id lets receivers rebuild the same id,
        // since addRoom passes the packet id to fromJsonString.
        message.setPacketID(chatMessage.getPacketId());
        message.setBody(chatMessage.toJsonString());
        try {
            muc.sendMessage(message);
        } catch (Exception e) {
            Log.e(TAG, "群消息发送失败", e);
        }
    }
}
