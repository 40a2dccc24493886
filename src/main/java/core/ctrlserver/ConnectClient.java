/*
 * Authenticates a device over a MinaConnection. connectTo opens the connection, then login sends
 * an AuthCommand and blocks until onMessage sees a 1001 reply, parses it into connectResult and
 * releases the semaphore. The semaphore hands the parsed result from the receiving callback back
 * to the waiting caller.
 */
package core.ctrlserver;

import com.Mina2.ConnectionHandler;
import com.Mina2.MinaConnection;
import com.shenzhouying.dom4jXml.XmlTool;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import core.command.AuthCommand;
import core.command.ConnectResult;

/**
 * @brief 连接服务器
 */
// 连接服务设置
public final class ConnectClient implements ConnectionHandler {
	private MinaConnection connection = null;
	private ConnectResult connectResult;
	private Semaphore responseSignal;

	public ConnectClient() {
		super();

		connection = new MinaConnection((byte) 0);
		connection.setHandler(this);
		connection.setIdleTime(60);
		connection.setKeepAlive(false);
		connection.setListener(this);

		// Starts with no permits, so tryAcquire blocks until a reply releases one.
		responseSignal = new Semaphore(0);
	}

	public final boolean connectTo(String ip, int port) {
		return connection.connect(ip, port);
	}

	public final ConnectResult login(String deviceID, String deviceKey,
			long timeoutInSeconds) {
		// Returns null on a timeout or a send failure, so an older connectResult is only returned
		// after a fresh release.
		boolean result = sendAuth(deviceID, deviceKey, timeoutInSeconds);

		if (result)
			return connectResult;
		else
			return null;
	}

	public final void setAutoReconnect(boolean mAutoReconnect) {
		connection.setAutoReconnect(mAutoReconnect);
	}

	@Override
	public final void onDisconnected() {

	}

	private boolean sendAuth(String deviceID, String deviceKey,
			long timeoutInSeconds) {
		try {
			AuthCommand aCmd = new AuthCommand(deviceID, deviceKey);
			String xml = aCmd.toXml();
			// Relabels the XML header as GB2312 so it matches the bytes produced below, which
			// onMessage decodes the same way.
			xml = xml.replace("UTF-8", "GB2312");
			// Discards permits left over from earlier replies, so only a reply arriving after this
			// point ends the wait.
			responseSignal.drainPermits();
			connection.write(xml.getBytes("GB2312"));

			return responseSignal.tryAcquire(timeoutInSeconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public final void onMessage(Object obj) {
		try {
			String text = new String((byte[]) obj, "GB2312");
			Map<String, String> xmlMap = XmlTool.xmlDecoder(text);
			if (xmlMap.containsKey("commandname")) {// 通用命令处理
				String commandName = xmlMap.get("commandname");
				if ("1001".equals(commandName)) {// 身份认证
					connectResult = ConnectResult.fromMap(xmlMap);
					responseSignal.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
