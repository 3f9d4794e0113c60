package com.sk.weichat.xmpp;

import android.content.Context;
import android.util.Log;

import com.sk.weichat.AppConfig;
import com.sk.weichat.IMAppHelper;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Holds the XMPP connection to the configured server. Connecting and logging in run on a thread of
 * their own; Smack's reconnection logs in again after a lost connection.
 */
public class XmppConnectionManager {
    private static final String TAG = "XmppConnectionManager";
    private static final String RESOURCE = "android";
    private static final int LOGIN_TRIES = 3;

    private Context mContext;
    private NotifyConnectionListener mNotifyConnectionListener;
    private XMPPTCPConnection mConnection;
    private String mHost;
    private int mPort;

    private AbstractConnectionListener mConnectionListener = new AbstractConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            mNotifyConnectionListener.notifyConnected(connection);
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            mNotifyConnectionListener.notifyAuthenticated(connection);
        }

        @Override
        public void connectionClosed() {
            mNotifyConnectionListener.notifyConnectionClosed();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            mNotifyConnectionListener.notifyConnectionClosedOnError(e);
        }

        @Override
        public void reconnectingIn(int seconds) {
            if (seconds == 0) {
                mNotifyConnectionListener.notifyConnectting();
            }
        }
    };

    public XmppConnectionManager(Context context, NotifyConnectionListener listener) {
        mContext = context;
        mNotifyConnectionListener = listener;
        AppConfig config = IMAppHelper.getInstance().getConfig();
        mHost = config.XMPPHost;
        mPort = config.XMPP_PORT;
        ConnectionConfiguration configuration = new ConnectionConfiguration(mHost, mPort, config.XMPPDomain);
        configuration.setReconnectionAllowed(true);
        // 上线状态在处理离线消息前发出，由 handOfflineMessage 发送
        configuration.setSendPresence(false);
        mConnection = new XMPPTCPConnection(configuration);
        mConnection.addConnectionListener(mConnectionListener);
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public XMPPConnection getConnection() {
        return mConnection;
    }

    public boolean isAuthenticated() {
        return mConnection != null && mConnection.isAuthenticated();
    }

    public void login(final String userId, final String password) {
        final XMPPTCPConnection connection = mConnection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (connection) {
                    Exception error = null;
                    // 连接或登录中途断开时重试
                    for (int i = 0; i < LOGIN_TRIES; i++) {
                        try {
                            if (connection.isAuthenticated()) {
                                connection.disconnect();
                            }
                            if (!connection.isConnected()) {
                                mNotifyConnectionListener.notifyConnectting();
                                connection.connect();
                            }
                            connection.login(userId, password, RESOURCE);
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "登录失败", e);
                            error = e;
                            logout();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                                break;
                            }
                        }
                    }
                    mNotifyConnectionListener.notifyConnectionClosedOnError(error);
                }
            }
        }).start();
    }

    /**
     * Going online makes the server hand over the messages it kept while the user was offline; the
     * chat managers are listening by then.
     */
    public void handOfflineMessage() {
        try {
            mConnection.sendPacket(new Presence(Presence.Type.available));
        } catch (Exception e) {
            Log.e(TAG, "上线失败", e);
        }
    }

    public void logout() {
        try {
            mConnection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "登出失败", e);
        }
    }

    public void release() {
        mConnection.removeConnectionListener(mConnectionListener);
        logout();
    }
}
