/*
 * Runs the background part of DataDispose.Stop. It clears running and waits up to 21 polls of 100
 * ms for ConnectThread to set connectThreadDone, interrupting it if that time runs out. It then
 * interrupts the thread again if still referenced and disconnects the connection with dispose set
 * to true.
 */
package szy.dataserver;

final class StopThread extends Thread {
	private DataDispose dispose;

	StopThread(DataDispose dataDispose) {
		this.dispose = dataDispose;
	}

	@Override
	public final void run() {
		dispose.running = false;
		int times = 0;
		do {
			if (this.dispose.connectThreadDone) {
				break;
			}
			try {
				if (times > 20) {
					this.dispose.connectThread.interrupt();
					break;
				}
				Thread.sleep(100);
				times++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (true);
		try {
			if (this.dispose.connectThread != null) {
				this.dispose.connectThread.interrupt();
				this.dispose.connectThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (this.dispose.sdkConnection != null) {
				this.dispose.sdkConnection.disconnect(true);
				this.dispose.sdkConnection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.run();
	}
}
