/*
 * Exercises the control-server client classes against a local ControlServer. The server knows user
 * u, its password, device key "key", the nodes 灯 and 窗帘, and the camera 门口. setUp points the
 * shared AppSettings at it with a 2000 ms heartbeat, and ConnectionManager connects from those
 * settings. The tests cover ConnectClient logins, ControlClient login, auth, node updates and
 * keep-alive reconnects. Two more tests use the library directly: an XmlTool round trip with
 * GB2312 and TcpClient's reassembly of a length-prefixed message.
 */
package core.ctrlserver;

import static org.junit.Assert.*;

import com.Mina2.MessageHandler;
import com.Mina2.TcpClient;
import com.shenzhouying.dom4jXml.XmlTool;
import core.command.ConnectResult;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.ControlServer;
import szy.utility.AppSettings;
import szy.utility.NodeInfo;

@RunWith(RobolectricTestRunner.class)
public class ControlSessionTest {
	static final String IP = "127.0.0.1";
	/**
	 * A shared instance, so setUp rewrites every setting that a test changes.
	 */
	final AppSettings set = AppSettings.getInstance();
	ControlServer server;
	int port;

	@Before
	public void setUp() throws Exception {
		port = freePort();
		server = start();
		set.setServerIp(IP);
		set.setServerPort(port);
		set.setUserName("u");
		set.setPassword("密码");
		set.setHeartbeatInterval(2000);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * Uses the same port each time, so a restarted server is reachable at the configured address.
	 */
	ControlServer start() throws Exception {
		ControlServer s = new ControlServer(port, "u", "密码", "key", List.of("灯", "窗帘"), List.of("门口"));
		s.start();
		return s;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Example: "密码" must log in with code 1 and "wrong" with code 0. The client is returned either
	 * way.
	 */
	ControlClient client(ConnectionManager m, String password) {
		assertTrue(m.ensureConnected(2));
		assertEquals(password.equals("密码") ? 1 : 0, m.getClient().login("u", password, "1", "app", 8).getResultCode());
		return m.getClient();
	}

	@Test(timeout = 10000)
	public void connectClientFindsControlServer() throws Exception {
		ConnectClient c = new ConnectClient();
		assertTrue(c.connectTo(IP, port));
		ConnectResult r = c.login("d1", "key", 3);
		assertEquals(1, r.getResult());
		// The reply carries the server's own address and port with message "ok".
		assertEquals(IP + ":" + port + " ok", r.getIp() + ":" + r.getPort() + " " + r.getMsg());
		assertEquals(0, c.login("d1", "bad", 3).getResult());
		c.login("d1", "bad", 0); // its reply comes after the wait
		Thread.sleep(500);
		// The late reply to the bad login must not be taken as the answer to this one.
		assertEquals(1, c.login("d1", "key", 3).getResult());
		c.setAutoReconnect(false);
		assertNull(c.login("d1", "key", 1));
	}

	@Test(timeout = 20000)
	public void loginChecksPasswordAndServer() throws Exception {
		client(new ConnectionManager(), "密码");
		client(new ConnectionManager(), "wrong");
		// Nothing listens on the new port, so connecting within 2 fails.
		set.setServerPort(freePort());
		assertFalse(new ConnectionManager().ensureConnected(2));
	}

	@Test(timeout = 20000)
	public void authListsNodesAndCommandsChangeThem() throws Exception {
		BlockingQueue<List<NodeInfo>> nodes = new LinkedBlockingQueue<>(), cams = new LinkedBlockingQueue<>();
		ControlClient c = client(new ConnectionManager(), "密码");
		// kind 0 delivers node lists; any other kind delivers camera lists.
		c.setNodeListener((kind, id, list, pending) -> (kind == 0 ? nodes : cams).add(list));
		assertTrue(c.sendAuth("k", "t", 5));
		assertEquals("灯", nodes.take().get(0).getName());
		assertEquals("门口", cams.take().get(0).getName());
		c.sendCommand("n1", "m", "开", 0);
		// n1 is the first node; the n2 command below changes the second.
		assertEquals("开", nodes.take().get(0).getState());
		c.sendCommand("n2", "m", "关", 5);
		assertEquals("关", nodes.take().get(1).getState());
	}

	@Test(timeout = 40000)
	public void keepAliveReconnectsUntilStopped() throws Exception {
		ConnectionManager m = new ConnectionManager();
		ControlClient c = client(m, "密码");
		c.setNodeListener((kind, id, list, pending) -> {});
		m.startKeepAlive();
		// Returns only after a heartbeat newer than the call. After the restart this needs a
		// reconnect.
		awaitHeartbeat(c);
		server.close();
		server = start();
		awaitHeartbeat(c);
		assertTrue(c.sendAuth("k", "t", 5)); // the new server logged the link in (1030)
		m.stopKeepAlive();
		server.close();
		server = start();
		// 3000 ms exceeds the 2000 ms heartbeat, so a keep-alive still running would have
		// reconnected.
		Thread.sleep(3000);
		assertFalse(c.isConnected());
	}

	static void awaitHeartbeat(ControlClient c) throws Exception {
		long t = System.currentTimeMillis();
		// There is no limit of its own; the @Test timeout bounds the wait.
		while (!c.isConnected() || c.getLastHeartbeatTime() <= t)
			Thread.sleep(100);
	}

	@Test
	public void xmlSurvivesGb2312Swap() throws Exception {
		Map<String, String> p = Map.of("commandname", "1001", "msg", "开灯 <&>");
		// The header is relabelled GB2312 and the text is round-tripped through GB2312 bytes. The
		// Chinese text and the escaped <&> must decode unchanged.
		String xml = XmlTool.xmlEncoder(p).replace("UTF-8", "GB2312");
		assertEquals(p, XmlTool.xmlDecoder(new String(xml.getBytes("GB2312"), "GB2312")));
	}

	@Test(timeout = 10000)
	public void messageSplitAcrossReadsArrivesWhole() throws Exception {
		BlockingQueue<Object> got = new LinkedBlockingQueue<>();
		TcpClient t = new TcpClient((byte) 0);
		t.setHandler(new MessageHandler() {
			public void messageReceived(Object m) {
				got.add(m);
			}

			public void sessionClosed() {
				got.add("closed");
			}
		});
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(t.connect(IP, ss.getLocalPort()));
			try (Socket s = ss.accept()) {
				OutputStream o = s.getOutputStream();
				// A 4-byte big-endian length of 3 is followed by only 'a'.
				o.write(new byte[] { 0, 0, 0, 3, 'a' });
				o.flush();
				Thread.sleep(200);
				// 'b' and 'c' complete the message. The two zeros start a header cut off by the
				// close, and no message comes from them.
				o.write(new byte[] { 'b', 'c', 0, 0 });
			}
		}
		assertArrayEquals("abc".getBytes(), (byte[]) got.take());
		assertEquals("closed", got.take());
		assertFalse(t.isConnected());
	}
}
