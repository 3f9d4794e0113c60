/*
 * Incoming chat messages of type 200 only update MachineDao with the status of the account's other
 * terminals. Any other message saves the sender as a friend, goes to ListenerManager, and then
 * raises a notification through CoreService on the main thread.
 */
package com.sk.weichat.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.Friend;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.db.dao.FriendDao;
import com.sk.weichat.db.dao.login.MachineDao;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * Sends and receives 1:1 messages; the body is the ChatMessage as JSON.
 */
public class XChatManager {
    private static final String TAG = "XChatManager";

    private CoreService mService;
    private XMPPConnection mConnection;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private PacketListener mMessageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            // A body that does not parse gives null, and the message is dropped without any
            // notification.
            final ChatMessage chatMessage = ChatMessage.fromJsonString(message.getPacketID(), message.getBody());
            if (chatMessage == null) {
                return;
            }
            String fromUserId = StringUtils.parseName(message.getFrom());
            chatMessage.setFromUserId(fromUserId);
            if (chatMessage.getType() == 200) {
                // The account's own status message, which comes back to the same full address, is
                // skipped so it does not mark this terminal.
                if (message.getFrom().equals(mConnection.getUser())) {
                    return;
                }
                // 本账号其他终端的在线状态
                String machine = StringUtils.parseResource(message.getFrom());
                // The sender's resource names the terminal, as in MachineDao.MACHINES; content "1"
                // means online and anything else offline, and any such message counts as an
                // answer.
                MachineDao.getInstance().updateMachineOnLineStatus(machine, "1".equals(chatMessage.getContent()));
                MachineDao.getInstance().updateMachineSendReceiptStatus(machine, true);
                return;
            }
            Friend friend = new Friend();
            friend.setOwnerId(StringUtils.parseName(mConnection.getUser()));
            friend.setUserId(fromUserId);
            friend.setNickName(chatMessage.getFromUserName());
            // Each incoming message refreshes the friend row for this owner and sender with the
            // nickname carried in the message.
            FriendDao.getInstance().createOrUpdateFriend(friend);
            ListenerManager.getInstance().notifyNewMesssage(fromUserId, chatMessage, false);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mService.notificationMessage(chatMessage, false);
                }
            });
        }
    };

    public XChatManager(CoreService service, XMPPConnection connection) {
        mService = service;
        mConnection = connection;
        mConnection.addPacketListener(mMessageListener, new MessageTypeFilter(Message.Type.chat));
    }

    public void reset() {
    }

    public void sendMessage(String toUserId, ChatMessage chatMessage) {
        // For user 10001 the address is 10001@ followed by the configured XMPP domain.
        Message message = new Message(toUserId + "@" + IMAppHelper.getInstance().getConfig().XMPPDomain, Message.Type.chat);
        // Reusing the ChatMessage's packet id lets ReceiptManager match the receipt, so
        // addWillSendMessage must have set it first.
        message.setPacketID(chatMessage.getPacketId());
        message.setBody(chatMessage.toJsonString());
        DeliveryReceiptManager.addDeliveryReceiptRequest(message);
        try {
            mConnection.sendPacket(message);
        } catch (Exception e) {
            // A failed send is only logged; a message registered with ReceiptManager then reports
            // failure when its wait ends.
            Log.e(TAG, "消息发送失败", e);
        }
    }
}
