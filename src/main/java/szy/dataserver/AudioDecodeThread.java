/*
 * Pulls audio frames from a FrameQueue, paces them against the wall clock by their timestamps,
 * decodes each with a codec chosen from the frame header, and passes the PCM to
 * SdkHandle.audioDataCallback. run() is the consumer loop. release() runs on another thread: it
 * clears running and waits on stopped before freeing the codecs, so the codec fields are shared
 * between the two threads. Each decoder is created on the first frame of its type and kept until
 * release().
 */
package szy.dataserver;

import com.mp3.MP3Decoder;

import szy.aac.AacDecoder;
import szy.gsm.GSMCodec;

public final class AudioDecodeThread extends Thread {
	private GSMCodec gsmCodec = null;
	MP3Decoder mp3Decoder = null;
	private AacDecoder aacDecoder = null;

	private SdkHandle sdkHandle;
	private FrameQueue frameQueue;

	/**
	 * Negative means no GSM codec exists yet; the first type-4 frame sets it to the Init() result.
	 */
	private int gsmHandle = -1;
	private volatile boolean running = false;
	private volatile boolean stopped = true;
	/**
	 * Package-visible and polled by release() after the MP3 decoder is released; release() waits
	 * up to seven 100 ms sleeps for it to become true, then interrupts audioFeedThread.
	 */
	volatile boolean decodeFinished = true;
	private int sampleRate;
	private int channels;
	private int bitDepth;
	private AudioFeedThread audioFeedThread = null;

	public AudioDecodeThread(SdkHandle sdkHandle, FrameQueue frameQueue) {
		this.sdkHandle = sdkHandle;
		this.frameQueue = frameQueue;
	}

	/**
	 * Stops run() cooperatively by polling stopped every 50 ms, and interrupts this thread after
	 * seven polls (about 350 ms).
	 */
	public final void release() {
		this.running = false;
		int times = 0;
		while (!stopped) {
			try {
				Thread.sleep(50);
				times++;
				if (times > 6) {
					this.interrupt();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.stopped = true;
		if ((this.gsmCodec != null) && (this.gsmHandle >= 0)) {
			this.gsmCodec.Release(this.gsmHandle);
			this.gsmCodec = null;
			this.gsmHandle = -1;
		}
		if (this.mp3Decoder != null) {
			this.mp3Decoder.Release();
			times = 0;
			try {
				while (this.decodeFinished == false) {
					Thread.sleep(100);
					times++;
					if (times > 6) {
						this.audioFeedThread.interrupt();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.audioFeedThread = null;
			this.mp3Decoder = null;
		}
	}

	@Override
	public final void run() {
		this.stopped = false;
		try {
			this.running = true;

			byte[] buffer = new byte[20 * 1024];
			byte[] pcmData = null;
			// preTime anchors stream time to wall time as now - timestamp, so a frame is due when
			// now - preTime reaches its timestamp; -1 means not yet anchored.
			long preTime = -1;
			boolean drop = false;

			while (this.running) {
				Frame frame = frameQueue.poll();

				if (null == frame) {
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}

					continue;
				}

				// Frame type 1, which SdkConnection also sets after an audio source switch,
				// discards the anchor and any drop state so timing restarts from this frame.
				if (frame.getFrameType() == 1) {
					preTime = -1;
					drop = false;
				}

				// While dropping, frames are discarded until one lies within 500 ms of the current
				// anchor.
				if (drop) {
					if (Math.abs(System.currentTimeMillis() - preTime
							- frame.getTimestamp()) > 500) {
						continue;
					} else {
						drop = false;
					}
				}

				if (preTime == -1) {
					preTime = System.currentTimeMillis()
							- frame.getTimestamp();
				}

				// Each frame is held until 500 ms after its due time. Example: anchoring at
				// now=10000 with timestamp 0 gives preTime=10000; a frame with timestamp 100
				// arriving at now=10050 has wait=50 and sleeps in 20 ms steps until now reaches
				// 10600.
				long wait = Math.abs(System.currentTimeMillis() - preTime
						- frame.getTimestamp());

				while ((wait < 500) && this.running) {
					try {
						Thread.sleep(20);
						wait = System.currentTimeMillis() - preTime
								- frame.getTimestamp();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// A frame more than 2 s late re-anchors the clock when fewer than 20 frames are
				// queued; with a larger backlog, the following frames are dropped until they catch
				// up.
				if (wait > 2000) {
					if (this.frameQueue.size() < 20) {
						preTime = System.currentTimeMillis()
								- frame.getTimestamp();
					} else {
						drop = true;
					}

				}

				int length = 0;
				// Header layout: bits 28 and up select the codec, bits 24-27 the bit depth, bits
				// 16-23 the channel count and bits 0-15 the sample rate.
				int type = (int) (frame.getHeader() >> 28);
				sampleRate = (int) (frame.getHeader() & 0xFFFF);
				channels = (int) ((frame.getHeader() >> 16) & 0xFF);
				bitDepth = (int) ((frame.getHeader() >> 24) & 0x0F);

				switch (type) {
				case 4:
					if (this.gsmHandle < 0) {
						this.gsmCodec = new GSMCodec();
						this.gsmHandle = this.gsmCodec.Init();
						// The output buffer is sized once, from the first frame: 320 bytes per 33
						// input bytes, so a 330-byte frame gives 10 * 320 = 3200 bytes.
						pcmData = new byte[frame.getDataLength() / 33
								* (16 * 160 / 8)];
					}

					if (this.gsmHandle >= 0) {
						length = this.gsmCodec.DecodeAudioData(
								frame.getData(), frame.getDataLength(), pcmData,
								this.gsmHandle);
					}
					break;
				case 1:
					boolean initOk = true;
					if (aacDecoder == null) {
						aacDecoder = new AacDecoder();
						initOk = aacDecoder.Init() > 0;
					}
					if (initOk) {
						length = this.aacDecoder.Decode(frame.getData(),
								frame.getDataLength(), buffer, sampleRate,
								bitDepth);
						if (length > 0) {
							// Copied into an exact-size array so the callback gets only the
							// decoded bytes, not the 20 KB scratch buffer.
							pcmData = new byte[length];
							System.arraycopy(buffer, 0, pcmData, 0, length);
						}
					}
					break;
				case 3:
					if (this.mp3Decoder == null) {
						mp3Decoder = new MP3Decoder();
						pcmData = new byte[1152];
						mp3Decoder.Init();
						if (audioFeedThread == null) {
							audioFeedThread = new AudioFeedThread(this);
							audioFeedThread.start();
						}
					}
					mp3Decoder
							.AddMP3Data(frame.getData(), frame.getDataLength());
					// MP3 data is buffered in the decoder and drained in chunks of up to 1152
					// bytes, each delivered at once. The loop ends with length <= 0, so the shared
					// callback below is skipped for this type.
					do {
						length = mp3Decoder.GetPcmData(pcmData);
						if (length > 0) {
							byte[] decodedData = new byte[length];
							System.arraycopy(pcmData, 0, decodedData, 0, length);
							if (sdkHandle != null) {
								sdkHandle.audioDataCallback(decodedData,
										decodedData.length, sampleRate,
										channels, bitDepth);
							}
						}
					} while (length > 0);
				}

				if (length > 0) {
					if (type == 1 && aacDecoder != null) {
						// For AAC, the rate the decoder reports replaces the header value before
						// the callback.
						sampleRate = aacDecoder.GetSamplerates();
					}
					if (pcmData != null && sdkHandle != null) {
						sdkHandle.audioDataCallback(pcmData, length,
								sampleRate, channels, bitDepth);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		this.stopped = true;
		super.run();
	}
}
