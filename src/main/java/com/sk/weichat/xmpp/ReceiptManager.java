/*
 * Tracks messages waiting for confirmation, keyed by packet id. addWillSendMessage stores an entry
 * and starts a 15-second timeout on the main thread. A delivery receipt, or for groupchat the
 * room's echo, removes the entry and reports success; the timeout or reset reports failure. Only
 * the step that removes the entry first reports, so each message gets exactly one outcome.
 */
package com.sk.weichat.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.bean.message.NewFriendMessage;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps each sent message until its receipt arrives (state 1) or the wait runs out (state 2).
 */
public class ReceiptManager {
    public static final long RECEIPT_TIMEOUT = 15 * 1000;

    public enum SendType {
        NORMAL, PUSH_NEW_FRIEND
    }

    private XMPPConnection mConnection;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Receipts reach this map from the connection and timeouts from the main thread, so every
     * access holds its lock.
     */
    private Map<String, ReceiptObj> mReceiptMap = new HashMap<>();

    private ReceiptReceivedListener mReceiptListener = new ReceiptReceivedListener() {
        @Override
        public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
            receiptReceived(receiptId);
        }
    };

    /**
     * A room sends a member's message back to the member: that copy counts as the receipt.
     */
    private PacketListener mRoomEchoListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The local part of this client's own user is compared with the sender's resource,
            // which in a room is the sender's nickname, so an echo matches only when the two are
            // equal.
            if (StringUtils.parseName(mConnection.getUser()).equals(StringUtils.parseResource(packet.getFrom()))) {
                receiptReceived(packet.getPacketID());
            }
        }
    };

    public ReceiptManager(CoreService service, XMPPConnection connection) {
        mConnection = connection;
        mConnection.addPacketListener(mRoomEchoListener, new MessageTypeFilter(Message.Type.groupchat));
        DeliveryReceiptManager manager = DeliveryReceiptManager.getInstanceFor(connection);
        // Auto receipts make this client answer incoming receipt requests by itself.
        manager.setAutoReceiptsEnabled(true);
        manager.addReceiptReceivedListener(mReceiptListener);
    }

    public void reset() {
        // Pending timeouts are dropped first; every waiting entry is then reported as failed and
        // the map is emptied.
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mReceiptMap) {
            for (String packetId : mReceiptMap.keySet()) {
                notifyState(mReceiptMap.get(packetId), 2);
            }
            mReceiptMap.clear();
        }
    }

    public void addWillSendMessage(String toUserId, ChatMessage message, SendType sendType, String content) {
        // XChatManager.sendMessage uses this id as the packet id, so it must exist before sending;
        // a new one is a random UUID without dashes, 32 hex characters. Registering after the send
        // lets a fast receipt find no entry and be ignored.
        if (TextUtils.isEmpty(message.getPacketId())) {
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        }
        final String packetId = message.getPacketId();
        ReceiptObj obj = new ReceiptObj();
        obj.toUserId = toUserId;
        obj.message = message;
        obj.sendType = sendType;
        synchronized (mReceiptMap) {
            mReceiptMap.put(packetId, obj);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReceiptObj timeout;
                synchronized (mReceiptMap) {
                    timeout = mReceiptMap.remove(packetId);
                }
                // null means the receipt already arrived or reset ran, so nothing is reported
                // twice.
                if (timeout != null) {
                    notifyState(timeout, 2);
                }
            }
        }, RECEIPT_TIMEOUT);
    }

    private void receiptReceived(String packetId) {
        ReceiptObj obj;
        synchronized (mReceiptMap) {
            obj = mReceiptMap.remove(packetId);
        }
        // Unknown ids, such as receipts that arrive after a timeout, are ignored.
        if (obj != null) {
            notifyState(obj, 1);
        }
    }

    private void notifyState(ReceiptObj obj, int state) {
        if (obj.sendType == SendType.PUSH_NEW_FRIEND) {
            // PUSH_NEW_FRIEND entries must hold a NewFriendMessage, or this cast fails.
            ListenerManager.getInstance().notifyNewFriendSendStateChange(obj.toUserId, (NewFriendMessage) obj.message, state);
        } else {
            ListenerManager.getInstance().notifyMessageSendStateChange(obj.message.getFromUserId(), obj.toUserId, obj.message.get_id(), state);
        }
    }

    private static class ReceiptObj {
        String toUserId;
        ChatMessage message;
        SendType sendType;
    }
}
