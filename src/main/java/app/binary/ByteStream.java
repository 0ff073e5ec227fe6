package app.binary;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Growable byte buffer with a single read and write cursor, little-endian unless setBigEndian is
 * called. Reads are bounded by limit, while writes grow the array.
 */
public final class ByteStream {
    private byte[] data;
    private int limit;
    private int position;
    private int growthStep;
    private boolean littleEndian = true;

    /**
     * Constructor for a buffer of "<b>size</b>" bytes.
     * When writing past the end of the buffer, it grows
     * by multiples of "<b>growthBy</b>" bytes as needed.
     *
     * @param size	 The initial size of the buffer.
     * @param growthBy Number of bytes added each time the buffer grows.
     */
    public ByteStream(int size, int growthBy) {
        data = new byte[size];
        // Must be positive whenever a write outruns the array, or the growth loop never ends.
        growthStep = growthBy;
        position = 0;
        limit = size;
    }

    /**
     * Constructor for a stream over the given buffer.
     * When writing past the end of the buffer, it grows
     * by multiples of "<b>growthBy</b>" bytes as needed.
     *
     * @param b		The initial buffer.
     * @param growthBy Number of bytes added each time the buffer grows.
     */
    public ByteStream(byte[] b, int growthBy) {
        data = b;
        growthStep = growthBy;
        position = 0;
        limit = b.length;
    }

    /**
     * Switch reading and writing of integers to big-endian byte order.
     */
    public void setBigEndian() {
        littleEndian = false;
    }

    public int bytesLeft() {
        return limit - position;
    }

    /**
     * Skip the next "size" bytes.
     */
    public void skip(int size) {
        position += size;
        if (position > limit) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public int read(int bytes) {
        int value = 0;
        // File format uses Little Endian PC encoding by default
        if (littleEndian) {
            for (int i = 0; i < bytes; ++i) {
                // Example: bytes 0x34 0x12 with bytes = 2 give 0x1234; in big-endian order they
                // give 0x3412.
                value |= (data[position++] & 0xff) << i * 8;
            }
        } else {
            while (bytes-- > 0) {
                value |= (data[position++] & 0xff) << bytes * 8;
            }
        }
        // The check follows the read, so on failure position is already past limit.
        if (position > limit) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return value;
    }

    public void read(byte[] data, int size) {
        System.arraycopy(this.data, position, data, 0, size);
        position += size;
        if (position > limit) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public void read(byte[] data, int offset, int size) {
        System.arraycopy(this.data, position, data, offset, size);
        position += size;
        if (position > limit) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public void makeSubStream(ByteStream stream, int size) {
        // The sub-stream gets a copy of the next size bytes and this stream's byte order.
        stream.data = new byte[size];
        stream.position = 0;
        stream.limit = size;
        stream.littleEndian = littleEndian;
        read(stream.data, size);
    }

    public void write(int value, int size) {
        if (position + size > data.length) {
            int l = data.length;
            // Grows in whole steps. Example: length 100, position 98, size 8, step 16 gives 116.
            do {
                l += growthStep;
            } while (position + size > l);
            setSize(l);
        }
        if (littleEndian) {
            for (int i = 0; i < size; ++i) {
                data[position++] = (byte) (value >> i * 8 & 0xff);
            }
        } else {
            while (size-- > 0) {
                data[position++] = (byte) (value >> size * 8 & 0xff);
            }
        }
    }

    public void write(byte[] b, int offset, int size) {
        if (position + size > data.length) {
            int l = data.length;
            do {
                l += growthStep;
            } while (position + size > l);
            setSize(l);
        }
        System.arraycopy(b, offset, data, position, size);
        position += size;
    }

    public void write(ByteStream b, int offset, int size) {
        // Reads b's backing array directly, ignoring b's position and limit.
        write(b.data, offset, size);
    }

    public int getPos() {
        return position;
    }

    public void seek(int index) {
        if (index > limit) {
            throw new ArrayIndexOutOfBoundsException();
        }
        position = index;
    }

    /**
     * Resize the buffer to exactly the length passed to the method
     */
    public void setSize(int size) {
        // Truncates or zero-extends; limit follows the new size and position is clamped to it.
        byte[] b = new byte[size];
        System.arraycopy(data, 0, b, 0, data.length >= size ? size : data.length);
        data = b;
        if (position > size) {
            position = size;
        }
        limit = size;
    }

    public byte[] getBytes() {
        // The backing array itself, which may be longer than the data written.
        return data;
    }

    public long getCRC(int offset) // if negative, covers the bytes before the current position
    {
        if (offset >= 0) {
            return getCRC(position, offset);
        } else {
            // Example: offset -8 covers the 8 bytes ending at position; a positive offset covers
            // that many bytes starting at position.
            return getCRC(position + offset, -offset);
        }
    }

    public long getCRC(int start, int end) {
        CRC32 crc32 = new CRC32();
        // The second argument is a length, as CRC32.update takes offset and length.
        crc32.update(data, start, end);
        return crc32.getValue();
    }

    public void deflate(int size) throws Exception {
        Deflater defl = new Deflater(9);
        try {
            // The compressed output overwrites the input, starting where it began.
            position -= size; // compress the last "size" bytes written, in place
            defl.setInput(data, position, size);
            defl.finish();
            byte[] b = new byte[size + 64];
            int inflatedSize = 0;
            do {
                inflatedSize += defl.deflate(b, inflatedSize, b.length - inflatedSize);
                if (!(defl.finished())) {
                    // Output space grows by 64 bytes until the deflater finishes.
                    byte[] c = new byte[b.length + 64];
                    System.arraycopy(b, 0, c, 0, inflatedSize);
                    b = c;
                } else {
                    size = inflatedSize;
                    // Forces the loop to exit; size is now the compressed length, which can exceed the
                    // input for incompressible data.
                    inflatedSize = b.length;
                }
            } while (inflatedSize != b.length);
            write(b, 0, size);
        } finally {
            defl.end();
        }
    }
}
