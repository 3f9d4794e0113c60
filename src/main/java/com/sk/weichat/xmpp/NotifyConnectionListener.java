/*
 * Callbacks for connection stages: closed with an error, closed, connecting, connected and
 * authenticated.
 */
package com.sk.weichat.xmpp;

import org.jivesoftware.smack.XMPPConnection;

public interface NotifyConnectionListener {
    void notifyConnectionClosedOnError(Exception e);

    void notifyConnectionClosed();

    void notifyConnectting();

    void notifyConnected(XMPPConnection connection);

    void notifyAuthenticated(XMPPConnection connection);
}
