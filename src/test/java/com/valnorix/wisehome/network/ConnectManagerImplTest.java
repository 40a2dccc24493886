/*
 * Tests the ConnectManagerImpl connection calls against a local GatewayServer. The calls covered
 * are TCP connect, commands and queries, delayed sends, disconnect, XML download over HTTP, the
 * UDP exchange with its check after a gateway restart, and a missing server address. Each request
 * is a Call whose handleResponse or onError stores the outcome and whether it ran on the main
 * looper. The helper await polls for that outcome while draining the looper. setUp gives every
 * test a fresh gateway on two free ports and writes IP_ADDR and IP_PORT, which the connect calls
 * read from default preferences.
 */
package com.valnorix.wisehome.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectManagerImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ConnectManagerImpl cm = ConnectManagerImpl.getInstance();
	private GatewayServer gw;
	private int port, httpPort;

	/**
	 * Records one request's outcome: a JSONObject reply or the Throwable passed to onError.
	 */
	static class Call implements Request {
		final JSONObject params = new JSONObject();
		final boolean bg;
		/**
		 * These fields are volatile because the callback may run on another thread than the
		 * polling test.
		 */
		volatile Object result;
		volatile boolean onMain;

		Call(boolean bg, String... kv) throws Exception {
			this.bg = bg;
			// kv holds key/value pairs at even/odd indexes, so it must have even length.
			for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
		}

		public String getService() { return null; }
		public JSONObject getParams() { return params; }
		public void handleResponse(JSONObject r) { done(r); }
		public void onError(Throwable e) { done(e); }
		public boolean backgroundThread() { return bg; }
		public boolean isUdpRequest() { return false; }

		void done(Object r) {
			// Lets tests check delivery: a non-background connect must reply on the main looper,
			// and a background disconnect must not.
			onMain = Looper.myLooper() == getMainLooper();
			result = r;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		port = freePort();
		httpPort = freePort();
		gw = new GatewayServer(port, httpPort, tmp.getRoot());
		gw.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("IP_ADDR", "127.0.0.1").putString("IP_PORT", "" + port).commit();
	}

	@After
	public void tearDown() {
		gw.close();
	}

	private static Object await(Call c) throws Exception {
		// 1000 rounds of 10 ms give about 10 s. On timeout it returns null, which fails the
		// callers' instanceof checks.
		for (int i = 0; i < 1000 && c.result == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return c.result;
	}

	private static String get(Call c, String key) throws Exception {
		Object r = await(c);
		// The message shows the actual outcome, for example an exception, when it is not a JSON
		// reply.
		assertTrue("" + r, r instanceof JSONObject);
		return ((JSONObject) r).getString(key);
	}

	private Call connect() throws Exception {
		Call c = new Call(false);
		cm.ConnectServer(c);
		assertEquals("连接成功", get(c, "status"));
		assertTrue(c.onMain);
		return c;
	}

	private static Call cmd(String address, String command) throws Exception {
		return new Call(false, "address", address, "command", command);
	}

	@Test
	public void connects() throws Exception {
		connect();
	}

	@Test
	public void commandChangesStateAndQueryReadsIt() throws Exception {
		connect();
		Call set = cmd("a1", "开"), query = cmd("a1", "query");
		// Both requests are queued before either result is read. The query reading 开 shows the
		// command took effect first.
		cm.SendCommand(set);
		cm.SendCommand(query);
		assertEquals("开", get(set, "state"));
		assertEquals("开", get(query, "state"));
	}

	@Test
	public void delayedCommandWaits() throws Exception {
		connect();
		Call q = cmd("a2", "query");
		long t0 = System.nanoTime();
		cm.SendCommandDelay(q, 300);
		assertEquals("未知", get(q, "state"));
		// 300 ms equals 300_000_000 ns measured from before the send.
		assertTrue(System.nanoTime() - t0 >= 300_000_000L);
	}

	@Test
	public void disconnectThenCommandFails() throws Exception {
		connect();
		Call d = new Call(true), c = cmd("a1", "query");
		// Disconnect is sent with bg true, and the command after it must fail with an IOException.
		cm.DisconnectServer(d);
		cm.SendCommand(c);
		assertEquals("已断开", get(d, "status"));
		assertFalse(d.onMain);
		assertTrue(await(c) instanceof IOException);
	}

	@Test
	public void downloadsServedFileIntoNewFolder() throws Exception {
		Files.write(new File(tmp.getRoot(), "network.xml").toPath(), "<network/>".getBytes());
		// The sd subfolder does not exist, so the download must create it.
		File dst = new File(tmp.getRoot(), "sd/network.xml");
		Call c = new Call(false, "url", "http://127.0.0.1:" + httpPort + "/network.xml", "localfile", dst.getPath());
		cm.DownloadXML(c);
		assertEquals("下载成功", get(c, "status"));
		assertEquals("<network/>", new String(Files.readAllBytes(dst.toPath())));
	}

	@Test
	public void missingFileIsError() throws Exception {
		// A file the gateway lacks reaches onError as an IOException.
		Call c = new Call(false, "url", "http://127.0.0.1:" + httpPort + "/none.xml", "localfile", tmp.getRoot() + "/x");
		cm.DownloadXML(c);
		assertTrue(await(c) instanceof IOException);
	}

	@Test
	public void udpExchange() throws Exception {
		// All three UDP calls are issued without waiting. Their results are read only after the
		// disconnect.
		Call c = new Call(false), set = cmd("a3", "关");
		cm.UdpConnectServer(c);
		cm.UdpSendCommand(set);
		cm.UdpDisconnectServer();
		assertEquals("连接成功", get(c, "status"));
		assertEquals("关", get(set, "state"));
	}

	@Test
	public void staleTokenAfterGatewayRestartFailsCheck() throws Exception {
		Call c = new Call(false), q = cmd("a3", "query");
		cm.UdpConnectServer(c);
		get(c, "status");
		// The restart keeps both ports but drops the earlier session, so the token from the first
		// UDP connect no longer passes.
		gw.close();
		gw = new GatewayServer(port, httpPort, tmp.getRoot());
		gw.start();
		cm.UdpSendCommand(q);
		assertEquals("校验失败", get(q, "status"));
	}

	@Test
	public void noAddressIsError() throws Exception {
		// Clearing all preferences removes IP_ADDR and IP_PORT before connecting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		Call c = new Call(false);
		cm.ConnectServer(c);
		assertTrue(await(c) instanceof IOException);
	}
}
