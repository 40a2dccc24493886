/*
 * Thread-safe, unbounded FIFO of frames. poll returns null when the queue is empty, and size walks
 * the whole queue, so it does not take constant time.
 */
package szy.dataserver;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class FrameQueue {
	private final ConcurrentLinkedQueue<Frame> frames = new ConcurrentLinkedQueue<Frame>();

	public final void add(Frame frame) {
		this.frames.add(frame);
	}

	public final Frame poll() {
		return this.frames.poll();
	}

	public final int size() {
		return this.frames.size();
	}
}
