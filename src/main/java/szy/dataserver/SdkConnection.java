/*
 * Receives raw messages from a TcpClient and sorts them into command replies, video frames and
 * audio frames, signalling waiting threads through two semaphores. A reply sets ptzResult and
 * releases a command permit, which sendAndWait waits on. Each data message drains and releases the
 * data semaphore, so waitForData sees at most one pending permit. Video frames go to videoQueue
 * and audio frames to audioQueue. playbackActive and pendingReset track switches between the two
 * audio paths, so the next audio frame after a switch restarts decoder timing.
 */
package szy.dataserver;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.Mina2.MessageHandler;
import com.Mina2.TcpClient;

import core.command.ByteUtil;

public final class SdkConnection implements MessageHandler {
	private TcpClient connection = null;

	private Semaphore commandPermits;

	private Semaphore dataPermits;

	/**
	 * Login reply result: 1 for reply 1, 0 for 4, -2 for 10 and -1 for 5, with ptzValue filled
	 * only for -1.
	 */
	private int ptzResult = 0;
	private int ptzValue = 0;

	private FrameQueue videoQueue = null;
	private FrameQueue audioQueue = null;

	/**
	 * Set by command-marked audio and by AUEX messages; plain AUSZ or AUYR audio arriving while it
	 * is true sets pendingReset, as does AUEX turning it on.
	 */
	private boolean playbackActive = false;
	private boolean pendingReset = false;

	@Override
	public final void sessionClosed() {
	}

	public SdkConnection(FrameQueue videoQueue, FrameQueue audioQueue) {
		commandPermits = new Semaphore(0);
		dataPermits = new Semaphore(0);
		// Auto-reconnect is off because ConnectThread does its own reconnecting and login.
		this.connection = new TcpClient((byte) 0);
		this.connection.setIdleTime(60);
		this.connection.setAutoReconnect(false);
		this.connection.setHandler(this);
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
	}

	/**
	 * frameHeaderLen selects the layout. 20 reads the payload length at offset+12 and drops
	 * payloads of 10 KB or more. 12 and 8 take a fixed size from the codec type in header: 180
	 * bytes for type 0, 330 for type 4, and other types are dropped. audioOnly leaves header 0, so
	 * such frames always take 180 bytes.
	 */
	private void emitFrame(byte[] buffer, int offset, boolean audioOnly,
			int frameHeaderLen) {
		int dataLen = 0;
		byte[] payload = null;
		long header = 0;
		if (audioOnly == false) {
			header = ByteUtil.readLong(buffer, offset + 8, 4, true);
		}

		if (frameHeaderLen == 20) {
			dataLen = (int) ByteUtil.readLong(buffer, offset + 12, 4, true);
			if (dataLen < 10 * 1024) {
				payload = new byte[dataLen];
			}
		} else {
			dataLen = (int) (header >> 28);
			switch (dataLen) {
			case 0:
				payload = new byte[180];
				break;
			case 4:
				payload = new byte[330];
				break;
			}
		}

		if (payload != null) {
			System.arraycopy(buffer, offset + frameHeaderLen, payload, 0,
					payload.length);
			Frame audioFrame = new Frame();
			long timestamp = ByteUtil.readLong(buffer, offset + 4, 4, true);
			if (!audioOnly) {
				try {
					if (frameHeaderLen == 20) {
						long flag = ByteUtil.readLong(buffer, offset + 16, 4,
								true);
						// With 20-byte headers the frame type is the flag word shifted right by
						// one; otherwise it is the byte just after the payload, and an
						// out-of-range read leaves it 0.
						audioFrame.setFrameType((int) (flag >> 1));
					} else {
						audioFrame.setFrameType(buffer[offset + frameHeaderLen
								+ payload.length]);
					}
				} catch (Exception e) {
				}
			}

			// Consumed once, so only the first frame after a switch is typed 1 and
			// AudioDecodeThread re-anchors on it.
			if (pendingReset) {
				pendingReset = false;
				audioFrame.setFrameType(1);
			}
			audioFrame.setTimestamp(timestamp);
			audioFrame.setData(payload);
			audioFrame.setDataLength(payload.length);
			audioFrame.setStreamFlag(1);
			audioFrame.setHeader(header);

			this.audioQueue.add(audioFrame);
		}
	}

	@Override
	public final void messageReceived(Object message) {
		byte[] data = (byte[]) message;
		if (data.length < 5) {
			return;
		}
		int position = 0;
		int offset = 0;
		position = ByteUtil.indexOf(ByteUtil.reverse("TCMD"), data);
		if (position >= 0) {
			offset = position + 4;
			// A byte of 2 after the marker is a reply; a byte of 14 carries audio.
			if (data[offset] == 2) {
				try {
					int reply = ByteUtil.readInt(data, offset + 1);
					switch (reply) {
					case 1:
						this.ptzResult = 1;
						this.commandPermits.release();
						break;
					case 4:
						this.ptzResult = 0;
						this.commandPermits.release();
						break;
					case 10:
						this.ptzResult = -2;
						this.commandPermits.release();
						break;
					case 5:
						this.ptzResult = -1;
						this.ptzValue = ByteUtil.readInt(data, offset + 1 + 4);
						this.commandPermits.release();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (data[offset] == 14) {
				int audioPos = ByteUtil.indexOf(ByteUtil.reverse("AUSZ"),
						data);
				if (audioPos >= 0) {
					this.playbackActive = true;
					emitFrame(data, audioPos, false, 12);

					this.dataPermits.drainPermits();
					this.dataPermits.release();
				} else {
					audioPos = ByteUtil.indexOf(ByteUtil.reverse("AUYR"),
							data);
					if (audioPos >= 0) {
						this.playbackActive = true;
						emitFrame(data, audioPos, true, 8);

						this.dataPermits.drainPermits();
						this.dataPermits.release();
					}
				}
			}

		} else {
			offset = ByteUtil.indexOf(ByteUtil.reverse("VDYR"), data);

			if (offset >= 0) {
				int endPayloadPos = ByteUtil.indexOf("<!ROW>", data);
				// Video layout from the marker: timestamp at +4, extra and extraB as 2-byte values
				// at +12 and +14, flags at +20, header at +24, payload from +28 to three bytes
				// before <!ROW>. Example: marker at 0 and <!ROW> at 100 give 100 - 0 - 31 = 69
				// bytes copied from index 28.
				if (endPayloadPos > offset + 31) {
					long timestamp = ByteUtil.readLong(data, offset + 4, 4,
							true);
					int extra = (int) ByteUtil.readLong(data, offset + 12, 2,
							true);
					int extraB = (int) ByteUtil.readLong(data, offset + 14, 2,
							true);

					int datalen = endPayloadPos - offset - 28 - 3;
					int endByte = data[(data.length - 2)];
					int trailer = data[(endPayloadPos - 1)];
					long header = ByteUtil.readLong(data, offset + 24, 4, true);

					// bitCount is bits 11-15, markerBit bit 16 and endBit bit 17 of header.
					int bitCount = (int) (header >> 11 & 0x1F);
					int markerBit = (int) (header >> 16 & 0x1);
					int endBit = (int) (header >> 17 & 0x1);

					int streamFlag = 1;
					long flags = ByteUtil.readLong(data, offset + 20, 4, true);
					// streamFlag is 0 only when bit 31 of flags is clear and the byte before
					// <!ROW> is not 1.
					if (((flags >> 31 & 0x1) != 1) && (trailer != 1)) {
						streamFlag = 0;
					}
					// A bitCount outside 1..30 falls back to the message's second-to-last byte if
					// that is in range, otherwise 12.
					if ((bitCount <= 0) || (bitCount > 30)) {
						if ((endByte > 0) && (endByte <= 30)) {
							bitCount = endByte;
						} else
							bitCount = 12;
					}
					byte[] payload = new byte[datalen];
					System.arraycopy(data, offset + 28, payload, 0, datalen);
					Frame frame = new Frame();
					frame.setTimestamp(timestamp);
					frame.setData(payload);
					frame.setDataLength(datalen);
					frame.setStreamFlag(streamFlag);
					frame.setBitCount(bitCount);
					frame.setMarkerBit(markerBit);
					frame.setEndBit(endBit);
					// The stored trailer is the byte three before <!ROW>, not the byte tested for
					// streamFlag.
					frame.setTrailer(data[(endPayloadPos - 3)]);
					frame.setExtra(extra);
					frame.setExtraB(extraB);

					this.videoQueue.add(frame);
				}

				// Signalled even when the end marker is missing or too close, so waitForData still
				// counts the message as data.
				this.dataPermits.drainPermits();
				this.dataPermits.release();
			} else {
				int audioPos = ByteUtil.indexOf(ByteUtil.reverse("AUSZ"),
						data);
				if (audioPos >= 0) {
					// Plain audio after command-marked audio marks a reset.
					if (this.playbackActive) {
						this.pendingReset = true;
					}
					this.playbackActive = false;
					emitFrame(data, audioPos, false, 12);

					this.dataPermits.drainPermits();
					this.dataPermits.release();
				} else {
					audioPos = ByteUtil.indexOf(ByteUtil.reverse("AUEX"),
							data);
					if (audioPos >= 0) {
						// Bit 0 of the word at +16 switches playbackActive on or off.
						int flag = (int) (ByteUtil.readLong(data,
								audioPos + 16, 4, true) & 0x1);
						boolean active = flag == 1;
						// entering the active state restarts audio timing
						if (active != this.playbackActive && active) {
							this.pendingReset = true;
						}
						this.playbackActive = active;
						emitFrame(data, audioPos, false, 20);

						this.dataPermits.drainPermits();
						this.dataPermits.release();
					} else {
						audioPos = ByteUtil.indexOf(
								ByteUtil.reverse("AUYR"), data);
						if (audioPos >= 0) {
							if (this.playbackActive) {
								this.pendingReset = true;
							}
							this.playbackActive = false;
							emitFrame(data, audioPos, true, 8);

							this.dataPermits.drainPermits();
							this.dataPermits.release();
						}
					}
				}
			}
		}
	}

	public final void disconnect(boolean dispose) {
		this.connection.disconnect(dispose);
	}

	public final void send(byte[] message) {
		this.connection.write(message);
	}

	/**
	 * Waits up to 3 seconds for one reply permit; false means no reply was handled in that time.
	 */
	public final boolean sendAndWait(byte[] message, long waitTime) {
		boolean ret = false;
		try {
			this.connection.write(message);

			ret = this.commandPermits.tryAcquire(3, TimeUnit.SECONDS);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Waits up to 1 second; true means at least one data message arrived since the last successful
	 * wait.
	 */
	public final boolean waitForData(long waitTime) {
		boolean ret = false;
		try {
			ret = this.dataPermits.tryAcquire(1, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public final boolean connect(String ip, int port) {
		return this.connection.connect(ip, port);
	}

	public final boolean isConnected() {
		return this.connection.isConnected();
	}

	public final int getPtzResult() {
		return this.ptzResult;
	}

	public final int getPtzValue() {
		return this.ptzValue;
	}
}
