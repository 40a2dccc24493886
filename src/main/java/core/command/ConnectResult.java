/*
 * Parses the authentication reply's string map into a result code, IP, port and message.
 */
package core.command;

import java.util.Map;

public final class ConnectResult {
    private int result;
    private String ip;
    private int port;
    private String msg = "";

    public static ConnectResult fromMap(Map map) {
	ConnectResult connectResult = new ConnectResult();

	// result
	try {
	    // A missing or non-numeric result becomes 0, because Integer.parseInt throws
	    // NumberFormatException for both cases, null included.
	    connectResult.result = Integer.parseInt((String) map.get("result"));
	} catch (NumberFormatException e) {
	    connectResult.result = 0;
	    e.printStackTrace();
	}

	// ip
	connectResult.ip = (String) map.get("ip");

	// port
	try {
	    // Port uses the same fallback: an absent or malformed value gives 0.
	    connectResult.port = Integer.parseInt((String) map.get("port"));
	} catch (NumberFormatException e) {
	    connectResult.port = 0;
	    e.printStackTrace();
	}

	// msg
	connectResult.msg = (String) map.get("msg");

	return connectResult;
    }

    public final int getPort() {
	return port;
    }

    public final int getResult() {
	return result;
    }

    public final String getIp() {
	return ip;
    }

    public final String getMsg() {
	return msg;
    }
}
