/*
 * Background loop that keeps the control link alive. Each second it re-establishes a dropped
 * connection and resends the 1030 reconnect with the stored credentials, then sends a heartbeat
 * once per interval. After three intervals without a 1029 reply, it disables auto reconnect and
 * restarts the timing.
 */
package core.ctrlserver;

import android.util.Log;

import szy.dataserver.StreamConfig;
import szy.utility.AppSettings;

final class KeepAliveThread extends Thread {
	private ConnectionManager manager;

	KeepAliveThread(ConnectionManager manager) {
		super();

		this.manager = manager;
	}

	@Override
	public final void run() {
		// Time this thread last sent a heartbeat; it starts at 0, so the first pass sends one at
		// once.
		long lastHeartbeatTime = 0;
		while (manager.running) {
			try {
				// 重连
				if (!manager.client.isConnected()) {
					boolean reconnectSuccess = false;
					int reconnectCount = 0;

					// Allows up to five failed rounds; a successful connect does not count, so the
					// next round sends the reconnect command on the new connection.
					while (reconnectCount <= 4 && manager.running) {

						if (manager.client.isConnected() == false) {

							boolean connectResult = manager.ensureConnected(2);
							if (connectResult == false) {
								reconnectCount++;
							}

						} else {
							boolean reconnectResult = manager.client
									.sendReconnect(AppSettings.getInstance().getUserName(),
											AppSettings.getInstance().getPassword(), AppSettings
													.getInstance().getDevKey(),
											StreamConfig.version,
											AppSettings.getInstance().getVersion(), 8);

							if (!reconnectResult) {
								manager.client.setAutoReconnect(false);
								reconnectCount++;
							} else {

								reconnectSuccess = true;
								break;
							}
						}
					}

					if (!reconnectSuccess) {
						Log.i("1234", "重连失败");
						// After five failures it skips the heartbeat steps and the one-second
						// sleep and starts another reconnect round straight away.
						continue;
					}
				}

				// 定时发送心跳
				if (System.currentTimeMillis()
						- lastHeartbeatTime > AppSettings.getInstance().getHeartbeatInterval()) {
					manager.client.sendHeartbeat();
					lastHeartbeatTime = System.currentTimeMillis();
				}

				// 判断是否超时没有收到心跳反馈
				if (System.currentTimeMillis()
						- manager.client.getLastHeartbeatTime() > AppSettings
						.getInstance().getHeartbeatInterval() * 3) {
					// For example, with a 10000 ms interval, no 1029 reply for over 30000 ms lands
					// here; resetting both times forces an immediate heartbeat and restarts the
					// wait.
					manager.client.setAutoReconnect(false);
					lastHeartbeatTime = 0;

					manager.client.setHeartbeatTime(System.currentTimeMillis());
				}
								
				// An interrupt from stopKeepAlive usually arrives during this sleep; the catch
				// prints it, and the cleared running flag ends the loop.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.run();
	}
}
