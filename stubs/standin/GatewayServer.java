// Stand-in for the home gateway: JSON commands over TCP (one per line) and UDP (one per datagram) on one port, HTTP serving a folder.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class GatewayServer {
	private final int port, httpPort;
	private final File folder;
	private final Map<String, String> states = new ConcurrentHashMap<>();
	private final Map<SocketAddress, String> udpTokens = new ConcurrentHashMap<>();
	private ServerSocket tcp;
	private DatagramSocket udp;
	private HttpServer http;
	private Thread tcpThread, udpThread;

	public GatewayServer(int port, int httpPort, File folder) {
		this.port = port;
		this.httpPort = httpPort;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		new GatewayServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2])).start();
	}

	public void start() throws IOException {
		// TCP, UDP and HTTP all listen only on the loopback address. The real home gateway is a
		// separate device on the network, but this one can be reached only from programs on the
		// same machine.
		InetAddress lo = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(port, 50, lo);
		udp = new DatagramSocket(new InetSocketAddress(lo, port));
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", ex -> {
			File f = new File(folder, ex.getRequestURI().getPath());
			if (f.isFile()) {
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream os = ex.getResponseBody()) {
					Files.copy(f.toPath(), os);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		http.start();
		tcpThread = new Thread(this::acceptLoop, "gateway-tcp");
		tcpThread.start();
		udpThread = new Thread(this::udpLoop, "gateway-udp");
		udpThread.start();
	}

	public void close() {
		http.stop(0);
		udp.close();
		try {
			tcp.close();
			// the ports are free only once the receivers have left
			tcpThread.join();
			udpThread.join();
		} catch (IOException | InterruptedException e) {
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = tcp.accept();
				Thread t = new Thread(() -> serve(s), "gateway-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket s) {
		String[] token = new String[1];
		try (Socket c = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
			for (String line; (line = in.readLine()) != null;) {
				out.write(handle(line, token) + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// connection gone
		}
	}

	private void udpLoop() {
		DatagramPacket p = new DatagramPacket(new byte[65507], 65507);
		try {
			while (true) {
				p.setLength(65507);
				udp.receive(p);
				String[] token = { udpTokens.get(p.getSocketAddress()) };
				byte[] reply = handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), token)
						.getBytes(StandardCharsets.UTF_8);
				if (token[0] != null) {
					udpTokens.put(p.getSocketAddress(), token[0]);
				}
				udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** A message without a token opens the session and gets one; others must carry it and the CRC32 of the rest. */
	private String handle(String line, String[] token) {
		try {
			JSONObject o = new JSONObject(line);
			if (!o.has("tokenKey")) {
				token[0] = UUID.randomUUID().toString();
				return new JSONObject().put("status", "连接成功").put("tokenKey", token[0]).toString();
			}
			Object sum = o.remove("checkSumKey");
			CRC32 crc = new CRC32();
			if (o.remove("tokenKey").equals(token[0])) {
				crc.update(o.toString().getBytes(StandardCharsets.UTF_8));
				if (Long.toHexString(crc.getValue()).equals(sum)) {
					String address = o.getString("address"), command = o.getString("command");
					String state = "query".equals(command) ? states.getOrDefault(address, "未知") : command;
					states.put(address, state);
					return new JSONObject().put("status", "成功").put("address", address).put("state", state).toString();
				}
			}
		} catch (Exception e) {
			// malformed: fails the check
		}
		return "{\"status\":\"校验失败\"}";
	}
}
