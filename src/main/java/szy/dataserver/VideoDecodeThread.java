/*
 * Joins queued frame pieces into whole pictures, passes each to the decoder with a reusable output
 * buffer, and hands each decoded result to the callback. After each delivery, the thread stops
 * taking frames until the consumer calls NextVideoDecode. release ends the loop and waits up to
 * one second. The decoder is created on the first complete picture and released when the thread
 * exits.
 */
package szy.dataserver;

import java.io.ByteArrayOutputStream;

import h264.com.h264Decoder;

public final class VideoDecodeThread extends Thread {
	private SdkHandle sdkHandle;
	private FrameQueue frameQueue;

	private h264Decoder decoder = null;
	private int decId = -1;
	private volatile boolean running = true;
	// the picture handed to sdkHandle stays in use until NextVideoDecode
	private volatile boolean next = true;

	public VideoDecodeThread(SdkHandle sdkHandle, FrameQueue frameQueue) {
		this.sdkHandle = sdkHandle;
		this.frameQueue = frameQueue;
	}

	public final void NextVideoDecode() {
		this.next = true;
	}

	public final void release() {
		this.running = false;
		try {
			this.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		byte[] yuv = new byte[0];
		int[] yuvLength = new int[1];
		try {
			while (this.running) {
				// While a picture is outstanding, no frame is taken and the loop sleeps 10 ms.
				Frame frame = this.next ? this.frameQueue.poll() : null;
				if (frame == null) {
					Thread.sleep(10);
					continue;
				}
				// marker: first piece of a picture; end: its last piece
				if (frame.getMarkerBit() == 1) {
					picture.reset();
				}
				picture.write(frame.getData(), 0, frame.getDataLength());
				// Pieces accumulate until one carries the end bit.
				if (frame.getEndBit() != 1) {
					continue;
				}
				byte[] nal = picture.toByteArray();
				picture.reset();

				int width = StreamConfig.resolutions[frame.getExtra()][0];
				int height = StreamConfig.resolutions[frame.getExtra()][1];
				// The buffer holds one and a half bytes per pixel, so 640x480 needs 460800 bytes;
				// it is reallocated only when the resolution changes.
				if (yuv.length != width * height * 3 / 2) {
					yuv = new byte[width * height * 3 / 2];
				}
				if (this.decoder == null) {
					this.decoder = new h264Decoder();
					this.decId = this.decoder.InitDecoder();
				}
				if (this.decoder.DecoderNal(nal, nal.length, this.decId, yuv,
						yuvLength, width, height, 0) > 0 && this.sdkHandle != null) {
					this.next = false;
					// Height is passed before width.
					this.sdkHandle.videoDataCallback(yuv, height, width,
							frame.getBitCount());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs however the loop ends and releases the decoder id exactly once.
			if (this.decoder != null && this.decId >= 0) {
				this.decoder.UninitDecoder(this.decId);
				this.decId = -1;
			}
		}
	}
}
