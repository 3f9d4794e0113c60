/*
 * Creates sockets for callers that take a SocketFactory. It routes them through the given proxy
 * when that proxy is a SOCKS proxy and connects directly otherwise. Every overload goes through
 * the no-argument createSocket, then binds and connects as requested.
 */
package com.quarador.LEAP.Base.Service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

class ProxySocketFactory extends SocketFactory {

	private final Proxy proxy;

	public ProxySocketFactory(Proxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Only SOCKS is applied here; a null, DIRECT or HTTP proxy yields a plain unconnected
		// socket.
		if (proxy != null && proxy.type() == Proxy.Type.SOCKS) {
			return new Socket(proxy);
		}
		return new Socket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// The host name is resolved locally before connecting, so the proxy receives an address
		// rather than a name.
		return createSocket(InetAddress.getByName(host), port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(InetAddress.getByName(host), port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket socket = createSocket();
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// Bind must come before connect, because binding a socket that is already connected fails.
		Socket socket = createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}
}
