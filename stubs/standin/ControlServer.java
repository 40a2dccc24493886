// Stand-in for the camera SDK's control server (core.ctrlserver's peer): XML commands in GB2312, 4-byte length framing.
package standin;

import com.shenzhouying.dom4jXml.XmlTool;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import szy.dataserver.PasswordEncoder;

public class ControlServer {
	static final long DELAY_MS = 1000; // delayed commands run this much later
	private final int port;
	private final String user, password, deviceKey;
	private final List<String> nodes, cameras; // names; ids are n1.., c1..
	private final String[] states, cameraStates;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private ServerSocket server;
	private Thread acceptor;

	public ControlServer(int port, String user, String password, String deviceKey, List<String> nodes,
			List<String> cameras) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.deviceKey = deviceKey;
		this.nodes = nodes;
		this.cameras = cameras;
		states = new String[nodes.size()];
		Arrays.fill(states, "0");
		cameraStates = new String[cameras.size()];
		Arrays.fill(cameraStates, "1"); // online
	}

	// args: port user password deviceKey nodeNames(comma-separated) cameraNames(comma-separated)
	public static void main(String[] args) throws IOException {
		new ControlServer(Integer.parseInt(args[0]), args[1], args[2], args[3], Arrays.asList(args[4].split(",")),
				Arrays.asList(args[5].split(","))).start();
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException e) {
			}
		});
		acceptor.start();
	}

	// closes the listener (the port is free on return) and drops every client
	public void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
		timer.shutdownNow();
		for (Socket s : clients)
			s.close();
	}

	private void serve(Socket s) {
		boolean loggedIn = false;
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				Map<String, String> m = XmlTool.xmlDecoder(new String(b, "GB2312"));
				Map<String, String> r = new LinkedHashMap<String, String>();
				String name = m.get("commandname");
				r.put("commandname", name);
				if ("1001".equals(name) && !m.containsKey("user")) { // device auth: where the control server is
					boolean ok = deviceKey.equals(m.get("devicekey"));
					r.put("result", ok ? "1" : "0");
					if (ok) {
						r.put("ip", s.getLocalAddress().getHostAddress());
						r.put("port", String.valueOf(port));
					}
					r.put("msg", ok ? "ok" : "bad device key");
				} else if ("1001".equals(name) || "1030".equals(name)) { // login, reconnect
					loggedIn = user.equals(m.get("user"))
							&& PasswordEncoder.encode(password).equals(m.get("1001".equals(name) ? "password" : "key"));
					r.put("result", loggedIn ? "1" : "0");
					r.put("userid", loggedIn ? user : "");
					r.put("maxonlinenum", "1");
				} else if (!loggedIn) {
					continue;
				} else if ("1029".equals(name)) {
					r.put("result", "1");
				} else if ("1002".equals(name)) {
					String id = m.get("controllerid");
					int n = id != null && id.matches("n\\d+") ? Integer.parseInt(id.substring(1)) - 1 : -1;
					if (n < 0 || n >= nodes.size()) { // no such node: a query, answered with both lists
						send(out, list(r, id, "node", nodes, states));
						send(out, list(new LinkedHashMap<String, String>(), id, "camera", cameras, cameraStates));
						continue;
					}
					Runnable run = () -> {
						synchronized (states) {
							states[n] = m.get("command");
						}
						send(out, list(r, id, "node", nodes, states));
					};
					if (m.containsKey("delay"))
						timer.schedule(run, DELAY_MS, TimeUnit.MILLISECONDS);
					else
						run.run();
					continue;
				} else {
					continue;
				}
				send(out, r);
			}
		} catch (Exception e) {
		} finally {
			clients.remove(s);
		}
	}

	private Map<String, String> list(Map<String, String> r, String commandId, String kind, List<String> names,
			String[] st) {
		r.put("commandname", st == states ? "1002" : "1003");
		r.put("commandid", commandId);
		StringBuilder ids = new StringBuilder();
		for (int i = 1; i <= names.size(); i++)
			ids.append(i > 1 ? "," : "").append(kind.charAt(0)).append(i);
		r.put(kind + "idlist", ids.toString());
		r.put(kind + "namelist", String.join(",", names));
		synchronized (st) {
			r.put(kind + "statelist", String.join(",", st));
		}
		return r;
	}

	private void send(DataOutputStream out, Map<String, String> r) {
		try {
			byte[] b = XmlTool.xmlEncoder(r).replace("UTF-8", "GB2312").getBytes("GB2312");
			synchronized (out) {
				out.writeInt(b.length);
				out.write(b);
			}
		} catch (IOException e) {
		}
	}
}
