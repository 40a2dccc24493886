/*
 * One eagerly created, process-wide holder of server and device settings. Plain accessors read and
 * write every field with no synchronization, and the strings start empty.
 */
package szy.utility;

public final class AppSettings {
	private static final AppSettings instance = new AppSettings();
	private String serverIp = "";
	/**
	 * 0 until set.
	 */
	private int serverPort;
	private String userName = "";
	private String password = "";
	private String devKey = "";
	private String version = "";
	private String deviceId = "";
	/**
	 * Default 30000, that is thirty seconds.
	 */
	private long heartbeatInterval = 30000; // ms

	public static AppSettings getInstance() {
		return instance;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDevKey() {
		return devKey;
	}

	public void setDevKey(String devKey) {
		this.devKey = devKey;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public long getHeartbeatInterval() {
		return heartbeatInterval;
	}

	public void setHeartbeatInterval(long heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}
}
