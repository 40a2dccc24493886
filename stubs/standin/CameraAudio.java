// Stand-in for the camera's audio encoder: turns a media file (.gsm, ADTS .aac, .mp3) into the raw audio messages the camera sends.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.jcodec.codecs.aac.ADTSParser;

public final class CameraAudio {
	// AUSZ: 10 GSM frames of 33 bytes (200 ms) a message; AUEX: one AAC or MP3 frame a message
	public static List<byte[]> frames(File media) throws Exception {
		byte[] data = Files.readAllBytes(media.toPath());
		List<byte[]> messages = new ArrayList<>();
		String name = media.getName();
		if (name.endsWith(".gsm")) {
			for (int off = 0; off + 330 <= data.length; off += 330) {
				messages.add(message("ZSUA", off / 330 * 200, 4, 8000, 1,
						Arrays.copyOfRange(data, off, off + 330)));
			}
		} else if (name.endsWith(".aac")) {
			ByteBuffer in = ByteBuffer.wrap(data);
			for (long n = 0; in.remaining() > 7; n++) {
				int off = in.position();
				ADTSParser.Header h = ADTSParser.read(in);
				in.position(off + h.getSize());
				messages.add(message("XEUA", n * 1024000 / h.getSampleRate(), 1, h.getSampleRate(),
						h.getChanConfig(), Arrays.copyOfRange(data, off, off + h.getSize())));
			}
		} else if (name.endsWith(".mp3")) {
			Bitstream in = new Bitstream(new ByteArrayInputStream(data));
			int off = in.header_pos();
			float time = 0;
			for (Header h = in.readFrame(); h != null; h = in.readFrame()) {
				int size = h.framesize + 4;
				messages.add(message("XEUA", (long) time, 3, h.frequency(),
						h.mode() == Header.SINGLE_CHANNEL ? 1 : 2, Arrays.copyOfRange(data, off, off + size)));
				off += size;
				time += h.ms_per_frame();
				in.closeFrame();
			}
		}
		return messages;
	}

	// tag (reversed), timestamp, header type<<28|bitDepth<<24 (2: 16-bit)|channels<<16|rate; AUEX adds length and flags; little-endian
	private static byte[] message(String tag, long timestamp, int type, int rate, int channels, byte[] audio) {
		boolean ex = tag.equals("XEUA");
		ByteBuffer m = ByteBuffer.allocate((ex ? 20 : 12) + audio.length).order(ByteOrder.LITTLE_ENDIAN);
		m.put(tag.getBytes(StandardCharsets.ISO_8859_1)).putInt((int) timestamp)
				.putInt(type << 28 | 2 << 24 | channels << 16 | rate);
		if (ex) {
			m.putInt(audio.length).putInt(0);
		}
		return m.put(audio).array();
	}
}
