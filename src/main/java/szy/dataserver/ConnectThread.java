/*
 * Supervises the connection for a DataDispose: it logs in, then waits for incoming data in
 * one-second slices, reconnecting on silence and reporting failures through
 * SdkHandle.errorCallback. It reads and writes DataDispose's package fields directly. It clears
 * connectThreadDone while running so StopThread can wait on it. The decode threads are started
 * once, after the first data arrives.
 */
package szy.dataserver;

final class ConnectThread extends Thread {
	private DataDispose dispose;

	ConnectThread(DataDispose dataDispose) {
		this.dispose = dataDispose;
	}

	/**
	 * Makes up to three rounds while running. Each round connects if needed, pausing 200 ms on
	 * failure, then sends the login and waits for a reply permit; a missing reply disconnects and
	 * retries. Any exception returns false.
	 */
	private boolean ensureConnected() {
		for (int i = 0; dispose.running && i <= 2; i++) {
			try {
				if (dispose.running
						&& !dispose.sdkConnection.isConnected()
						&& !dispose.sdkConnection.connect(
								dispose.ip, dispose.port)) {
					Thread.sleep(200);
					continue;
				}

				boolean bret = dispose.sdkConnection.sendAndWait(
						CommandBuilder.getInstance().buildLoginCommand(
								dispose.sxtId, dispose.sxtRzm), 3);
				if (!bret) {
					dispose.sdkConnection.disconnect(false);
					continue;
				} else {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public final void run() {
		dispose.connectThreadDone = false;
		dispose.running = true;
		int connectFailTimes = 0;
		int receiveDataFailTimes = 0;
		while (dispose.running) {
			try {
				// Data failures count one per silent second. At 7 and 14 the socket is dropped so
				// the next pass logs in again; above 15, error -3 ends the loop.
				if (receiveDataFailTimes > 6 && receiveDataFailTimes % 7 == 0) {
					dispose.sdkConnection.disconnect(false);
				}
				if (receiveDataFailTimes > 15) {
					if (dispose.sdkHandle != null) {
						dispose.sdkHandle.errorCallback(-3, 0);
					}
					break;
				} else if (connectFailTimes <= 2) {
					// An existing connection skips the login result check below.
					if (dispose.sdkConnection.isConnected()) {
					} else if (!ensureConnected()) {
						dispose.sdkConnection.disconnect(false);
						connectFailTimes++;
						continue;
					} else {
						// ptzResult is set from the login reply in SdkConnection; 0 or below means
						// refused, and -1 also carries ptzValue.
						if (dispose.sdkConnection.getPtzResult() <= 0) {
							if (dispose.sdkHandle != null) {
								int result = dispose.sdkConnection
										.getPtzResult();
								int extra = 0;
								if (result == -1) {
									extra = dispose.sdkConnection
											.getPtzValue();
								}
								dispose.sdkHandle.errorCallback(result,
										extra);
							}
							break;
						}
						connectFailTimes = 0;
					}
					boolean bret = dispose.sdkConnection.waitForData(1);
					if (!bret) {
						receiveDataFailTimes++;
						continue;
					} else {
						if (dispose.videoDecodeThread == null) {
							dispose.videoDecodeThread = new VideoDecodeThread(
									dispose.sdkHandle, dispose.videoQueue);
							dispose.videoDecodeThread.start();
						}
						if (dispose.audioDecodeThread == null) {
							dispose.audioDecodeThread = new AudioDecodeThread(
									dispose.sdkHandle, dispose.audioQueue);
							dispose.audioDecodeThread.start();
						}
						Thread.sleep(1000);
						receiveDataFailTimes = 0;
						continue;
					}
				} else {
					// Reached after three login failures in a row: error -4.
					if (dispose.sdkHandle != null) {
						dispose.sdkHandle.errorCallback(-4, 0);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dispose.connectThreadDone = true;
		super.run();
	}
}
