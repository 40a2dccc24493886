/*
 * Plays an audio clip through CameraServer into DataDispose, and checks the format of the first
 * loud PCM and the thread shutdown after Stop.
 */
package szy.dataserver;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import standin.CameraAudio;
import standin.CameraServer;

public class AudioTest {
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	// the first loud PCM reaches audioDataCallback with the format; Stop ends the decode and feed threads
	void play(String media, int rate) throws Exception {
		// The first port is the camera's HTTP port; Start uses tcp.
		int tcp = VideoStreamTest.port();
		CameraServer camera = new CameraServer(VideoStreamTest.port(), tcp, "admin", "secret", null,
				CameraAudio.frames(new File("src/test/resources/media/" + media)));
		camera.start();
		BlockingQueue<int[]> heard = new LinkedBlockingQueue<>();
		DataDispose dispose = new DataDispose();
		dispose.SetSdkHandle(new SdkHandle() {
			public void videoDataCallback(byte[] data, int height, int width, int format) {
			}

			public void audioDataCallback(byte[] data, int length, int rate, int channels, int bits) {
				int peak = 0;
				for (int i = 0; i + 1 < length; i += 2) {
					// Reads little-endian 16-bit samples; for example bytes 0x18, 0xFC give -1000,
					// so the peak is 1000.
					peak = Math.max(peak, Math.abs((short) (data[i] & 0xFF | data[i + 1] << 8)));
				}
				// A threshold of 1000 skips near-silent buffers.
				if (peak > 1000) {
					heard.add(new int[] { rate, channels, bits });
				}
			}

			public void errorCallback(int error, int extra) {
			}
		});
		dispose.Start("127.0.0.1", tcp, "cam1", "secret");
		assertArrayEquals(new int[] { rate, 1, 2 }, heard.poll(10, TimeUnit.SECONDS));
		AudioDecodeThread audio = dispose.audioDecodeThread;
		dispose.Stop();
		audio.join(5000);
		assertFalse(audio.isAlive());
		// Stop must also release the MP3 decoder.
		assertNull(audio.mp3Decoder);
		VideoStreamTest.until(() -> audio.decodeFinished
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AudioFeedThread));
		camera.close();
	}

	@Test
	public void gsmReachesCallback() throws Exception {
		play("tone.gsm", 8000);
	}

	@Test
	public void aacReachesCallbackAtDecoderRate() throws Exception {
		play("tone.aac", 16000);
	}

	@Test
	public void mp3ReachesCallbackAndFeedThreadEnds() throws Exception {
		play("tone.mp3", 22050);
	}
}
