/*
 * Owns one Smack TCP connection built from the host, port and domain in the app config, and
 * forwards its lifecycle events to a NotifyConnectionListener. login connects and authenticates on
 * a background thread, replacing the connection with a fresh one after each failed attempt, and
 * reports the last error only once all tries fail. Presence is not sent at login, so
 * handOfflineMessage must be called afterwards to go online. release stops further tries and
 * disconnects without telling the listener.
 */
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
    /**
     * Attempts per login call, each on a new connection, with a one-second pause between them.
     */
    private static final int LOGIN_TRIES = 3;

    private NotifyConnectionListener mNotifyConnectionListener;
    /**
     * Volatile because login swaps it from its own thread while other threads read it through
     * getConnection and isAuthenticated.
     */
    private volatile XMPPTCPConnection mConnection;
    /**
     * Set by release and checked before each login attempt so a pending retry loop stops.
     */
    private volatile boolean mReleased;
    private String mHost;
    private int mPort;
    private String mDomain;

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
            // Only the final step of Smack's reconnection countdown is reported as a connect in
            // progress, so the listener sees one event per attempt rather than one per countdown
            // step.
            if (seconds == 0) {
                mNotifyConnectionListener.notifyConnectting();
            }
        }
    };

    public XmppConnectionManager(Context context, NotifyConnectionListener listener) {
        mNotifyConnectionListener = listener;
        AppConfig config = IMAppHelper.getInstance().getConfig();
        mHost = config.XMPPHost;
        mPort = config.XMPP_PORT;
        mDomain = config.XMPPDomain;
        mConnection = createConnection();
    }

    private XMPPTCPConnection createConnection() {
        ConnectionConfiguration configuration = new ConnectionConfiguration(mHost, mPort, mDomain);
        configuration.setReconnectionAllowed(true);
        // 上线状态在处理离线消息前发出，由 handOfflineMessage 发送
        configuration.setSendPresence(false);
        XMPPTCPConnection connection = new XMPPTCPConnection(configuration);
        connection.addConnectionListener(mConnectionListener);
        return connection;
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks the manager so two login calls run one after the other instead of racing
                // on the same connection.
                synchronized (XmppConnectionManager.this) {
                    Exception error = null;
                    // 连接或登录中途出错时换一个新连接重试
                    for (int i = 0; i < LOGIN_TRIES && !mReleased; i++) {
                        // Read into a local on each pass because the catch block replaces
                        // mConnection, and the failed attempt must detach the listener from the
                        // connection it actually used.
                        XMPPTCPConnection connection = mConnection;
                        try {
                            // A connection still logged in from before is dropped first, so the
                            // new credentials start a fresh session.
                            if (connection.isAuthenticated()) {
                                connection.disconnect();
                            }
                            if (!connection.isConnected()) {
                                mNotifyConnectionListener.notifyConnectting();
                                connection.connect();
                            }
                            // Success returns at once, skipping the error report below.
                            connection.login(userId, password, RESOURCE);
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "登录失败", e);
                            error = e;
                            // The listener is detached first so closing the failed connection
                            // doesn't reach the listener as a close event; logout then disconnects
                            // it, as it is still mConnection at this point.
                            connection.removeConnectionListener(mConnectionListener);
                            logout();
                            mConnection = createConnection();
                            try {
                                // An interrupt during the pause ends the retries and goes straight
                                // to the error report.
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                break;
                            }
                        }
                    }
                    // Reached when all tries failed, when the pause was interrupted, or when
                    // mReleased was already set; in the last case error is still null.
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
        mReleased = true;
        // Detaching first keeps this deliberate disconnect from being reported as a connection
        // close.
        mConnection.removeConnectionListener(mConnectionListener);
        logout();
    }
}
