/*
 * Runs as an Android service that owns the XMPP connection for the logged-in user and sends direct
 * chat, group chat, presence and read-receipt messages through it. onStartCommand takes
 * credentials from the start intent, rebuilds the connection manager when the user changes or the
 * configured host or port differs, and then logs in. The connection listener calls init() only
 * after the server confirms the expected user; init() creates or resets the receipt, chat and
 * group-chat managers that every send path needs. Clients bind through CoreServiceBinder to call
 * these methods, and a send made before authentication is reported with state 2 instead of being
 * queued. A "Read" broadcast receiver and TimerListener callbacks also feed messages into the same
 * chat send path.
 */
package com.sk.weichat.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.Friend;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.bean.message.NewFriendMessage;
import com.sk.weichat.db.dao.FriendDao;
import com.sk.weichat.db.dao.login.MachineDao;
import com.sk.weichat.db.dao.login.TimerListener;
import com.sk.weichat.util.AppUtils;
import com.sk.weichat.util.TimeUtils;

import java.util.UUID;

import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements TimerListener so that onFinish receives a per-key callback when a timer expires,
 * which drives the online check for machine entries.
 */
public class CoreService extends Service implements TimerListener {
    static final boolean DEBUG = true;
    static final String TAG = "Xmpp CoreService";

    private static final String EXTRA_LOGIN_USER_ID = "login_user_id";
    private static final String EXTRA_LOGIN_PASSWORD = "login_password";
    private static final String EXTRA_LOGIN_NICK_NAME = "login_nick_name";
    private static final String EXTRA_LOGIN_CHANGE_USER = "login_change_user";

    /**
     * A shared intent with an explicit component that carries no extras. Starting the service with
     * it runs onStartCommand with a non-null intent, so getStringExtra returns null for each
     * missing key and clears the stored credentials. That start therefore performs no login.
     */
    private static final Intent SERVICE_INTENT = new Intent();

    static {
        SERVICE_INTENT.setComponent(new ComponentName("com.sk.weichat",
                "com.sk.weichat.xmpp.CoreService"));

    }

    public static Intent getIntent() {
        return SERVICE_INTENT;
    }

    /**
     * Builds the start intent that carries the credentials. It never sets the change-user extra,
     * so onStartCommand reads isChangeUser as false for this intent.
     */
    public static Intent getIntent(Context context, String loginUserId, String loginPassword, String loginNickName) {
        Intent intent = new Intent(context, CoreService.class);
        intent.putExtra(EXTRA_LOGIN_USER_ID, loginUserId);
        intent.putExtra(EXTRA_LOGIN_PASSWORD, loginPassword);
        intent.putExtra(EXTRA_LOGIN_NICK_NAME, loginNickName);
        return intent;
    }

    private CoreServiceBinder mBinder;

    private SmackAndroid mSmackAndroid;
    private XmppConnectionManager mConnectionManager;

    private XChatManager mXChatManager;

    private XMucChatManager mXMucChatManager;

    private ReceiptManager mReceiptManager;

    private String mLoginUserId; // 不包含域名部分
    private String mLoginPassword;
    private String mLoginNickName;

    /**
     * Holds the message behind the most recent notification. It supplies the notification title
     * and is compared against the sender in removeNotification(String).
     */
    private ChatMessage mChatMessage;

    /**
     * Set to true by every onStartCommand call; nothing in this class resets it.
     */
    public boolean goOnStartMethod;

    private NotificationManager mNotificationManager;
    /**
     * Fixed notification id. notify() pairs it with the sender id as the tag, so each sender keeps
     * a single notification that the next message from that sender replaces.
     */
    private int notifyId = 1003020303;
    private Vibrator vib = null;
    /**
     * Kept between start commands. When the system delivers a null intent, the previous
     * credentials and this flag are used again.
     */
    private boolean isChangeUser = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化 SmackAndroid
        mSmackAndroid = SmackAndroid.init(this);
        mBinder = new CoreServiceBinder();
        if (DEBUG) {
            Log.d(TAG, "CoreService OnCreate");
        }

        // The receiver is registered once per service instance here and unregistered in onDestroy,
        // so read broadcasts are handled for the whole life of the service.
        register();// 注册广播
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "CoreService onBind");
        }

        return mBinder;
    }

    /**
     * 初始化 connection
     */
    private void initConnection() {
        // Passes the listener so that connection events reach ListenerManager and, after
        // authentication, trigger init().
        mConnectionManager = new XmppConnectionManager(this, mNotifyConnectionListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection and the managers are released before SmackAndroid is torn down.
        release();
        if (mSmackAndroid != null) {
            mSmackAndroid.onDestroy();
            mSmackAndroid = null;
        }
        if (null != receiver)// 注销广播
        {
            unregisterReceiver(receiver);
        }
        if (DEBUG) {
            Log.d(TAG, "CoreService onDestroy");
        }
    }

    /**
     * 释放资源
     */
    private void release() {
        if (mConnectionManager != null) {
            mConnectionManager.release();
            mConnectionManager = null;
        }
        // The managers are dropped instead of reset, so the next init() builds new ones on
        // whatever connection then exists.
        mReceiptManager = null;
        mXChatManager = null;
        mXMucChatManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goOnStartMethod = true;
        if (DEBUG) {
            Log.d(TAG, "CoreService onStartCommand:" + flags);
        }
        // With a null intent the fields below keep their earlier values, so a redelivered start
        // logs in again as the same user.
        if (intent != null) {
            mLoginUserId = intent.getStringExtra(EXTRA_LOGIN_USER_ID);
            mLoginPassword = intent.getStringExtra(EXTRA_LOGIN_PASSWORD);
            mLoginNickName = intent.getStringExtra(EXTRA_LOGIN_NICK_NAME);
            isChangeUser = intent.getBooleanExtra(EXTRA_LOGIN_CHANGE_USER, false);
        }
        Log.e(TAG, "登陆Xmpp账户为   mLoginUserId：" + mLoginUserId);
        // 切换账号时，强制释放xmppconnection
        if (isChangeUser) {
            // Setting the manager to null here makes the block below create a fresh connection
            // manager for the new account.
            release();
        }
        // xmpp服务器地址或端口变化时重新创建 connection
        if (mConnectionManager != null) {
            String host = IMAppHelper.getInstance().getConfig().XMPPHost;
            int port = IMAppHelper.getInstance().getConfig().XMPP_PORT;

            // A null host or a port of 0 counts as stale. For example, if the manager holds host A
            // and the config now says host B, release() runs and initConnection() builds a manager
            // for B.
            if (mConnectionManager.getHost() == null || mConnectionManager.getPort() == 0 || !mConnectionManager.getHost().equals(host)
                    || mConnectionManager.getPort() != port) {
                release();
                Log.e(TAG, "重新创建ConnectionManager");
            }
        }
        if (mConnectionManager == null)
            initConnection();
        // Logs in only when both the user id and the password are non-empty. Otherwise the manager
        // exists but stays unauthenticated, and every send is reported as failed.
        if (!TextUtils.isEmpty(mLoginUserId) && !TextUtils.isEmpty(mLoginPassword))
            mConnectionManager.login(mLoginUserId, mLoginPassword);

        // 服务被系统杀死后不自动重启
        return START_NOT_STICKY;
    }

    public boolean isAuthenticated() {
        return mConnectionManager != null && mConnectionManager.isAuthenticated();
    }

    /**
     * stopSelf leads to onDestroy, which releases the connection. Android delays the destroy while
     * clients remain bound.
     */
    public void logout() {
        Log.e(TAG, "Xmpp登出");

        if (mConnectionManager != null) {
            mConnectionManager.logout();
        }

        this.stopSelf();
    }

    /**
     * Closes the XMPP session but keeps the service and its connection manager, so a later
     * onStartCommand can log in again on the same manager.
     */
    public void logoutWithOutStopSelf() {
        Log.e(TAG, "Xmpp登出但不销毁服务");

        if (mConnectionManager != null) {
            mConnectionManager.logout();
        }
    }

    /**
     * Runs only once the connection is authenticated. A manager that already exists is reset
     * instead of rebuilt. Offline messages are handled last, after all three managers exist to
     * process them.
     */
    private void init() {
        if (!isAuthenticated()) {
            return;
        }

        if (mReceiptManager == null) {
            mReceiptManager = new ReceiptManager(this, mConnectionManager.getConnection());
        } else {
            mReceiptManager.reset();
        }
        if (mXChatManager == null) {
            mXChatManager = new XChatManager(this, mConnectionManager.getConnection());
        } else {
            mXChatManager.reset();
        }

        if (mXMucChatManager == null) {
            mXMucChatManager = new XMucChatManager(this, mConnectionManager.getConnection());
        } else {
            mXMucChatManager.reset();
        }

        mConnectionManager.handOfflineMessage();

    }

    /**
     * Resets only the group-chat manager and does nothing before init() has created it.
     */
    public void reSetAll() {
        if (mXMucChatManager == null) {
            return;
        }
        mXMucChatManager.reset();
    }

    /**
     * 聊天消息发送
     *
     * @param chatMessage 消息体
     */
    public void sendChatMessage(String toUserId, ChatMessage chatMessage) {
        // These checks only log which prerequisite is missing. The combined check below decides
        // whether the send goes ahead.
        if (mXChatManager == null) {
            Log.e("xuan", "mXChatManager null: ");
            Log.e(TAG, "mXChatManager==null");
        }
        if (!isAuthenticated()) {
            Log.e("xuan", "isAuthenticated false: ");
            Log.e(TAG, "isAuthenticated==false");
        }
        if (mReceiptManager == null) {
            Log.e("xuan", "mReceiptManager null: ");
            Log.e(TAG, "mReceiptManager==null");
        }
        if (mXChatManager == null || !isAuthenticated() || mReceiptManager == null) {
            // Fails fast: listeners get state 2 for this message id and nothing is sent or tracked
            // for receipts.
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, toUserId, chatMessage.get_id(), 2);
            return;
        }

        // The message is registered with the receipt manager, keyed by recipient, before the chat
        // manager sends it, and its content is passed separately.
        mReceiptManager.addWillSendMessage(toUserId, chatMessage, ReceiptManager.SendType.NORMAL, chatMessage.getContent());
        mXChatManager.sendMessage(toUserId, chatMessage);
    }

    /**
     * 发送添加新朋友的消息
     *
     * @param chatMessage 消息体
     */
    public void sendNewFriendMessage(String toUserId, NewFriendMessage chatMessage) {
        // Unlike chat messages, the failure here is reported with the whole new-friend message
        // instead of its id.
        if (mXChatManager == null || !isAuthenticated() || mReceiptManager == null) {
            ListenerManager.getInstance().notifyNewFriendSendStateChange(toUserId, chatMessage, 2);
            return;
        }

        mReceiptManager.addWillSendMessage(toUserId, chatMessage, ReceiptManager.SendType.PUSH_NEW_FRIEND, chatMessage.getContent());
        mXChatManager.sendMessage(toUserId, chatMessage);
    }

    public XmppConnectionManager getmConnectionManager() {
        return mConnectionManager;
    }

    // ////////////////////////// muc chat ////////////////////////

    public void joinMucChat(String roomJID, long date) {
        // Every group-chat operation below is gated on this check. When the check fails, void
        // methods do nothing, room creation returns null and kickParticipant returns false.
        if (isMucEnable()) {
            mXMucChatManager.joinMucChat(roomJID, date);
        }
    }

    public void exitMucChat(String roomJID) {
        if (isMucEnable()) {
            mXMucChatManager.exitMucChat(roomJID);
        }
    }

    public boolean isMucEnable() {
        return isAuthenticated() && mXMucChatManager != null;
    }

    public String createMucRoom(final String nickName) {
        if (isMucEnable()) {
            return mXMucChatManager.createMucRoom(nickName);
        }
        return null;
    }

    public String createMucRoomWithId(String namegroup, String loginUserId) {
        if (isMucEnable()) {
            return mXMucChatManager.createMucRoomWithId(namegroup, loginUserId);
        }
        return null;
    }

    public void invite(String roomJID, String invitedJID, String reason) {
        if (isMucEnable()) {
            mXMucChatManager.invite(roomJID, invitedJID, reason);
        }
    }

    public boolean kickParticipant(String roomJID, String userJID) {
        if (isMucEnable()) {
            return mXMucChatManager.kickParticipant(roomJID, userJID);
        }
        return false;
    }

    /**
     * Follows the same path as sendChatMessage but targets a room id through the group-chat
     * manager. Failure is again reported with state 2 for the message id.
     */
    public void sendMucChatMessage(String roomId, ChatMessage chatMessage) {
        if (mXMucChatManager == null) {
            Log.d(TAG, "mXMucChatManager==null");
        }
        if (!isAuthenticated()) {
            Log.d(TAG, "isAuthenticated==false");
        }
        if (mReceiptManager == null) {
            Log.d(TAG, "mReceiptManager==null");
        }
        if (mXMucChatManager == null || !isAuthenticated() || mReceiptManager == null) {
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, roomId, chatMessage.get_id(), 2);
            return;
        }

        mReceiptManager.addWillSendMessage(roomId, chatMessage, ReceiptManager.SendType.NORMAL, chatMessage.getContent());
        mXMucChatManager.sendMessage(roomId, chatMessage);
    }

    /**
     * 连接监听类
     */
    private NotifyConnectionListener mNotifyConnectionListener = new NotifyConnectionListener() {

        // Maps connection events to auth states: a closed connection, with or without an error,
        // gives 1, connecting or connected gives 2, and authenticated gives 3.
        @Override
        public void notifyConnectionClosedOnError(Exception e) {

            ListenerManager.getInstance().notifyAuthStateChange(1);
        }

        @Override
        public void notifyConnectionClosed() {
            ListenerManager.getInstance().notifyAuthStateChange(1);
        }

        @Override
        public void notifyConnectting() {
            ListenerManager.getInstance().notifyAuthStateChange(2);
        }

        @Override
        public void notifyConnected(XMPPConnection connection) {
            ListenerManager.getInstance().notifyAuthStateChange(2);
        }

        @Override
        public void notifyAuthenticated(XMPPConnection connection) {
            // parseName keeps the local part of the JID, for example "123@host/res" becomes "123".
            // That matches mLoginUserId, which holds no domain part.
            String username = StringUtils.parseName(connection.getUser());
            if (!mLoginUserId.equals(username)) {
                // 当登陆成功，但此时服务器返回不是当前登陆用户，则再次重新登陆一遍LoginUserId
                mConnectionManager.login(mLoginUserId, mLoginPassword);
                return;
            }
            // 当登陆成功时，做初始化工作
            init();// 此处创建消息管理类
            ListenerManager.getInstance().notifyAuthStateChange(3);
        }

    };

    /**
     * 用来接收已读通知的广播
     */
    ReadBroadcastReceiver receiver = new ReadBroadcastReceiver();

    /**
     * 收到已读广播后发送已读回执消息
     */
    public class ReadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, but the check keeps the handler from acting
            // on any other action.
            if (intent.getAction().equals("Read")) {

                Bundle bundle = intent.getExtras();
                String packetId = bundle.getString("packetId");
                String id = bundle.getString("friendId");
                boolean isGroupMsg = bundle.getBoolean("isGroup");
                // Builds a read receipt whose content is the packetId of the message that was
                // read. It is addressed to friendId, which is either a user or a room depending on
                // isGroup.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setFromUserId(mLoginUserId);
                chatMessage.setToUserId(id);
                chatMessage.setType(26);// 阅读之后消息体类型为26
                chatMessage.setContent(packetId);
                chatMessage.setTimeSend(TimeUtils.sk_time_current_time());
                // 随机生成一个包id
                String packet = UUID.randomUUID().toString().replaceAll("-", "");
                chatMessage.setPacketId(packet);

                // 添加已读标记
                chatMessage.setSendRead(true);

                if (isGroupMsg) {
                    chatMessage.setFromUserName(bundle.getString("fromUserName"));
                    sendMucChatMessage(id, chatMessage);
                } else {

                    sendChatMessage(id, chatMessage);
                }
            }
        }
    }

    /**
     * 注册已读广播，只收持有本应用签名权限的发送方（即本应用）的广播
     */
    public void register() {

        IntentFilter filter = new IntentFilter();// 实例化过滤器并为其添加动作
        filter.addAction("Read");
        // The permission argument means only senders that hold "com.sk.weichat.READ_RECEIVER" can
        // deliver "Read" broadcasts to this receiver.
        registerReceiver(receiver, filter, "com.sk.weichat.READ_RECEIVER", null);// 注册广播

    }

    /**
     * 从数据库加载在线机器人列表
     */
    public void loadMachineList() {
        // Loads the machine entries, sets the global send-to-everyone flag and then announces
        // presence. The online message therefore goes out with the flag already set.
        MachineDao.getInstance().loadMachineList(this);
        IMAppHelper.IS_SEND_MSG_EVERYONE = true;// 置true会发送消息给每一个在线机器人
        sendOnLineMessage();
    }

    /**
     * 机器人离线检测
     */
    @Override
    public void onFinish(String key) {
        // If the machine's receipt flag was set since the last timer, another online message is
        // sent and the flag is cleared for the next interval. If the flag is still false, the
        // machine is marked offline, so one interval without a receipt is enough.
        Log.e("msg", key + "计时完成，开始检测" + key + "的在线状态 ");

        if (MachineDao.getInstance().getMachineSendReceiptStatus(key)) {
            sendOnLineMessage();
            MachineDao.getInstance().updateMachineSendReceiptStatus(key, false);
        } else {
            Log.e("msg", "发送回执的状态为false，判断" + key + "为离线 ");
            MachineDao.getInstance().updateMachineOnLineStatus(key, false);
        }

    }

    /**
     * 发送在线消息
     */
    public void sendOnLineMessage() {
        // The presence message is addressed from the login user to the same user id. It goes
        // through sendChatMessage, so before authentication it only yields a state-2 failure.
        ChatMessage onlineMsg = new ChatMessage();

        onlineMsg.setType(200);
        onlineMsg.setFromUserId(mLoginUserId);
        onlineMsg.setFromUserName(mLoginNickName);
        onlineMsg.setToUserId(mLoginUserId);
        // 值为1时为在线状态
        onlineMsg.setContent("1");
        String packet = UUID.randomUUID().toString().replaceAll("-", "");
        onlineMsg.setPacketId(packet);
        sendChatMessage(mLoginUserId, onlineMsg);
    }

    /**
     * 发送离线消息
     */
    public void sendOffLineMessage() {
        // Unlike sendOnLineMessage, this sets the send-to-everyone flag itself before building the
        // message.
        IMAppHelper.IS_SEND_MSG_EVERYONE = true;// 置true会发送消息给每一个在线机器人
        ChatMessage onlineMsg = new ChatMessage();

        onlineMsg.setType(200);
        onlineMsg.setFromUserId(mLoginUserId);
        onlineMsg.setFromUserName(mLoginNickName);
        onlineMsg.setToUserId(mLoginUserId);
        // 值为0时为离线状态
        onlineMsg.setContent("0");
        String packet = UUID.randomUUID().toString().replaceAll("-", "");
        onlineMsg.setPacketId(packet);
        sendChatMessage(mLoginUserId, onlineMsg);
    }

    /**
     * Bound clients call getService() to reach this service instance directly, which only works
     * within the same process.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    //////////// 通知相关方法 /////////////
    public void notificationMessage(ChatMessage chatMessage, boolean isGroupMessage) {
        // Nothing happens while the app is in the foreground. Otherwise the device vibrates for
        // 1000 ms when it has a vibrator, and the message type selects the notification text.
        String message;
        int type = chatMessage.getType();

        if (AppUtils.isAppForeground(this)) {
            return;
        }
        // 震动服务
        if (vib == null) {
            vib = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        }
        if (vib.hasVibrator()) {
            vib.vibrate(1000);
        }
        // Stored before the type switch, so it also changes for types that end without a
        // notification.
        mChatMessage = chatMessage;
        // 具体的通知信息
        switch (type) {
            case 1:// 文本
                message = chatMessage.getContent();
                break;
            case 2:// 图片
                message = "收到一张新图片";
                break;
            case 3:// 语音
                message = "收到一断新的语音";
                break;
            case 4:// 地址
                message = "收到一个地址";
                break;
            case 5:// 动画表情
                message = "收到一个动画表情";
                break;
            case 6:// 录像
                message = "收到新录像";
                break;
            case 8:// 名片
                message = "收到一张名片";
                break;
            case 9:// 文件
                message = "收到新文件";
                break;
            case 10:// 系统消息
                message = "系统消息";
                break;
            case 100:// 语音聊天
                message = chatMessage.getFromUserName() + "邀请您语音通话";
                break;
            case 110:// 视频聊天
                message = chatMessage.getFromUserName() + "邀请您视频通话";
                break;
            // Any type not listed, for example 26 read receipts or 200 presence messages, produces
            // no notification.
            default:
                return;
        }
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // 通知要跳转的地址
        PendingIntent pendingIntent = pendingIntentForMainActivity(chatMessage, isGroupMessage);
        // A null intent means a group message whose sender has no friend record, and in that case
        // nothing is posted.
        if (pendingIntent == null) {
            return;
        }
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle((null == mChatMessage) ? "新消息" : mChatMessage.getFromUserName())
                /*** 设置通知显示内容 **/
                .setContentText(message)
                /*** 收到信息后状态栏显示的文字信息 **/
                .setTicker("您有一条新的信息..")
                .setWhen(System.currentTimeMillis())
                /*** 设置通知的优先级为 默认 **/
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                /*** 向通知添加声音、闪灯和振动效果 */
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        // The sender id is the tag, so notifications from different senders coexist while repeats
        // from one sender overwrite each other.
        mNotificationManager.notify(chatMessage.getFromUserId(), notifyId, builder.build());
    }

    public void removeNotification() {
        mNotificationManager.cancelAll();
    }

    /**
     * Clears notifications only when the last notified message came from fromUserId. The cancelAll
     * call then removes the notifications of every sender, not just that one.
     */
    public void removeNotification(String fromUserId) {
        if (mNotificationManager == null) {
            return;
        }

        if (!TextUtils.equals(mChatMessage.getFromUserId(), fromUserId)) {
            return;
        }
        removeNotification();
    }

    private PendingIntent pendingIntentForMainActivity(ChatMessage chatMessage, boolean isGroupMessage) {
        Intent intent = new Intent();
        intent.setAction(IMAppHelper.getInstance().XMPPNoticePendingIntentAction);
        // The "isGroup" extra is 2 for group messages and 1 for direct ones. A direct message
        // attaches the Friend lookup result, which may be null, while a group message attaches the
        // friend's userId and nickName.
        intent.putExtra("isGroup", isGroupMessage ? 2 : 1);
        if (!isGroupMessage) {
            intent.putExtra("friend", FriendDao.getInstance().getFriend(mLoginUserId,
                    chatMessage.getFromUserId()));
        } else {
            Friend friend = FriendDao.getInstance().getFriend(mLoginUserId,
                    chatMessage.getFromUserId());
            if (friend == null) {
                return null;
            }
            intent.putExtra("userId", friend.getUserId());
            intent.putExtra("nickName", friend.getNickName());
            intent.putExtra("isGroupChat", true);
        }

        // The request code is the sender id's hashCode, so each sender gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with this message's data.
        return PendingIntent.getActivity(getApplicationContext(), chatMessage.getFromUserId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent pendingIntentForMuc(ChatMessage chatMessage) {
        if (FriendDao.getInstance().getFriend(mLoginUserId, chatMessage.getFromUserId()) == null) {
        }
        return null;
    }

    public PendingIntent pendingIntentForSingle(ChatMessage chatMessage) {
        return null;
    }

}
