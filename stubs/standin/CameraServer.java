// Stand-in for the network camera (a device): HTTP login /goform/RevDataIpad, and the stream server (com.Mina2 framing) sending H.264 video and audio frames after the login, recording PTZ commands.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;

import szy.dataserver.PasswordEncoder;
import szy.dataserver.StreamConfig;

public class CameraServer {
	private static final int PIECE = 1024;
	private final int httpPort, streamPort;
	private final String user, password;
	private final File video;
	private final List<byte[]> audio;
	private final Set<String> checkValues = ConcurrentHashMap.newKeySet();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	/** PTZ commands received, as sent. */
	public final List<byte[]> ptzCommands = new CopyOnWriteArrayList<>();
	private int failures = 0;
	private HttpServer http;
	private ServerSocket stream;

	/** video: H.264 Annex B at one of StreamConfig.resolutions, or null; audio: whole audio messages sent after it. */
	public CameraServer(int httpPort, int streamPort, String user, String password, File video, List<byte[]> audio) {
		this.httpPort = httpPort;
		this.streamPort = streamPort;
		this.user = user;
		this.password = password;
		this.video = video;
		this.audio = audio;
	}

	public void start() throws IOException {
		// Both servers listen only on the loopback address. The real camera is a separate device
		// on the network, but these can be reached only from this machine, and the serverip that
		// revData hands out is a loopback address.
		InetAddress loopback = InetAddress.getLoopbackAddress();
		stream = new ServerSocket(streamPort, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/goform/RevDataIpad", this::revData);
		http.start();
		new Thread(this::accept).start();
	}

	public void close() throws IOException {
		http.stop(0);
		stream.close();
		for (Socket s : clients) {
			s.close();
		}
	}

	private void revData(HttpExchange ex) throws IOException {
		String query = "&" + ex.getRequestURI().getRawQuery() + "&";
		String body = "result=0";
		if (query.contains("&username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&")
				&& query.contains("&password=" + PasswordEncoder.encode(password) + "&")) {
			String checkValue = Long.toHexString(new SecureRandom().nextLong());
			checkValues.add(checkValue);
			body = "result=1&checkvalue=" + checkValue + "&serverip="
					+ ex.getLocalAddress().getAddress().getHostAddress() + "&serverport=" + stream.getLocalPort();
		}
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket s = stream.accept();
				clients.add(s);
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				byte[] m = new byte[in.readInt()];
				in.readFully(m);
				if (m.length < 5 || !new String(m, 0, 4, StandardCharsets.ISO_8859_1).equals("DMCT")) {
					continue;
				}
				if (m[4] == 5) {
					ptzCommands.add(m);
				} else if (m[4] == 1 && m.length >= 85) {
					byte[] reply = login(new String(m, 55, 30, StandardCharsets.ISO_8859_1).trim());
					send(out, reply);
					if (reply[5] == 1) {
						new Thread(() -> stream(out)).start();
					}
				}
			}
		} catch (IOException e) {
		} finally {
			clients.remove(s);
		}
	}

	// 1: rzm is the password or a checkvalue given over HTTP; 10: no rzm; 4: wrong rzm; 5 (value: failures) once locked by 3 wrong ones
	private synchronized byte[] login(String rzm) {
		int code = failures >= 3 ? 5 : rzm.isEmpty() ? 10
				: rzm.equals(password) || checkValues.contains(rzm) ? 1 : 4;
		failures = code == 1 ? 0 : code == 4 ? failures + 1 : failures;
		return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put("DMCT".getBytes(StandardCharsets.ISO_8859_1))
				.put((byte) 2).putInt(code).putInt(failures).array();
	}

	private static void send(DataOutputStream out, byte[] message) throws IOException {
		synchronized (out) {
			out.writeInt(message.length);
			out.write(message);
			out.flush();
		}
	}

	// each picture in pieces of up to PIECE bytes, 25 pictures a second, then the audio
	private void stream(DataOutputStream out) {
		try {
			if (video != null) {
				BufferH264ES es = new BufferH264ES(ByteBuffer.wrap(Files.readAllBytes(video.toPath())));
				Packet p = es.nextFrame();
				Size size = H264Utils.getPicSize(es.getSps()[0]);
				int resolution = 0;
				while (StreamConfig.resolutions[resolution][0] != size.getWidth()
						|| StreamConfig.resolutions[resolution][1] != size.getHeight()) {
					resolution++;
				}
				for (int timestamp = 0; p != null; p = es.nextFrame(), timestamp += 40) {
					byte[] picture = new byte[p.getData().remaining()];
					p.getData().get(picture);
					for (int off = 0; off < picture.length; off += PIECE) {
						int n = Math.min(PIECE, picture.length - off);
						int header = 12 << 11 | (off == 0 ? 1 : 0) << 16 | (off + n == picture.length ? 1 : 0) << 17;
						ByteBuffer frame = ByteBuffer.allocate(28 + n + 9).order(ByteOrder.LITTLE_ENDIAN);
						frame.put("RYDV".getBytes(StandardCharsets.ISO_8859_1)).putInt(timestamp).putInt(0)
								.putShort((short) resolution).putShort((short) 0).putInt(n).putInt(1 << 31).putInt(header)
								.put(picture, off, n).put(new byte[3])
								.put("<!ROW>".getBytes(StandardCharsets.ISO_8859_1));
						send(out, frame.array());
					}
					Thread.sleep(40);
				}
			}
			for (byte[] m : audio) {
				send(out, m);
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: CameraServer httpPort streamPort user password video.h264 [audio.gsm|.aac|.mp3]");
			return;
		}
		List<byte[]> audio = args.length > 5 ? CameraAudio.frames(new File(args[5])) : new ArrayList<>();
		new CameraServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], new File(args[4]), audio)
				.start();
	}
}
