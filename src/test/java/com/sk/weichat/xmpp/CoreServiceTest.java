/*
 * Runs CoreService end to end against a real XMPP server in the same JVM, which is started once
 * for the whole class. Each test logs users in through login, which points the app config at the
 * server's port, registers the shared listeners and starts a service with Robolectric. Listener
 * callbacks append to authStates, sendStates and received, and tests wait on those lists with
 * await, which also drains the main looper. JUnit builds a fresh instance per test, so the lists
 * start empty each time. tearDown destroys every started service and removes the listeners, while
 * the server and its accounts live on.
 */
package com.sk.weichat.xmpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sk.weichat.IMAppHelper;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.bean.message.NewFriendMessage;
import com.sk.weichat.db.dao.login.MachineDao;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// Smack 4.0.7's TLS stream stalls on Conscrypt; the JDK's TLS stands in for Android's.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    /**
     * Shared by every test, since it is created once in startServer and only stopped and restarted
     * inside a test.
     */
    private static XmppTestServer server;
    /**
     * Auth states in the order they were reported; tests wait for 3 after login and compare where
     * 2 and 3 fall after a reconnect.
     */
    private final List<Integer> authStates = new ArrayList<>();
    /**
     * Entries look like "10002:1", or "friend 10002:2" for friend requests, so a test can match on
     * recipient and state in one string.
     */
    private final List<String> sendStates = new ArrayList<>();
    /**
     * Holds every incoming message from every service and group; find does the filtering.
     */
    private final List<ChatMessage> received = new ArrayList<>();
    /**
     * Every service started by login, so tearDown can destroy it even when an assertion failed
     * midway.
     */
    private final List<ServiceController<CoreService>> services = new ArrayList<>();
    /**
     * A single instance, so the later remove call matches what was added.
     */
    private final ListenerManager.AuthStateChangeListener authListener = authStates::add;
    private final ListenerManager.MessageListener messageListener = new ListenerManager.MessageListener() {
        public void onMessageSendStateChange(String toUserId, int msgId, int state) {
            sendStates.add(toUserId + ":" + state);
        }

        public void onNewFriendSendStateChange(String toUserId, NewFriendMessage message, int state) {
            sendStates.add("friend " + toUserId + ":" + state);
        }

        public void onNewMessage(String fromId, ChatMessage message, boolean isGroupMsg) {
            received.add(message);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Arguments alternate user id and password, giving accounts 10001 and 10002 for all tests.
        server = new XmppTestServer("10001", "pa", "10002", "pb");
    }

    private CoreService login(String userId, String password) throws Exception {
        // The server picked a random free port, so this must be set before the service starts
        // connecting.
        IMAppHelper.getInstance().getConfig().XMPP_PORT = server.port;
        // Registered before the service starts so the earliest state changes are recorded too.
        ListenerManager.getInstance().addAuthStateChangeListener(authListener);
        ListenerManager.getInstance().addMessageListener(messageListener);
        Context ctx = RuntimeEnvironment.getApplication();
        // create runs onCreate and startCommand runs onStartCommand with an intent carrying the
        // id, password and the nickname "nick" plus the id.
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class,
                CoreService.getIntent(ctx, userId, password, "nick" + userId)).create().startCommand(0, 1);
        services.add(controller);
        CoreService service = controller.get();
        // Returns only once the service reports authentication, or fails after the 60 second limit
        // in await.
        await(service::isAuthenticated);
        return service;
    }

    @After
    public void tearDown() {
        for (ServiceController<CoreService> controller : services) {
            controller.destroy();
        }
        ListenerManager.getInstance().removeAuthStateChangeListener(authListener);
        ListenerManager.getInstance().removeMessageListener(messageListener);
    }

    /**
     * Polls every 50 ms and idles the main looper each round so callbacks posted there can run and
     * change the condition. It fails with "timed out" once 60 seconds pass. The final idle flushes
     * work posted just as the condition turned true, such as listener calls queued with the state
     * change.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ChatMessage text(String to, String content) {
        ChatMessage message = new ChatMessage();
        // Type 1 is also the type that find looks for on the receiving side.
        message.setType(1);
        message.setToUserId(to);
        message.setContent(content);
        return message;
    }

    /**
     * Returns the first match in arrival order, or null when none arrived; calling equals on
     * fromUserId keeps a message without a sender from throwing.
     */
    private ChatMessage find(int type, String fromUserId) {
        for (ChatMessage message : received) {
            if (message.getType() == type && fromUserId.equals(message.getFromUserId())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void imSetUpUsesTheSettingsAddresses() {
        assertEquals("127.0.0.1", IMAppHelper.getInstance().getConfig().XMPPHost);
        assertEquals("127.0.0.1", IMAppHelper.getInstance().getConfig().XMPPDomain);
        assertTrue(IMAppHelper.downloadAvatarUrlDefault.startsWith("http://127.0.0.1:"));
        assertEquals("com.quarador.sgp.phone.MainActivity", IMAppHelper.XMPPNoticePendingIntentAction);
    }

    @Test
    public void sendWhileNotLoggedInReportsFailed() {
        ListenerManager.getInstance().addMessageListener(messageListener);
        CoreService service = Robolectric.buildService(CoreService.class).create().get();
        service.sendChatMessage("10002", text("10002", "hi"));
        service.sendNewFriendMessage("10002", new NewFriendMessage());
        // Flushes listener calls posted to the main looper; the string compare checks both the
        // state 2 values and that the chat message was reported before the friend request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[10002:2, friend 10002:2]", sendStates.toString());
    }

    @Test
    public void chatReceiptOwnReadOnlyAndReconnect() throws Exception {
        CoreService a = login("10001", "pa");
        CoreService b = login("10002", "pb");
        assertTrue(authStates.contains(3));

        a.sendChatMessage("10002", text("10002", "你好"));
        // Waits for both sides: B receiving the text and A recording state 1 for 10002.
        await(() -> find(1, "10001") != null && sendStates.contains("10002:1"));
        ChatMessage got = find(1, "10001");
        assertEquals("你好", got.getContent());

        // B should answer this broadcast with a type 26 message whose content is the packet id.
        Intent read = new Intent("Read");
        read.putExtra("packetId", got.getPacketId());
        read.putExtra("friendId", "10001");
        read.putExtra("isGroup", false);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(b.getPackageManager()).installPackage(other);
        // another installed app's broadcast sends nothing; the app's own one goes out
        b.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(read).putExtra("packetId", "forged"));
        b.sendBroadcast(read);
        await(() -> find(26, "10002") != null);
        // find returns the first receipt from 10002, so a receipt produced by the broadcast
        // carrying "forged" would, if it came first, make this compare fail.
        assertEquals(got.getPacketId(), find(26, "10002").getContent());

        // Both users get a shutdown stream error before the server stops; authStates is cleared
        // only after A notices, so what follows holds only states from the reconnect.
        server.stop("10001", "10002");
        await(() -> !a.isAuthenticated());
        authStates.clear();
        // Same port and account registry as before, so A's stored credentials still work.
        server.start();
        await(() -> a.isAuthenticated() && authStates.contains(3));
        // Compares the first positions of 2 and 3 among the states recorded since the restart.
        assertTrue(authStates.indexOf(2) < authStates.indexOf(3));
    }

    @Test
    public void messageSentWhileOfflineArrivesAtLogin() throws Exception {
        CoreService a = login("10001", "pa");
        a.sendChatMessage("10002", text("10002", "离线消息"));
        // Gives the message time to reach the server before B logs in, so it must come from the
        // server's offline storage rather than live delivery.
        Thread.sleep(500);
        login("10002", "pb");
        await(() -> find(1, "10001") != null);
        assertEquals("离线消息", find(1, "10001").getContent());
    }

    @Test
    public void roomCreateJoinSendExit() throws Exception {
        CoreService a = login("10001", "pa");
        CoreService b = login("10002", "pb");
        // Returns the new room's id, which is then both the join target and the recipient.
        String room = a.createMucRoom("nick10001");
        assertNotNull(room);
        b.joinMucChat(room, 0);

        ChatMessage message = text(room, "大家好");
        message.setFromUserId("10001");
        a.sendMucChatMessage(room, message);
        // Send states for room messages are keyed by the room id, so state 1 for the room appears
        // as room plus ":1".
        await(() -> find(1, "10001") != null && sendStates.contains(room + ":1"));
        assertEquals("大家好", find(1, "10001").getContent());

        b.exitMucChat(room);
        // Cleared so that only a message sent after B left can match the assertion below.
        received.clear();
        a.sendMucChatMessage(room, text(room, "还在吗"));
        // Two entries mean the send state of the second room message has arrived; the sleep and
        // idle then give any delivery time to show up before asserting that none did.
        await(() -> sendStates.size() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(1, "10001"));
    }

    @Test
    public void backgroundMessageNotifiesAndMachinesGoOnline() throws Exception {
        CoreService a = login("10001", "pa");
        login("10002", "pb");
        // no activity started: the app is in the background
        IMAppHelper.getInstance().count = 0;
        a.sendChatMessage("10002", text("10002", "在后台"));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously once B gets the message, so it is awaited
        // rather than checked at once.
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("在后台", shadowOf(notification).getContentText().toString());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
        // The content intent must resolve to MainActivity, the same name checked in
        // imSetUpUsesTheSettingsAddresses.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ResolveInfo info = a.getPackageManager().resolveActivity(intent, 0);
        assertEquals("com.quarador.sgp.phone.MainActivity", info.activityInfo.name);

        // A's other terminal
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.port, "127.0.0.1");
        // Logged in as 10001 with resource "pc", so the server sees two sessions for A.
        XMPPTCPConnection pc = new XMPPTCPConnection(config);
        List<String> bodies = new ArrayList<>();
        // The filter passes only Message packets, so the cast in the listener cannot fail.
        pc.addPacketListener(p -> bodies.add(((org.jivesoftware.smack.packet.Message) p).getBody()), p -> p instanceof org.jivesoftware.smack.packet.Message);
        pc.connect();
        pc.login("10001", "pa", "pc");
        a.loadMachineList();
        await(() -> bodies.size() > 0);
        // loadMachineList reaches the other session with a message whose content is "1".
        assertEquals("1", ChatMessage.fromJsonString(null, bodies.get(0)).getContent());
        ChatMessage online = new ChatMessage();
        online.setType(200);
        online.setContent("1");
        org.jivesoftware.smack.packet.Message reply = new org.jivesoftware.smack.packet.Message("10001@127.0.0.1", org.jivesoftware.smack.packet.Message.Type.chat);
        reply.setBody(online.toJsonString());
        pc.sendPacket(reply);
        String machine = pc.getUser().substring(pc.getUser().indexOf('/') + 1);
        await(() -> MachineDao.getInstance().isOnLine(machine));
        // This connection is not in services, so tearDown would not close it.
        pc.disconnect();
    }
}
