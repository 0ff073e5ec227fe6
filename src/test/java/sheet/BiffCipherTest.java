/*
 * Rebuilds the RC4 encryption of a written .xls workbook stream by hand and checks the model's
 * output against it. The test writes a 300-row workbook with the password "open" and pulls the
 * Workbook stream out of the compound file. It then derives the base key from the password and the
 * FILEPASS salt and confirms the stored verifier. Last, it walks every record, decrypting only
 * bodies that are not left plain, and looks for the cell text. The helpers md5, rc4, blockKey,
 * word and range hold no state and serve only this walk.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import compound.StorageFactory;
import resource.SeekableBuffer;
import resource.SeekableStream;

/**
 * The RC4 encryption of a written .xls file, checked against the published algorithm: MD5 key
 * derivation from the password and salt, a new RC4 key every 1024 bytes of the stream, record
 * headers, BOF, FILEPASS and INTERFACEHDR left plain, and a sheet's stream position too.
 */
class BiffCipherTest
{
    private static byte[] md5(byte[]... parts) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts)
            md.update(p);
        return md.digest();
    }

    /**
     * Standard RC4: the key schedule permutes s using the key bytes cyclically, then the output
     * loop yields length key-stream bytes. Decrypting is an XOR of data with these bytes.
     */
    private static byte[] rc4(byte[] key, int length)
    {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++)
            s[i] = i;
        for (int i = 0, j = 0; i < 256; i++)
        {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[length];
        for (int k = 0, i = 0, j = 0; k < length; k++)
        {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte)s[(s[i] + s[j]) & 0xFF];
        }
        return out;
    }

    /** The key of a 1024-byte block: MD5 of the 5-byte base key and the block number. */
    private static byte[] blockKey(byte[] baseKey, int block) throws Exception
    {
        // The block number is appended as four little-endian bytes, so block 2 adds {2, 0, 0, 0}
        // after the 5-byte base key.
        return md5(baseKey, new byte[] { (byte)block, (byte)(block >> 8), (byte)(block >> 16), (byte)(block >> 24) });
    }

    private static int word(byte[] b, int at)
    {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static byte[] range(byte[] b, int from, int length)
    {
        byte[] r = new byte[length];
        System.arraycopy(b, from, r, 0, length);
        return r;
    }

    @Test
    void theWorkbookStreamIsRc4EncryptedAsPublished() throws Exception
    {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        for (int r = 0; r < 300; r++)
            m.setText(0, r, 0, "row " + r);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, new SaveOptions((short)11, 0, "open", null, (short)0));
        SeekableStream in = StorageFactory.openStorage(new SeekableBuffer(out.toByteArray()), 16).openStream("Workbook", 16);
        byte[] raw = new byte[(int)in.length()];
        in.read(raw, 0, raw.length);
        assertTrue(raw.length > 3 * 1024);
        assertEquals(-1, new String(raw, "ISO-8859-1").indexOf("row 299"));

        // BOF, then FILEPASS: RC4 (1), version 1.1, salt, verifier, verifier hash.
        assertEquals(0x0809, word(raw, 0));
        // FILEPASS follows the BOF record, whose body length is read from its header. Its 54-byte
        // body is 6 bytes of type and version, then 16 of salt at at+10, a verifier at at+26 and
        // its hash at at+42. 42 + 16 = 58 = 4 + 54.
        int at = 4 + word(raw, 2);
        assertEquals(0x002F, word(raw, at));
        assertEquals(54, word(raw, at + 2));
        assertArrayEquals(new byte[] { 1, 0, 1, 0, 1, 0 }, range(raw, at + 4, 6));
        byte[] salt = range(raw, at + 10, 16);
        byte[] password = "open".getBytes("UTF-16LE");
        byte[] h0 = range(md5(password), 0, 5);
        // 336 = 16 × 21: sixteen copies of the 5-byte password hash, each followed by the 16-byte
        // salt, are hashed together to give the base key.
        byte[] buffer = new byte[336];
        for (int i = 0; i < 16; i++)
        {
            System.arraycopy(h0, 0, buffer, i * 21, 5);
            System.arraycopy(salt, 0, buffer, i * 21 + 5, 16);
        }
        byte[] baseKey = range(md5(buffer), 0, 5);
        // The verifier and its hash are decrypted with block 0's key stream, bytes 0 to 15 and 16
        // to 31. The password is right only when MD5 of the verifier equals the hash.
        byte[] ks0 = rc4(blockKey(baseKey, 0), 32);
        byte[] verifier = range(raw, at + 26, 16), verifierHash = range(raw, at + 42, 16);
        for (int i = 0; i < 16; i++)
        {
            verifier[i] ^= ks0[i];
            verifierHash[i] ^= ks0[16 + i];
        }
        assertArrayEquals(md5(verifier), verifierHash);

        // Decrypt the stream: the key stream runs over every byte, rekeyed each 1024 bytes.
        byte[] ks = new byte[raw.length];
        // The key stream is indexed by absolute stream position. A byte at position 2500 uses
        // block 2's key at offset 452, whether or not the bytes before it were encrypted.
        for (int block = 0; block * 1024 < raw.length; block++)
            System.arraycopy(rc4(blockKey(baseKey, block), 1024), 0, ks, block * 1024, Math.min(1024, raw.length - block * 1024));
        byte[] plain = raw.clone();
        int sheetPosition = -1, records = 0;
        // Record headers are read from raw because the 4-byte type and size are never encrypted,
        // so the walk can step record by record through the stream.
        for (int pos = 0; pos < raw.length; records++)
        {
            int type = word(raw, pos), size = word(raw, pos + 2);
            int from = pos + 4;
            if (type == 0x0085)
            {
                // The first four body bytes of a 0x0085 record stay plain and hold a sheet's
                // stream position, low word first. from skips them so they are not XORed.
                sheetPosition = word(raw, from) | word(raw, from + 2) << 16;
                from += 4;
            }
            // The bodies of BOF, FILEPASS and INTERFACEHDR stay plain. They still take up
            // key-stream positions, because ks is indexed by absolute position.
            if (type != 0x0809 && type != 0x002F && type != 0x00E1)
                for (int i = from; i < pos + 4 + size; i++)
                    plain[i] ^= ks[i];
            if (type == 0x00E1)
                assertEquals(1200, word(raw, from));   // the code page, plain
            pos += 4 + size;
            assertTrue(pos <= raw.length);
        }
        assertTrue(records > 10);
        // The stored sheet position must land on a BOF header. That header and its body are plain,
        // so the worksheet type is read six bytes in.
        assertEquals(0x0809, word(raw, sheetPosition));
        assertEquals(0x0010, word(plain, sheetPosition + 6));  // a worksheet's BOF
        String text = new String(plain, "ISO-8859-1");
        for (int r = 0; r < 300; r++)
            assertTrue(text.contains("row " + r), "row " + r);
        // The stream ends with the EOF record, a 4-byte header with an empty body, so its type
        // sits four bytes before the end.
        assertEquals(0x000A, word(plain, raw.length - 4));     // EOF
    }
}
