// Stand-in for the native GSM 06.10 codec library: decodes with Tritonus' GSMDecoder (16-bit PCM, little-endian).
package szy.gsm;

import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

public class GSMCodec {
	private GSMDecoder decoder;

	public int Init() {
		decoder = new GSMDecoder();
		return 0;
	}

	// 33 bytes in, 160 samples out per frame; returns the PCM bytes, -1 for a bad frame
	public int DecodeAudioData(byte[] data, int length, byte[] pcm, int handle) {
		int out = 0;
		try {
			for (int in = 0; in + 33 <= length; in += 33, out += 320) {
				decoder.decode(data, in, pcm, out, false);
			}
		} catch (InvalidGSMFrameException e) {
			return -1;
		}
		return out;
	}

	public void Release(int handle) {
		decoder = null;
	}
}
