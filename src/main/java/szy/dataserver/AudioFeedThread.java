/*
 * Calls the decode thread's MP3 decoder until Decode returns a negative value. It clears
 * decodeFinished when constructed and sets it when the loop ends.
 */
package szy.dataserver;

import com.mp3.MP3Decoder;

final class AudioFeedThread extends Thread {
	private AudioDecodeThread decodeThread;
	private MP3Decoder decoder;

	AudioFeedThread(AudioDecodeThread decodeThread) {
		this.decodeThread = decodeThread;
		this.decoder = decodeThread.mp3Decoder;
		decodeThread.decodeFinished = false;
	}

	@Override
	public final void run() {
		while (decoder.Decode() >= 0) {
		}
		decodeThread.decodeFinished = true;
	}
}
