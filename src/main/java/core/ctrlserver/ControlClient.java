/*
 * Client for the control server: it sends login, auth, control, heartbeat and reconnect commands
 * as GB2312-encoded XML, and onMessage dispatches replies by commandname. Login (1001) and auth
 * (1002) replies release responseSignal to wake the blocked sender, and 1002 and 1003 also deliver
 * node and camera lists to the NodeListener. A 1029 reply refreshes lastHeartbeatTime, which
 * KeepAliveThread checks, and a positive 1030 reply releases reconnectSignal for sendReconnect.
 */
package core.ctrlserver;

import android.util.Log;

import com.Mina2.ConnectionHandler;
import com.Mina2.MinaConnection;
import com.shenzhouying.dom4jXml.XmlTool;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import core.command.ControlCommand;
import core.command.ControlDelayCommand;
import core.command.HeartbeatCommand;
import core.command.LoginCommand;
import core.command.LoginResponse;
import core.command.ReconnectCommand;
import szy.utility.NodeInfo;
import szy.utility.NodeListener;

public final class ControlClient implements ConnectionHandler {
	private LoginResponse loginResponse;
	private MinaConnection connection = null;
	private NodeListener nodeListener;
	/**
	 * Set true by sendAuth, handed to the listener with the next 1002 list, then cleared.
	 */
	private boolean nodeQueryPending = false; // 节点查询是否挂起
	/**
	 * Time of the last 1029 reply; it is seeded at construction so the keep-alive timeout counts
	 * from creation instead of from zero.
	 */
	private long lastHeartbeatTime = 0;
	/**
	 * Replaced by a fresh zero-permit semaphore before each login or auth send. It stays null
	 * until one of them runs, so a 1001 or 1002 reply arriving earlier throws inside onMessage and
	 * is printed.
	 */
	private Semaphore responseSignal;
	private Semaphore reconnectSignal = new Semaphore(0);

	public ControlClient() {
		super();
		connection = new MinaConnection((byte) 0);
		connection.setHandler(this);
		connection.setIdleTime(60);
		connection.setKeepAlive(false);
		connection.setListener(this);
		lastHeartbeatTime = System.currentTimeMillis();
	}

	/**
	 * @brief 连接到服务器
	 */
	public final boolean connectTo(String ip, int port) {
		return connection.connect(ip, port);
	}

	/**
	 * 用户登录
	 */
	public final LoginResponse login(String userName, String password,
			String devKey, String version, long timeoutInSeconds) {
		boolean result = sendLogin(userName, password, devKey, version,
				timeoutInSeconds);
		// loginResponse is returned only when the reply arrived within timeoutInSeconds; otherwise
		// the result is null.
		if (result) {
			return loginResponse;
		} else {
			return null;
		}
	}
	
	private boolean sendLogin(String userName, String password,
			String devKey, String version, long timeoutInSeconds) {
		try {
			LoginCommand loginCommand = new LoginCommand(userName, password,
					devKey, version);
			String xml = loginCommand.toXml();
			
			xml = xml.replace("UTF-8", "GB2312");
			// A new semaphore for each login means a release meant for an earlier wait cannot end
			// this one.
			responseSignal = new Semaphore(0);
			connection.write(xml.getBytes("GB2312"));

			return responseSignal.tryAcquire(timeoutInSeconds,
					TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @brief 返回当前是否连接到服务器
	 */
	public final boolean isConnected() {
		return connection.isConnected();
	}

	public final long getLastHeartbeatTime() {
		return lastHeartbeatTime;
	}

	public final void setHeartbeatTime(long lastHeartbeatTime) {
		this.lastHeartbeatTime = lastHeartbeatTime;
	}

	/**
	 * @brief 当接收到消息时
	 */
	@Override
	public final void onMessage(Object obj) {
		try {
			String text = new String((byte[]) obj, "GB2312");
			Map<String, String> xmlMap = XmlTool.xmlDecoder(text);
			if (xmlMap.containsKey("commandname")) { // 通用消息处理
				String commandName = xmlMap.get("commandname");
				if ("1001".equals(commandName)) { // 用户登录返回消息
					loginResponse = LoginResponse.fromMap(xmlMap);
		
					// Wakes sendLogin; loginResponse is written before the release, so the thread
					// that acquires the permit reads the new reply.
					responseSignal.release();
					return;
				}
				
				// 节点数据
				if ("1002".equals(commandName)) { 
					// With no listener set, a 1002 reply matches no later branch, so
					// responseSignal is not released and sendAuth times out after 5 seconds.
					if (null != nodeListener) {
						responseSignal.release();
						String commandId = xmlMap.get("commandid");
						// Type 0 marks a node list, and nodeQueryPending tells whether the list
						// answers sendAuth.
						nodeListener.onNodeListReceived(0, commandId, NodeInfo.getJieDianList(xmlMap),
								nodeQueryPending);
						nodeQueryPending = false;
						return;
					}
				}
				
				// 摄像头信息
				if ("1003".equals(commandName)) {
					if (null != nodeListener) {
						String commandId = xmlMap.get("commandid");
						// Type 1 marks the camera list, which is always passed as not pending and
						// does not release responseSignal.
						nodeListener.onNodeListReceived(1, commandId,
								NodeInfo.getSxtList(xmlMap), false);
					}
					return;
				}
				
			    // 心跳包反馈
				if ("1029".equals(commandName)) { 
					// KeepAliveThread compares this time against three heartbeat intervals to
					// detect a dead link.
					lastHeartbeatTime = System.currentTimeMillis();
					return;
				} 
				
				// 重连反馈
				else if ("1030".equals(commandName)) { 
					try {
						int result = Integer
								.parseInt(xmlMap.get("result"));
						// Only a positive result counts as success; zero, negative or unparsable
						// values leave sendReconnect to time out.
						if (result > 0) {
							reconnectSignal.release();

							Log.i("1234", "重连成功");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @brief 当连接断开时
	 */
	@Override
	public final void onDisconnected() {
		// Turns auto reconnect off on disconnect; KeepAliveThread then sees isConnected() return
		// false and runs its own reconnect sequence.
		setAutoReconnect(false);
	}

	/**
	 * 发送控制命令
	 */
	public final void sendCommand(String controllerId, String modId,
			String command, int delay) {
		try {
			String commandString = null;
			// Only the sign of delay matters: zero or less sends a ControlCommand with modId, and
			// any positive value sends a ControlDelayCommand without modId.
			if (delay <= 0) {
				ControlCommand ctrlCommand = new ControlCommand(modId, command, controllerId);

				String xml = ctrlCommand.toXml();
				commandString = xml.replace("UTF-8", "GB2312");
			} else { // 延时命令
				ControlDelayCommand delayCommand = new ControlDelayCommand(command, controllerId);

				String xml = delayCommand.toXml();
				commandString = xml.replace("UTF-8", "GB2312");
			}

			// Fire and forget: no reply is awaited, and encoding or write errors are only printed.
			connection.write(commandString.getBytes("GB2312"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置节点回调
	 */
	public final void setNodeListener(NodeListener listener) {
		nodeListener = listener;
	}

	/**
	 * 是否开启自动重连
	 */
	public final void setAutoReconnect(boolean autoReconnect) {
		connection.setAutoReconnect(autoReconnect); 
	}

	/**
	 * 链接重连
	 */
	public final boolean sendReconnect(String user, String password,
			String devKey, String oem, String version, long timeoutInSeconds) {
		boolean isReconnect = false;

		try {
			ReconnectCommand reconnectCommand = new ReconnectCommand(user,
					password, devKey, oem, version);
			String xml = reconnectCommand.toXml();

			xml = xml.replace("UTF-8", "GB2312");
			connection.write(xml.getBytes("GB2312"));

			// Waits a fixed 8 seconds for onMessage to release the permit on a positive 1030
			// reply.
			isReconnect = reconnectSignal.tryAcquire(8, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isReconnect;
	}

	/**
	 * 发送登录请求
	 */
	public final boolean sendAuth(String authKey, String token,
			long timeoutInSeconds) {
		// Set before sending, so the 1002 reply that answers this request carries true to the
		// listener.
		nodeQueryPending = true;
		try {
			// The third argument is the current time in milliseconds modulo 112054, a value from 0
			// to 112053.
			ControlCommand c = new ControlCommand(authKey, token, ""
					+ (System.currentTimeMillis() % 112054));

			String xml = c.toXml();
			xml = xml.replace("UTF-8", "GB2312");
			responseSignal = new Semaphore(0);
			connection.write(xml.getBytes("GB2312"));
			
			// Waits a fixed 5 seconds for the 1002 reply that onMessage releases.
			return responseSignal.tryAcquire(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @brief 发送心跳
	 */
	public final void sendHeartbeat() {
		// No reply is awaited here; the matching 1029 reply updates lastHeartbeatTime later
		// through onMessage.
		HeartbeatCommand heartbeatCommand = new HeartbeatCommand();

		String xml = heartbeatCommand.toXml();
		xml = xml.replace("UTF-8", "GB2312");

		try {
			connection.write(xml.getBytes("GB2312"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
