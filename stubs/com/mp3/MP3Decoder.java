// Stand-in for the native MP3 decoder library: decodes the added MP3 stream with JLayer (javazoom.jl.decoder), 16-bit PCM little-endian.
package com.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MP3Decoder {
	private PipedOutputStream input;
	private PipedInputStream stream;
	private Bitstream bitstream;
	private Decoder decoder;
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

	public void Init() {
		try {
			stream = new PipedInputStream(64 * 1024);
			input = new PipedOutputStream(stream);
			decoder = new Decoder();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void AddMP3Data(byte[] data, int length) {
		try {
			input.write(data, 0, length);
			input.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// decodes the next frame, waiting for its data; returns the PCM bytes, -1 once released or the stream fails
	public int Decode() {
		try {
			if (bitstream == null) {
				bitstream = new Bitstream(stream);
			}
			Header header = bitstream.readFrame();
			if (header == null) {
				return -1;
			}
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			bitstream.closeFrame();
			synchronized (pcm) {
				for (int i = 0; i < out.getBufferLength(); i++) {
					pcm.write(out.getBuffer()[i]);
					pcm.write(out.getBuffer()[i] >> 8);
				}
			}
			return out.getBufferLength() * 2;
		} catch (Exception e) {
			return -1;
		}
	}

	// takes up to buffer.length decoded bytes
	public int GetPcmData(byte[] buffer) {
		synchronized (pcm) {
			byte[] all = pcm.toByteArray();
			int n = Math.min(buffer.length, all.length);
			System.arraycopy(all, 0, buffer, 0, n);
			pcm.reset();
			pcm.write(all, n, all.length - n);
			return n;
		}
	}

	public void Release() {
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
