/*
 * Connecting over TCP or UDP sends an empty JSON object and keeps the token from the reply. Each
 * later command on that channel is signed with its token, and exactly one reply is read back. All
 * socket and token fields are touched only inside worker jobs, in submission order. Results and
 * errors reach the request on the main thread unless it asks for the background thread. init must
 * run before any job that reads the gateway address.
 */
package com.valnorix.wisehome.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * 与网关的会话: TCP 每行一个 JSON, UDP 每个数据报一个 JSON; 请求在一个后台线程中依次执行
 */
public class ConnectManagerImpl implements ConnectManager {
	/**
	 * Milliseconds; used for the TCP connect and reads, the UDP receive and both HTTP timeouts.
	 */
	private static final int TIMEOUT = 5000;
	private static ConnectManagerImpl instance;
	private static Context context;
	/**
	 * Jobs run one after another, so a delayed command holds back every job queued behind it; the
	 * thread is a daemon so it does not keep the process alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "gateway");
		t.setDaemon(true);
		return t;
	});
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private String token;
	private DatagramSocket udp;
	private String udpToken;

	private interface Job {
		JSONObject run() throws Exception;
	}

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	/**
	 * Created on first use; synchronized so that two threads cannot create two instances.
	 */
	public static synchronized ConnectManagerImpl getInstance() {
		if (instance == null) {
			instance = new ConnectManagerImpl();
		}
		return instance;
	}

	private void submit(final Request req, final Job job) {
		worker.execute(() -> {
			// Every Throwable is caught, so the worker survives and the request gets exactly one
			// callback.
			JSONObject res = null;
			Throwable err = null;
			try {
				res = job.run();
			} catch (Throwable e) {
				err = e;
			}
			final JSONObject r = res;
			final Throwable e = err;
			Runnable deliver = () -> {
				if (e != null) {
					req.onError(e);
				} else {
					req.handleResponse(r);
				}
			};
			if (req.backgroundThread()) {
				deliver.run();
			} else {
				// Posting to the main looper lets UI callbacks touch views safely.
				new Handler(Looper.getMainLooper()).post(deliver);
			}
		});
	}

	private InetSocketAddress gateway() throws IOException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Read on every call, so changed settings apply to the next connect.
		String host = sp.getString("IP_ADDR", "");
		if (host.length() == 0) {
			throw new IOException("未设置网关地址");
		}
		return new InetSocketAddress(host, Integer.parseInt(sp.getString("IP_PORT", "")));
	}

	/** 加上令牌和校验和(参数 JSON 文本的 CRC32) */
	private static String sign(JSONObject params, String token) throws Exception {
		JSONObject o = new JSONObject(params.toString());
		CRC32 crc = new CRC32();
		// The checksum covers only the parameters, before the token and checksum keys are added.
		// It is unsigned hex with no leading zeros: a CRC of 0x0000ABCD is sent as abcd.
		crc.update(o.toString().getBytes(StandardCharsets.UTF_8));
		return o.put(RequestImpl.TOKEN_KEY, token)
				.put(RequestImpl.CHECKSUM_KEY, Long.toHexString(crc.getValue())).toString();
	}

	private JSONObject exchange(boolean isUdp, String text) throws IOException, org.json.JSONException {
		// The matching connect job must have run earlier in the queue.
		if (isUdp ? udp == null : socket == null) {
			throw new IOException("未连接");
		}
		String reply;
		if (isUdp) {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			udp.send(new DatagramPacket(b, b.length));
			// 65507 is the largest UDP payload over IPv4, so a reply is never cut short.
			DatagramPacket p = new DatagramPacket(new byte[65507], 65507);
			udp.receive(p);
			reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
		} else {
			// readLine takes exactly one reply line, waiting up to TIMEOUT for it.
			out.write(text + "\n");
			out.flush();
			reply = in.readLine();
			// null means the other side closed the stream.
			if (reply == null) {
				throw new EOFException("连接已关闭");
			}
		}
		return new JSONObject(reply);
	}

	private void closeTcp() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	private void closeUdp() {
		if (udp != null) {
			udp.close();
			udp = null;
		}
	}

	@Override
	public void ConnectServer(Request req) {
		submit(req, () -> {
			// Closes any earlier link first, so reconnecting replaces it.
			closeTcp();
			Socket s = new Socket();
			s.connect(gateway(), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			// Assigned after both streams exist, so exchange's null check passes only for a link
			// that is fully set up.
			socket = s;
			JSONObject res = exchange(false, "{}");
			// This token signs every later TCP command.
			token = res.getString(RequestImpl.TOKEN_KEY);
			return res;
		});
	}

	@Override
	public void DisconnectServer(Request req) {
		submit(req, () -> {
			closeTcp();
			return new JSONObject().put(RequestImpl.RESPONSE_KEY, "已断开");
		});
	}

	@Override
	public void SendCommand(Request req) {
		SendCommandDelay(req, 0);
	}

	@Override
	public void SendCommandDelay(final Request req, final int delayTime) {
		submit(req, () -> {
			Thread.sleep(delayTime);
			return exchange(false, sign(req.getParams(), token));
		});
	}

	@Override
	public void DownloadXML(final Request req) {
		submit(req, () -> {
			JSONObject params = req.getParams();
			HttpURLConnection c = (HttpURLConnection) new URL(params.getString("url")).openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			try {
				// getResponseCode sends the request and waits for the status line.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("下载失败: HTTP " + c.getResponseCode());
				}
				File file = new File(params.getString("localfile")).getAbsoluteFile();
				// Creates any missing parent directories so a new path can be written.
				file.getParentFile().mkdirs();
				try (InputStream is = c.getInputStream(); OutputStream os = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					// read returns -1 at end of stream; the copy moves at most 8 KB per pass.
					for (int n; (n = is.read(buf)) > 0;) {
						os.write(buf, 0, n);
					}
				}
			} finally {
				// Runs on success and failure alike, so the connection is always released.
				c.disconnect();
			}
			return new JSONObject().put(RequestImpl.RESPONSE_KEY, "下载成功");
		});
	}

	@Override
	public void UdpConnectServer(Request req) {
		submit(req, () -> {
			closeUdp();
			DatagramSocket s = new DatagramSocket();
			s.setSoTimeout(TIMEOUT);
			// Connecting fixes the peer, so send needs no address and receive accepts only
			// datagrams from the gateway.
			s.connect(gateway());
			udp = s;
			JSONObject res = exchange(true, "{}");
			// Kept apart from the TCP token, so each channel signs with its own.
			udpToken = res.getString(RequestImpl.TOKEN_KEY);
			return res;
		});
	}

	@Override
	public void UdpSendCommand(final Request req) {
		submit(req, () -> exchange(true, sign(req.getParams(), udpToken)));
	}

	@Override
	public void UdpDisconnectServer() {
		// Queued on the worker so it runs after any pending exchange; there is no callback.
		worker.execute(this::closeUdp);
	}
}
