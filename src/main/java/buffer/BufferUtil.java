package buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is a utility class for Buffers.
 */
public class BufferUtil
{

	/**
	 * A negative length moves backwards. Buffer.position throws IllegalArgumentException if the
	 * result is negative or past the limit.
	 */
	public static void skip(final Buffer buffer, final int length)
	{
		buffer.position(buffer.position() + length);
	}

	private static ByteBuffer toLittleEndian(ByteBuffer buffer)
	{
		return buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Create a new allocated order is little endian buffer.
	 */
	public static ByteBuffer allocate(final int capacity)
	{
		return toLittleEndian(ByteBuffer.allocate(capacity));
	}

	/**
	 * Wrap an array as an order is little endian buffer.
	 */
	public static ByteBuffer wrap(final byte[] array)
	{
		return wrap(array, 0, array.length);
	}

	/**
	 * Wrap an array as an order is little endian buffer.
	 */
	public static ByteBuffer wrap(final byte[] array, final int offset, final int length)
	{
		return toLittleEndian(ByteBuffer.wrap(array, offset, length));
	}

}
