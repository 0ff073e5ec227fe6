package app.binary;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** Sets count bytes from offset to value. */
    public static void memset(byte[] data, int offset, int count, byte value) {
        Arrays.fill(data, offset, offset + count, value);
    }

    /** A plain list of objects. */
    public static class Array extends ArrayList {
        public int getSize() {
            return size();
        }
    }
}
