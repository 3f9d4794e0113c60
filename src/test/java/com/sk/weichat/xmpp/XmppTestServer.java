package com.sk.weichat.xmpp;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;

import java.io.File;
import java.net.ServerSocket;
import java.security.Security;

/** Apache Vysper (with its XEP-0045 module) on 127.0.0.1, users kept across a restart. */
class XmppTestServer {
    static final String DOMAIN = "127.0.0.1";
    /**
     * Outlives each XMPPServer, which is what keeps users across stop and start.
     */
    final MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
    /**
     * Fixed for the object's life so clients can reconnect to the same address after a restart.
     */
    final int port;
    /**
     * Replaced by every start call; stop acts on the current one.
     */
    private XMPPServer server;

    XmppTestServer(String... userPasswords) throws Exception {
        // tests run before may have put Robolectric's Conscrypt first: the JDK's TLS serves both sides
        Security.removeProvider("Conscrypt");
        File jks = new File(XmppTestServer.class.getResource("/xmpp-test.jks").toURI());
        // These are JVM-wide properties, so every TLS client built later in the test JVM,
        // including Smack's, trusts the certificate in this key store.
        System.setProperty("javax.net.ssl.trustStore", jks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "vysper");
        registry.add(new MemoryOfflineStorageProvider());
        AccountManagement accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        for (int i = 0; i < userPasswords.length; i += 2) {
            accounts.addUser(EntityImpl.parseUnchecked(userPasswords[i] + "@" + DOMAIN), userPasswords[i + 1]);
        }
        // Port 0 makes the OS choose a free port; the socket is closed right away so the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        start();
    }

    void start() throws Exception {
        server = new XMPPServer(DOMAIN);
        server.setStorageProviderRegistry(registry);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        server.addEndpoint(endpoint);
        server.setTLSCertificateInfo(new File(XmppTestServer.class.getResource("/xmpp-test.jks").toURI()), "vysper");
        server.start();
        // Rooms are served under the conference subdomain of the domain.
        server.addModule(new MUCModule("conference"));
    }

    /** Shuts down as a server does: each client gets a system-shutdown stream error. */
    void stop(String... users) {
        for (String user : users) {
            // A user may have several sessions, one per resource, and each gets the error.
            for (SessionContext sc : server.getServerRuntimeContext().getResourceRegistry().getSessions(EntityImpl.parseUnchecked(user + "@" + DOMAIN))) {
                sc.getResponseWriter().write(ServerErrorResponses.getStreamError(StreamErrorCondition.SYSTEM_SHUTDOWN, null, null, null));
            }
        }
        // the errors are written asynchronously: give them time to leave before the sockets close
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the server is still stopped.
            Thread.currentThread().interrupt();
        }
        server.stop();
    }
}
