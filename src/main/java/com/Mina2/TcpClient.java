/*
 * Keeps at most one link: connect closes any earlier socket, opens a new one with a 5-second
 * connect timeout, and starts a daemon reader thread that passes each byte array to the handler.
 * write sends on the caller's thread. When a reader ends, drop checks that its socket is still the
 * current one. So the close callback fires only when the reader itself saw the loss, not for a
 * link that connect or disconnect already replaced.
 */
package com.Mina2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

// TCP link; a message is a 4-byte big-endian length, then that many bytes
public class TcpClient {
	private MessageHandler handler;
	/**
	 * Read timeout in seconds; at the default of 0, reads wait forever and an idle link is never
	 * dropped.
	 */
	private int idleTime;
	boolean keepAlive;
	/**
	 * volatile because isConnected reads it without taking the lock.
	 */
	private volatile Socket socket;
	private volatile DataOutputStream out;

	public TcpClient(byte type) {
	}

	// a link quiet for this many seconds is dropped
	public void setIdleTime(int seconds) {
		idleTime = seconds;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	// callers drop the link with false; their own loops connect again
	public void setAutoReconnect(boolean autoReconnect) {
		if (!autoReconnect)
			disconnect(false);
	}

	public synchronized boolean connect(String ip, int port) {
		disconnect(false);
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ip, port), 5000);
			// With a timeout set, a quiet link makes readInt throw SocketTimeoutException, which
			// ends the reader and drops the link.
			s.setSoTimeout(idleTime * 1000);
			s.setKeepAlive(keepAlive);
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		} catch (IOException e) {
			return false;
		}
		// Assigned only after setup succeeds, so a failed attempt leaves the client disconnected,
		// because the earlier link was already closed above.
		socket = s;
		// Each reader keeps the socket it was given, so drop can later tell a stale reader from
		// the current one.
		Thread reader = new Thread(() -> read(s));
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	private void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				// Example: the bytes 00 00 00 05 followed by five bytes give one 5-element array.
				byte[] message = new byte[in.readInt()];
				in.readFully(message);
				handler.messageReceived(message);
			}
		} catch (IOException e) {
		} finally {
			if (drop(s))
				handler.sessionClosed();
		}
	}

	// false when the link was already dropped here
	private synchronized boolean drop(Socket s) {
		// A reader whose socket was replaced, or already cleared by disconnect, gets false, and no
		// close event is reported for it.
		if (socket != s)
			return false;
		disconnect(false);
		return true;
	}

	public boolean isConnected() {
		return socket != null;
	}

	public void write(byte[] message) {
		// Reads the field once, so a concurrent disconnect that nulls it cannot change the stream
		// partway through this method.
		DataOutputStream o = out;
		if (o == null)
			return;
		try {
			// Locking on the stream keeps each length and its body together when writes come from
			// several threads.
			synchronized (o) {
				o.writeInt(message.length);
				o.write(message);
				o.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the socket unblocks the reader thread, which then finds the field cleared and skips
	 * the close callback.
	 */
	public synchronized void disconnect(boolean dispose) {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
		socket = null;
		out = null;
	}
}
