package com.dalnonex.text;

/**
 * Hands out char buffers and takes them back, keeping the last released buffer of each type for
 * the next allocation that fits in it.
 */
public class BufferAllocator
{
	public enum BufferType {
		TEXT_BUFFER
	}

	private final char[][] released = new char[BufferType.values().length][];

	public synchronized char[] allocate(BufferType type, int minSize)
	{
		char[] buf = released[type.ordinal()];
		if (buf != null && buf.length >= minSize) {
			released[type.ordinal()] = null;
			return buf;
		}
		return new char[Math.max(minSize, TextBuffer.MIN_BUFFER_LENGTH)];
	}

	public synchronized void release(BufferType type, char[] buf)
	{
		released[type.ordinal()] = buf;
	}
}
