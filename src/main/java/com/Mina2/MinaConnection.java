/*
 * Registers itself as the client's message callback when constructed, and relays each call to one
 * of two targets that are set separately.
 */
package com.Mina2;

// TcpClient reporting messages to a handler and link loss to a listener
public class MinaConnection extends TcpClient implements MessageHandler {
	private ConnectionHandler handler;
	private ConnectionHandler listener;

	public MinaConnection(byte type) {
		super(type);
		// Fills the client's own handler slot; the same-named method below only stores the outward
		// message target.
		super.setHandler(this);
	}

	public void setHandler(ConnectionHandler handler) {
		this.handler = handler;
	}

	public void setListener(ConnectionHandler listener) {
		this.listener = listener;
	}

	public void setKeepAlive(boolean keepAlive) {
		// Takes effect on the next connect, which reads this flag while configuring the socket.
		this.keepAlive = keepAlive;
	}

	@Override
	public void messageReceived(Object message) {
		handler.onMessage(message);
	}

	@Override
	public void sessionClosed() {
		listener.onDisconnected();
	}
}
