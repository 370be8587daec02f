/*
 * Opens a blocking TCP connection with a timeout, then hands the connected socket to a
 * single-threaded netty event loop whose pipeline holds a new SocketClientHandler. connect blocks
 * the calling thread until the channel closes. isConnected, send and close act on the handler of
 * the most recent connect, read through a volatile field, so they can be called from other threads
 * while connect is blocked.
 */
package com.norsavan.protocol;

import com.norsavan.protocol.log.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * The TCP connection to the cloud server. Each connect gets its own SocketClientHandler, which
 * passes the socket events to the listener.
 */
public class SocketClient {

	/**
	 * Milliseconds allowed for the TCP connect; after that it fails and is reported through
	 * connectFailed.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Copied into each new handler at connect, so a listener set later reaches only the next
	 * connection.
	 */
	private SocketClientHandler.OnSocketListener listener;
	/** The handler of the latest connection. */
	private volatile SocketClientHandler handler;

	public void setOnSocketListener(SocketClientHandler.OnSocketListener listener) {
		this.listener = listener;
	}

	/**
	 * Connects and returns when the connection has closed. A connect that fails is reported as
	 * onSocketClosed, like a connection that closes.
	 */
	public void connect(String host, int port) {
		final SocketClientHandler h = new SocketClientHandler();
		h.setOnSocketListener(listener);
		// Set before the TCP connect, so send, close and isConnected already reach the new handler
		// while the socket is still connecting.
		handler = h;

		// The TCP connect is made here rather than by netty: netty 5.0.0.Alpha2 never completes
		// a failed connect on current JDKs (its close asks the closed socket for SO_LINGER).
		final SocketChannel socket;
		try {
			socket = SocketChannel.open();
		} catch (IOException e) {
			connectFailed(host, port, e);
			return;
		}
		try {
			socket.socket().connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (Exception e) {
			try {
				// The socket that failed to connect is closed before the failure is reported, so
				// it is not left open.
				socket.close();
			} catch (IOException e1) {
			}
			connectFailed(host, port, e);
			return;
		}

		// One thread serves the single channel; the finally block shuts the group down on every
		// path out of this method.
		EventLoopGroup group = new NioEventLoopGroup(1);
		try {
			Bootstrap b = new Bootstrap();
			b.group(group).channelFactory(new ChannelFactory<NioSocketChannel>() {
				@Override
				public NioSocketChannel newChannel() {
					// Wraps the socket that is already connected instead of letting the bootstrap
					// open a new one.
					return new NioSocketChannel(socket);
				}
			}).handler(new ChannelInitializer<Channel>() {
				@Override
				protected void initChannel(Channel ch) throws Exception {
					ch.pipeline().addLast(h);
				}
			});
			// The channel is already connected: registering it makes it active, and the handler
			// reports its end (channelUnregistered) as onSocketClosed.
			b.register().sync().channel().closeFuture().sync();
		} catch (Exception e) {
			// An error or interrupt while waiting on the futures ends connect with only a debug
			// log line here.
			if (LogUtil.debug(3)) {
				LogUtil.log(getClass().getSimpleName() + " connection to " + host + ":" + port
						+ " ended: " + e, 3);
			}
		} finally {
			group.shutdownGracefully();
		}
	}

	/**
	 * Both early failures of connect end here, so the listener gets the same onSocketClosed as it
	 * does when a connection closes.
	 */
	private void connectFailed(String host, int port, Exception e) {
		if (LogUtil.debug(3)) {
			LogUtil.log(getClass().getSimpleName() + " connect to " + host + ":" + port + " failed: "
					+ e, 3);
		}
		if (listener != null) {
			listener.onSocketClosed();
		}
	}

	public boolean isConnected() {
		SocketClientHandler h = handler;
		return h != null && h.isConnected();
	}

	/**
	 * Before the first connect there is no handler, and the bytes are dropped.
	 */
	public void send(byte[] bytes) {
		SocketClientHandler h = handler;
		if (h != null) {
			h.send(bytes);
		}
	}

	public void close() {
		SocketClientHandler h = handler;
		if (h != null) {
			h.close();
		}
	}
}
