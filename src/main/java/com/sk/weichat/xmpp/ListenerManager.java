/*
 * Singleton hub between the XMPP code and the screens: screens register auth-state and message
 * listeners, and ReceiptManager and XChatManager call the notify methods from connection threads.
 * Each notify posts to the main thread and then calls every listener registered at that moment.
 */
package com.sk.weichat.xmpp;

import android.os.Handler;
import android.os.Looper;

import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.bean.message.NewFriendMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands XMPP events to the registered listeners on the main thread.
 */
public class ListenerManager {
    private static ListenerManager INSTANCE;
    /**
     * Bound to the main looper, so listener callbacks always run on the main thread, whatever
     * thread calls notify.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Plain lists: registering the same listener twice makes it called twice, and remove drops one
     * entry.
     */
    private List<AuthStateChangeListener> mAuthStateListeners = new ArrayList<>();
    private List<MessageListener> mMessageListeners = new ArrayList<>();

    public static ListenerManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ListenerManager();
        }
        return INSTANCE;
    }

    public void addAuthStateChangeListener(AuthStateChangeListener listener) {
        mAuthStateListeners.add(listener);
    }

    public void removeAuthStateChangeListener(AuthStateChangeListener listener) {
        mAuthStateListeners.remove(listener);
    }

    public void addMessageListener(MessageListener listener) {
        mMessageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        mMessageListeners.remove(listener);
    }

    /**
     * 1 not logged in, 2 connecting, 3 logged in.
     */
    public void notifyAuthStateChange(final int authState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener remove itself, or add another, during the
                // callback without a ConcurrentModificationException; a listener added meanwhile
                // is first called on the next event.
                for (AuthStateChangeListener listener : new ArrayList<>(mAuthStateListeners)) {
                    listener.onAuthStateChange(authState);
                }
            }
        });
    }

    /**
     * 1 delivered, 2 failed.
     */
    public void notifyMessageSendStateChange(final String loginUserId, final String toUserId, final int msgId, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : new ArrayList<>(mMessageListeners)) {
                    listener.onMessageSendStateChange(toUserId, msgId, state);
                }
            }
        });
    }

    /**
     * Used for messages sent as SendType.PUSH_NEW_FRIEND, which report the whole message instead
     * of its id.
     */
    public void notifyNewFriendSendStateChange(final String toUserId, final NewFriendMessage message, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : new ArrayList<>(mMessageListeners)) {
                    listener.onNewFriendSendStateChange(toUserId, message, state);
                }
            }
        });
    }

    /**
     * XChatManager calls this for each incoming 1:1 message, with isGroupMsg false.
     */
    public void notifyNewMesssage(final String fromId, final ChatMessage message, final boolean isGroupMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : new ArrayList<>(mMessageListeners)) {
                    listener.onNewMessage(fromId, message, isGroupMsg);
                }
            }
        });
    }

    public interface AuthStateChangeListener {
        void onAuthStateChange(int authState);
    }

    public interface MessageListener {
        void onMessageSendStateChange(String toUserId, int msgId, int state);

        void onNewFriendSendStateChange(String toUserId, NewFriendMessage message, int state);

        void onNewMessage(String fromId, ChatMessage message, boolean isGroupMsg);
    }
}
