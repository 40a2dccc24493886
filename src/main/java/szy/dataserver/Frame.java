/*
 * Plain holder for one received video or audio frame, filled by SdkConnection and read by the
 * decode threads. Audio frames pack codec type, bit depth, channels and sample rate into header.
 * Video frames use bitCount, markerBit, endBit, trailer and the extra fields instead.
 */
package szy.dataserver;

public final class Frame {
	private long timestamp;
	private long header;
	private int streamFlag;
	private int dataLength;
	private int frameType;
	private byte[] data;
	private int bitCount;
	private int markerBit;
	private int endBit;
	private int trailer;
	private int extra;
	private int extraB;

	{
		this.extra = 0;
		this.extraB = 0;

		this.dataLength = 0;
		this.data = null;
	}

	public final int getFrameType() {
		return this.frameType;
	}

	public final int getTrailer() {
		return this.trailer;
	}

	public final int getMarkerBit() {
		return this.markerBit;
	}

	public final int getEndBit() {
		return this.endBit;
	}

	public final long getHeader() {
		return this.header;
	}

	public final int getStreamFlag() {
		return this.streamFlag;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final int getDataLength() {
		return this.dataLength;
	}

	public final byte[] getData() {
		return this.data;
	}

	public final int getBitCount() {
		return this.bitCount;
	}

	/**
	 * Stores the reference as given; SdkConnection allocates a new array for each frame, and
	 * decoders read dataLength rather than the array length.
	 */
	public final void setData(byte[] data) {
		this.data = data;
	}

	public final void setExtra(int extra) {
		this.extra = extra;
	}

	public final void setHeader(long header) {
		this.header = header;
	}

	public final void setExtraB(int extraB) {
		this.extraB = extraB;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Type 1 makes AudioDecodeThread restart its timing.
	 */
	public final void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	public final void setTrailer(int trailer) {
		this.trailer = trailer;
	}

	public final void setMarkerBit(int markerBit) {
		this.markerBit = markerBit;
	}

	public final void setEndBit(int endBit) {
		this.endBit = endBit;
	}

	public final void setStreamFlag(int flag) {
		this.streamFlag = flag;
	}

	public final void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public final void setBitCount(int bitCount) {
		this.bitCount = bitCount;
	}

	public final int getExtra() {
		return this.extra;
	}

	public final int getExtraB() {
		return this.extraB;
	}
}
