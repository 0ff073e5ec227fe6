/*
 * Wraps a little-endian ByteBuffer that grows as it is written. allocate starts with limit 0, so
 * the limit marks the end of written data. Each relative put calls checkLimit to raise the limit
 * to position plus the value size, and grow reallocates by doubling when the capacity is too
 * small. Growth copies the backing array into a new buffer and carries over the limit, position
 * and mark, so the ByteBuffer from getByteBuffer must be fetched again after any write that may
 * grow.
 */
package buffer;

import java.nio.ByteBuffer;

/**
 * This class allows access to safely increase the size of a ByteBuffer, which may be bigger than buffer had allocated for it.
 * 
 */
public class GrowableBuffer
{
	public static GrowableBuffer allocate(int minimalCapacity)
	{
		ByteBuffer buffer = BufferUtil.allocate(minimalCapacity);
		buffer.limit(0);

		return new GrowableBuffer(buffer);
	}

	GrowableBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * The capacity doubles until it fits, starting from 1 when it is 0; a capacity of 16 needing
	 * 40 becomes 32, then 64.
	 */
	void grow(int minimalCapacity)
	{
		int newSize = buffer.capacity();

		while (newSize < minimalCapacity)
		{
			newSize = newSize > 0 ? newSize * 2 : 1;
		}

		ByteBuffer grown = BufferUtil.allocate(newSize);
		grown.put(buffer.array(), buffer.arrayOffset(), buffer.capacity());

		int markedPosition = buffer.position();

		try
		{
			// Reset moves the position to the mark so it can be recreated below; without a mark,
			// InvalidMarkException (an IllegalStateException) takes the catch branch.
			buffer.reset();
		}
		catch (IllegalStateException e)
		{
			//no mark set, so no resetting
			grown.limit(buffer.limit());
			grown.position(markedPosition);
			buffer = grown;

			return;
		}

		// Recreates the mark at the old mark position in the new buffer, then restores the saved
		// position.
		grown.position(buffer.position()).mark();

		grown.limit(buffer.limit());
		grown.position(markedPosition);
		buffer = grown;
	}

	void ensureCapacity(int minimalCapacity)
	{
		if (buffer.capacity() < minimalCapacity)
		{
			grow(minimalCapacity);
		}

	}

	void ensureLimit(int minimalLimit)
	{
		ensureCapacity(minimalLimit);
		limit(minimalLimit);
	}

	/**
	 * An absolute-write check: with limit 10, a 4-byte write at index 8 leaves only 2 bytes, so
	 * the limit rises to 12.
	 */
	final void ensureRange(int valueOffset, int valueLength)
	{
		//check if there's enough space left at the offset
		if (buffer.limit() - valueOffset < valueLength)
		{
			//if not, ensure it
			ensureLimit(valueOffset + valueLength);
		}
	}

	/**
	 * With position 6, limit 6 and a 4-byte value, the limit rises to 10 and capacity grows if
	 * needed.
	 */
	public final void checkLimit(int valueLength)
	{
		//check if there's enough space left
		if (buffer.remaining() < valueLength)
		{
			//if not, ensure it
			ensureLimit(buffer.position() + valueLength);
		}
	}

	public int limit()
	{
		return buffer.limit();
	}

	/**
	 * Capacity grows first, so a limit beyond the current capacity does not throw; a smaller value
	 * just lowers the limit.
	 */
	public GrowableBuffer limit(int minimalLimit)
	{
		ensureCapacity(minimalLimit);

		buffer.limit(minimalLimit);

		return this;
	}

	public GrowableBuffer mark()
	{
		buffer.mark();

		return this;
	}

	public int position()
	{
		return buffer.position();
	}

	public GrowableBuffer position(int position)
	{
		buffer.position(position);

		return this;
	}

	public GrowableBuffer reset()

	{
		buffer.reset();

		return this;

	}

	/**
	 * Compares remaining content, matching either another GrowableBuffer's buffer or a plain
	 * ByteBuffer.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof GrowableBuffer)
		{
			return buffer.equals(((GrowableBuffer) o).buffer);
		}

		return buffer.equals(o);
	}

	public ByteBuffer getByteBuffer()
	{
		return buffer;
	}

	public int hashCode()
	{
		return buffer.hashCode();
	}

	public GrowableBuffer put(byte b)
	{
		checkLimit(1);
		buffer.put(b);

		return this;
	}

	public GrowableBuffer put(byte[] array)
	{
		checkLimit(array.length);
		buffer.put(array);

		return this;
	}

	public GrowableBuffer put(ByteBuffer source)
	{
		checkLimit(source.remaining());
		buffer.put(source);

		return this;
	}

	public GrowableBuffer putChar(char value)
	{
		checkLimit(Character.SIZE / 8);
		buffer.putChar(value);

		return this;
	}

	public GrowableBuffer putInt(int value)
	{
		checkLimit(Integer.SIZE / 8);
		buffer.putInt(value);

		return this;
	}

	/**
	 * Writes at an absolute index without moving the position, though it may extend the limit.
	 */
	public GrowableBuffer putInt(int index, int value)
	{
		ensureRange(index, Integer.SIZE / 8);
		buffer.putInt(index, value);

		return this;
	}

	public GrowableBuffer putShort(short value)
	{
		checkLimit(Short.SIZE / 8);
		buffer.putShort(value);

		return this;
	}

	/**
	 * Extends the limit like a write; skipped bytes keep their existing contents, which are zero
	 * in newly allocated space.
	 */
	public GrowableBuffer skip(int numberOfBytes)
	{
		checkLimit(numberOfBytes);

		BufferUtil.skip(buffer, numberOfBytes);

		return this;
	}

	/**
	 * Replaced whenever grow runs.
	 */
	ByteBuffer buffer;
}
