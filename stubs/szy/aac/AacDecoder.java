// Stand-in for the native AAC decoder library: decodes ADTS frames with JAAD (net.sourceforge.jaad.aac, in jcodec), 16-bit PCM little-endian.
package szy.aac;

import java.nio.ByteBuffer;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.model.AudioBuffer;

public class AacDecoder {
	private AACDecoder decoder;
	private int sampleRate;

	public int Init() {
		return 1;
	}

	// the decoder is set up from the first frame's ADTS header; returns the PCM bytes, -1 on error
	public int Decode(byte[] data, int length, byte[] pcm, int rate, int bitDepth) {
		try {
			ByteBuffer frame = ByteBuffer.wrap(data, 0, length);
			if (decoder == null) {
				decoder = new AACDecoder(frame.duplicate());
			}
			AudioBuffer out = decoder.decodeFrame(frame, null);
			sampleRate = out.getFormat().getSampleRate();
			int n = out.getData().remaining();
			out.getData().get(pcm, 0, n);
			return n;
		} catch (Exception e) {
			return -1;
		}
	}

	public int GetSamplerates() {
		return sampleRate;
	}
}
