package app.binary;

import java.util.Arrays;
import java.util.UUID;

/**
 * A 16-byte globally unique id, such as the id of a picture in a drawing. (Some files name it
 * GuidValue, ImageKey or ByteBlock.)
 */
public class Guid implements Cloneable {
    public final byte[] m_bytes = new byte[16];

    public Guid() {
    }

    /** The 16 bytes at offset of data. */
    public Guid(byte[] data, int offset) {
        System.arraycopy(data, offset, m_bytes, 0, 16);
    }

    /** A new random id. */
    public static Guid createRandom() {
        UUID uuid = UUID.randomUUID();
        Guid guid = new Guid();
        for (int i = 0; i < 8; i++) {
            guid.m_bytes[i] = (byte)(uuid.getMostSignificantBits() >>> (56 - 8 * i));
            guid.m_bytes[8 + i] = (byte)(uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return guid;
    }

    public void clear() {
        Arrays.fill(m_bytes, (byte)0);
    }

    public void copy(Guid src) {
        System.arraycopy(src.m_bytes, 0, m_bytes, 0, 16);
    }

    public boolean equals(Object obj) {
        return obj instanceof Guid && Arrays.equals(m_bytes, ((Guid)obj).m_bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(m_bytes);
    }

    public Object clone() {
        Guid guid = new Guid();
        guid.copy(this);
        return guid;
    }
}
