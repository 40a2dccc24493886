/*
 * Callback pair for each received message and for the end of the session.
 */
package com.Mina2;

public interface MessageHandler {
	void messageReceived(Object message);

	void sessionClosed();
}
