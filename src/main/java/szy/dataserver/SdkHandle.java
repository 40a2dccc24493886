/*
 * Callbacks receiving decoded video, PCM audio with its sample rate, channels and bit depth, and
 * error codes.
 */
package szy.dataserver;

public interface SdkHandle {
	public void videoDataCallback(byte[] data, int height, int width, int format);

	public void audioDataCallback(byte[] data, int length, int samplerate,
			int channels, int bitdepth);

	public void errorCallback(int error, int extra);
}
