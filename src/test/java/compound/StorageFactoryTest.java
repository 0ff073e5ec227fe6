/*
 * Builds compound files in an in-memory SeekableBuffer, reopens the bytes and compares each stream
 * with what was stored. put and get wrap the create, write, release and open, read, release
 * sequence that each stream goes through. getInt reads header fields straight from the raw bytes.
 * One test covers streams of many sizes, an empty stream and a nested storage. The other checks
 * that an InflaterStream over a stored stream stops at the end of the deflate data even though
 * more bytes follow.
 */
package compound;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

import resource.InflaterStream;
import resource.SeekableBuffer;
import resource.SeekableStream;
import resource.StorageFile;

/**
 * Compound files written by StorageFactory.createStorage and read by openStorage.
 */
class StorageFactoryTest
{
    /**
     * Since 512 * 31 is a multiple of 256, the byte at i + 512 is one more than the byte at i. A
     * block read from the wrong place, within 256 blocks of the right one, therefore fails the
     * comparison.
     */
    private static byte[] data(int size, int seed)
    {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte)(i * 31 + seed + (i >> 9));
        return b;
    }

    private static void put(StorageFile storage, String name, byte[] data) throws Exception
    {
        SeekableStream s = storage.createStream(name, 18);
        s.write(data, 0, data.length);
        s.release();
    }

    private static byte[] get(StorageFile storage, String name) throws Exception
    {
        SeekableStream s = storage.openStream(name, 16);
        byte[] b = new byte[(int)s.length()];
        // If read reports -1 for the zero-length Empty stream, Math.max counts that as 0, so the
        // length check still passes.
        assertEquals(b.length, Math.max(0, s.read(b, 0, b.length)));
        s.release();
        return b;
    }

    private static int getInt(byte[] b, int at)
    {
        // Reads a little-endian 32-bit value. The top byte needs no mask, because shifting it left
        // by 24 discards its sign-extended bits.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24;
    }

    @Test
    void streamsOfEverySizeAndASubStorageRoundTrip() throws Exception
    {
        // 7.5 MB needs more than the header's 109 allocation table sectors (109 * 128 sectors).
        byte[] huge = data(7500000, 1), big = data(5000, 2), cutoff = data(4096, 3), small = data(100, 4), inner = data(700, 5);
        SeekableBuffer out = new SeekableBuffer();
        StorageFile root = StorageFactory.createStorage(out, 18);
        // At 512 bytes a sector, 109 * 128 sectors cover 7,143,424 bytes, which is less than the
        // 7,500,000 written here.
        put(root, "Huge", huge);
        put(root, "Big", big);
        put(root, "Cutoff", cutoff);
        put(root, "Small", small);
        put(root, "Empty", new byte[0]);
        StorageFile sub = root.createStorage("Sub", 18);
        put(sub, "Inner", inner);
        sub.release();
        root.release();

        byte[] file = out.toByteArray();
        assertEquals(0xE011CFD0, getInt(file, 0));
        assertTrue(getInt(file, 44) > 109);             // allocation table sectors
        assertTrue(getInt(file, 72) > 0);               // and the DIFAT sectors that list the rest
        assertTrue(getInt(file, 64) > 0);               // the small streams' mini table

        StorageFile back = StorageFactory.openStorage(new SeekableBuffer(file), 16);
        // Huge, Big, Cutoff, Small, Empty and the storage Sub make six names at the root.
        assertEquals(6, back.getElementNames().length);
        assertArrayEquals(huge, get(back, "Huge"));
        assertArrayEquals(big, get(back, "Big"));
        assertArrayEquals(cutoff, get(back, "Cutoff"));
        // Asked for as "small", the stream stored as "Small" is still found, so names are compared
        // without regard to case.
        assertArrayEquals(small, get(back, "small"));
        assertArrayEquals(new byte[0], get(back, "Empty"));
        StorageFile subBack = back.openStorage("Sub", 16);
        assertArrayEquals(new String[] { "Inner" }, subBack.getElementNames());
        assertArrayEquals(inner, get(subBack, "Inner"));
        // Sub is a storage, so opening it as a stream fails in the same way as a missing name.
        assertThrows(FileNotFoundException.class, () -> back.openStream("Sub", 16));
        assertThrows(FileNotFoundException.class, () -> back.openStorage("Missing", 16));
    }

    @Test
    void anInflatedStreamEndsWhereItsCompressedDataEnds() throws Exception
    {
        // the compressed data is followed by more bytes of the stream, as in a workbook stream
        byte[] text = "compressed records".getBytes(), packed = new byte[100];
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        int size = deflater.deflate(packed);
        SeekableBuffer out = new SeekableBuffer();
        StorageFile root = StorageFactory.createStorage(out, 18);
        // Arrays.copyOf pads the compressed bytes with eight zeros after the end of the zlib data
        // that the default Deflater wrote.
        put(root, "Workbook", java.util.Arrays.copyOf(packed, size + 8));
        root.release();
        SeekableStream s = StorageFactory.openStorage(new SeekableBuffer(out.toByteArray()), 16).openStream("Workbook", 16);
        InflaterStream in = new InflaterStream(s);
        byte[] b = new byte[100];
        // The preemptive timeout aborts the read after five seconds if the read keeps waiting on
        // the trailing bytes. It must stop at the end of the compressed data and return the 18
        // bytes of text in one call.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(text.length, in.read(b, 0, b.length)));
        assertEquals("compressed records", new String(b, 0, text.length));
        assertEquals(-1, in.read());
    }
}
