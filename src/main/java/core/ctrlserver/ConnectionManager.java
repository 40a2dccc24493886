/*
 * Owns one ControlClient and its keep-alive thread. ensureConnected dials the server address from
 * AppSettings, and startKeepAlive and stopKeepAlive run a KeepAliveThread that reads running and
 * client directly.
 */
package core.ctrlserver;

import szy.utility.AppSettings;
import szy.utility.NodeListener;

public final class ConnectionManager {
	private KeepAliveThread keepAliveThread = null;
	/**
	 * volatile so the keep-alive thread sees the false set by stopKeepAlive and leaves its loop.
	 */
	volatile boolean running = false;
	ControlClient client = new ControlClient();

	/**
	 * 设置回调
	 */
	public final void setNodeListener(NodeListener l) {
		if (null != client)
			client.setNodeListener(l);
	}

	/**
	 * 建立连接(最多尝试2次)
	 */
	public final boolean ensureConnected(int connectTryCount) {
		if (!client.isConnected()) {
			// Makes at most two attempts; each failure turns off auto reconnect and sleeps one
			// second, and an interrupt during the sleep is printed before the next attempt
			// proceeds.
			for (int k = 0; k < 2; k++) {
				boolean connectResult = client.connectTo(AppSettings.getInstance().getServerIp(),
						AppSettings.getInstance().getServerPort());
				if (!connectResult) {
					try {
						client.setAutoReconnect(false); 
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				return true;
			}
		} else {// 已经连接上
			return true;
		}

		return false;
	}

	/**
	 * 获取当前链接
	 */
	public final ControlClient getClient() {
		return client;
	}

	public ConnectionManager() {
	}

	/**
	 * 心跳 启动
	 */
	public final void startKeepAlive() {
		// Only starts a thread when none exists, so repeated calls keep a single heartbeat loop.
		if (null == keepAliveThread) {
			keepAliveThread = new KeepAliveThread(this);
			running = true;
			keepAliveThread.start();
		}
	}

	/**
	 * 停止心跳
	 */
	public final void stopKeepAlive() {
		// Clears running before interrupting, so the woken thread finds the flag false and exits
		// rather than looping again.
		running = false;
		if (null != keepAliveThread) {
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
	}
}
