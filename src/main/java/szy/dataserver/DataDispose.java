/*
 * Public entry point for one camera stream. Start either connects directly with a server address,
 * ID and code, or first asks an HTTP service for the server address and a check value and then
 * connects with those. Starting creates the two frame queues and the SdkConnection that fills
 * them, then runs ConnectThread, which starts the decode threads. The package-visible fields are
 * the shared state those threads read and write, and Stop tears it all down.
 */
package szy.dataserver;

import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataDispose {
	String ip = "";
	int port = 0;
	String sxtId = "";
	String sxtRzm = "";

	FrameQueue videoQueue;
	FrameQueue audioQueue;

	ConnectThread connectThread;
	SdkConnection sdkConnection;
	VideoDecodeThread videoDecodeThread = null;
	AudioDecodeThread audioDecodeThread = null;
	SdkHandle sdkHandle = null;

	/**
	 * Cleared by StopThread to end ConnectThread's loop; ConnectThread sets it true again when it
	 * starts.
	 */
	volatile boolean running = true;
	/**
	 * True whenever ConnectThread is not inside run(); StopThread polls it.
	 */
	volatile boolean connectThreadDone = true;
	private boolean started = false;

	public void NextVideoDecode() {
		if (videoDecodeThread != null) {
			videoDecodeThread.NextVideoDecode();
		}
	}

	/**
	 * Sends a PTZ command without waiting for a reply. It is skipped when not connected, and any
	 * failure is only printed.
	 */
	public void SendPTZCommand(int nFunc, int nCtrl, int nSpeed) {
		try {
			if (sdkConnection.isConnected()) {
				byte[] command = CommandBuilder.getInstance()
						.buildPtzCommand(nFunc, nCtrl, nSpeed);
				sdkConnection.send(command);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DataDispose() {

	}

	public void SetSdkHandle(SdkHandle sdkHandle) {
		this.sdkHandle = sdkHandle;
	}

	/**
	 * Each call makes fresh queues, a new connection and a new ConnectThread; sxtRzm becomes the
	 * code field of the login command.
	 */
	public void Start(String strIpAddress, int nPort, String sxtID,
			String sxtRzm) {
		this.ip = strIpAddress;
		this.port = nPort;
		this.sxtId = sxtID;
		this.sxtRzm = sxtRzm;

		this.videoQueue = new FrameQueue();
		this.audioQueue = new FrameQueue();

		sdkConnection = new SdkConnection(videoQueue, audioQueue);
		connectThread = new ConnectThread(this);
		connectThread.start();
	}

	public void Start(String strIpAddress, int nPort, String sxtID,
			String username, String psw) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			String url = "http://" + strIpAddress + ":" + nPort
					+ "/goform/RevDataIpad?commandid=20130131&type=View-CS"
					+ "&commandname=2003&username=" + URLEncoder.encode(username, "utf-8") + "&password="
					+ PasswordEncoder.encode(psw) + "&devtype=4&cameraid=" + URLEncoder.encode(sxtID, "utf-8");

			HttpGet get = new HttpGet(url);

			HttpResponse response = httpClient.execute(get);
			if (200 == response.getStatusLine().getStatusCode()) {
				InputStream inputStream = response.getEntity().getContent();
				byte[] buffer = new byte[1024];
				// Only one read of up to 1024 bytes is parsed, so the whole reply has to arrive in
				// that read.
				int bufferLength = inputStream.read(buffer);
				if (bufferLength > 0) {
					String data = new String(buffer, 0, bufferLength, "utf-8");
					if (data.indexOf("result=1") >= 0) {
						String checkValue;
						String ipAddress;
						int serverPort;
						int index;
						// The offsets 11, 9 and 11 are the lengths of the key names. Each value
						// runs to the next &, except serverport, which runs to the end of the text
						// and so has to be the last field.
						index = data.indexOf("checkvalue=");
						checkValue = data.substring(index + 11,
								data.indexOf("&", index));

						index = data.indexOf("serverip=");
						ipAddress = data.substring(index + 9,
								data.indexOf("&", index));

						index = data.indexOf("serverport=");
						serverPort = Integer.parseInt(data.substring(index + 11));

						// The check value takes the place of the code in the login command.
						this.Start(ipAddress, serverPort, sxtID, checkValue);

						return;
					}
				}
			}
		} catch (Exception e) {
			if (this.sdkHandle != null) {
				this.sdkHandle.errorCallback(-6, 0);
			}

			e.printStackTrace();

			return;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached for a non-200 status, an empty body or a reply without result=1; an exception
		// instead reports -6 and returns early.
		if (this.sdkHandle != null) {
			this.sdkHandle.errorCallback(-5, 0);
		}
	}

	/**
	 * StopThread does the slow wait on ConnectThread in the background while this thread also
	 * interrupts and disconnects at once. The audio thread's release() blocks the caller for up to
	 * about a second.
	 */
	public void Stop() {
		new StopThread(this).start();
		try {
			if (this.connectThread != null) {
				this.connectThread.interrupt();
				this.connectThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (this.sdkConnection != null) {
				this.sdkConnection.disconnect(true);
				this.sdkConnection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.videoDecodeThread != null) {
			this.videoDecodeThread.release();
			this.videoDecodeThread = null;
		}
		if (this.audioDecodeThread != null) {
			this.audioDecodeThread.release();
			this.audioDecodeThread = null;
		}
	}
}
