/*
 * Streams video.h264 from a CameraServer, which has HTTP and TCP ports and credentials
 * admin/secret but no audio frames, into a DataDispose. The DataDispose callbacks queue each
 * picture's height, width, byte count and format, and each error's code and extra. The tests cover
 * decoded picture size, the TCP and HTTP login paths, error codes, PTZ forwarding, and a restart
 * after Stop. Every test instance gets new ports and a new server from the field initializers;
 * tearDown stops the DataDispose before closing the camera.
 */
package szy.dataserver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import standin.CameraServer;

public class VideoStreamTest {
	@Rule
	public Timeout timeout = Timeout.seconds(30);
	static final String IP = "127.0.0.1";
	int http = port(), tcp = port();
	CameraServer camera = new CameraServer(http, tcp, "admin", "secret",
			new File("src/test/resources/media/video.h264"), new ArrayList<byte[]>());
	BlockingQueue<int[]> pictures = new LinkedBlockingQueue<>(), errors = new LinkedBlockingQueue<>();
	DataDispose dispose = dispose();

	DataDispose dispose() {
		DataDispose d = new DataDispose();
		d.SetSdkHandle(new SdkHandle() {
			public void videoDataCallback(byte[] data, int height, int width, int format) {
				pictures.add(new int[] { height, width, data.length, format });
				// Requests the next picture after each one is recorded; the ten-picture test
				// expects them in sequence.
				d.NextVideoDecode();
			}

			public void audioDataCallback(byte[] data, int length, int rate, int channels, int bits) {
			}

			public void errorCallback(int error, int extra) {
				errors.add(new int[] { error, extra });
			}
		});
		return d;
	}

	static int port() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 50 ms give about 5 s.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	void expect(BlockingQueue<int[]> queue, int... values) throws InterruptedException {
		// poll returns null after 10 s, which fails the array comparison.
		assertArrayEquals(values, queue.poll(10, TimeUnit.SECONDS));
	}

	@Before
	public void setUp() throws IOException {
		camera.start();
	}

	@After
	public void tearDown() throws IOException {
		dispose.Stop();
		camera.close();
	}

	@Test
	public void startWithRzmDecodesPictures() throws Exception {
		dispose.Start(IP, tcp, "cam1", "secret");
		for (int i = 0; i < 10; i++) {
			// 176 × 144 = 25344 pixels, and × 3 / 2 gives 38016 bytes; the format is 12.
			expect(pictures, 144, 176, 176 * 144 * 3 / 2, 12);
		}
	}

	@Test
	public void startWithPasswordLogsInOverHttp() throws Exception {
		// The five-argument Start logs in with user and password over the HTTP port.
		dispose.Start(IP, http, "cam1", "admin", "secret");
		expect(pictures, 144, 176, 176 * 144 * 3 / 2, 12);
	}

	@Test
	public void refusedLoginsReportTheCameraCode() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each refused attempt uses a new DataDispose and reports (0, 0). The fourth attempt,
			// with the right password, reports (-1, 3).
			dispose().Start(IP, tcp, "cam1", "wrong");
			expect(errors, 0, 0);
		}
		dispose.Start(IP, tcp, "cam1", "secret");
		expect(errors, -1, 3);
	}

	@Test
	public void deadPortGivesMinus4() throws Exception {
		dispose.Start(IP, port(), "cam1", "secret");
		expect(errors, -4, 0);
	}

	@Test
	public void wrongPasswordGivesMinus5AndNoServerMinus6() throws Exception {
		dispose.Start(IP, http, "cam1", "admin", "wrong");
		expect(errors, -5, 0);
		// Nothing listens on a fresh port, so the password path gives -6.
		dispose.Start(IP, port(), "cam1", "admin", "secret");
		expect(errors, -6, 0);
	}

	@Test
	public void ptzCommandReachesCamera() throws Exception {
		dispose.Start(IP, tcp, "cam1", "secret");
		expect(pictures, 144, 176, 176 * 144 * 3 / 2, 12);
		dispose.SendPTZCommand(1, 2, 3);
		until(() -> camera.ptzCommands.size() == 1);
		// The camera must receive the same bytes that CommandBuilder builds for these arguments.
		assertArrayEquals(CommandBuilder.getInstance().buildPtzCommand(1, 2, 3), camera.ptzCommands.get(0));
	}

	@Test
	public void stopEndsThreadsAndClosesLink() throws Exception {
		dispose.Start(IP, tcp, "cam1", "secret");
		expect(pictures, 144, 176, 176 * 144 * 3 / 2, 12);
		// The audio thread can appear after the first picture, so the test waits for it.
		until(() -> dispose.audioDecodeThread != null);
		// The threads and link are taken before Stop so that these objects are the ones checked
		// afterwards.
		Thread[] threads = { dispose.connectThread, dispose.videoDecodeThread, dispose.audioDecodeThread };
		SdkConnection link = dispose.sdkConnection;
		dispose.Stop();
		for (Thread t : threads) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
		until(() -> !link.isConnected());
		// The restart below begins only once no StopThread is still running.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof StopThread));
		pictures.clear();
		dispose.Start(IP, tcp, "cam1", "secret");
		expect(pictures, 144, 176, 176 * 144 * 3 / 2, 12);
	}
}
