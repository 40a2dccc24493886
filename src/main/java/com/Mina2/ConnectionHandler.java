/*
 * Receives each incoming message, and the news that the link dropped.
 */
package com.Mina2;

public interface ConnectionHandler {
	void onMessage(Object message);

	void onDisconnected();
}
