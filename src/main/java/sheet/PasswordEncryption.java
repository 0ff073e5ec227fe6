/*
 * Static helpers that turn a password of up to 15 bytes into 16-bit values and a 16-byte stream,
 * using fixed tables, bit rotation and XOR. encryptPassword folds each byte into a running value.
 * getKey mixes bytes with a table of bit masks, taken from the last byte back. getKeyStream pads
 * the password to 16 bytes and scrambles it with a 16-bit key. The class holds no state besides
 * the tables.
 */
package sheet;

import app.binary.ChartData;

public class PasswordEncryption extends ChartData {
    private static short[] initialKeys;
    private static byte[] padding;
    private static int[] keyMasks;

    static {
        short[] sArr = new short[15];
        sArr[0] = -7696;
        sArr[1] = 7439;
        sArr[2] = -13156;
        sArr[3] = -31552;
        sArr[4] = 4364;
        sArr[5] = 3600;
        sArr[6] = -3634;
        sArr[7] = 12606;
        sArr[8] = 6258;
        sArr[9] = -7879;
        sArr[10] = -11249;
        sArr[11] = -31495;
        sArr[12] = 10252;
        sArr[13] = -22166;
        sArr[14] = 20163;
        initialKeys = sArr;
        byte[] bArr = new byte[15];
        bArr[0] = -69;
        bArr[1] = -1;
        bArr[2] = -1;
        bArr[3] = -70;
        bArr[4] = -1;
        bArr[5] = -1;
        bArr[6] = -71;
        bArr[7] = Byte.MIN_VALUE;
        bArr[9] = -66;
        bArr[10] = 15;
        bArr[12] = -65;
        bArr[13] = 15;
        padding = bArr;
        int[] iArr = new int[15];
        iArr[0] = 18352264;
        iArr[1] = 431524224;
        iArr[2] = 968130978;
        iArr[3] = 902865804;
        iArr[4] = 1378651394;
        iArr[5] = 759169548;
        iArr[6] = 1136397722;
        iArr[7] = 1054382622;
        iArr[8] = 1509433130;
        iArr[9] = 2051025742;
        iArr[10] = 1117277864;
        iArr[11] = 464037914;
        iArr[12] = 727194122;
        iArr[13] = 1534331876;
        iArr[14] = 2000741668;
        keyMasks = iArr;
    }

    /**
     * The 15-byte cap applies only when isUnicode is set; a null array or a length of 0 or less
     * returns 0. The two complements cancel, so each step XORs in the byte rotated within 15 bits
     * by i+1, then i+1 and i.
     */
    public static short encryptPassword(byte[] passBytes, int length, boolean isUnicode) {
        if (isUnicode && length > 15) {
            length = 15;
        }
        if (passBytes == null || length <= 0) {
            return 0;
        }
        short encryptionKey = -12725;
        for (int i = 0; i < length; i++) {
            int x = passBytes[i] & 255;
            int x2 = i + 1;
            encryptionKey = (short) (encryptionKey ^ (((rotate(x, x2, 15) ^ x2) ^ (i ^ -1)) ^ -1));
        }
        return encryptionKey;
    }

    /**
     * passwordLength must be at least 1, since the starting value is read at passwordLength-1;
     * only the low seven bits of each byte are used.
     */
    public static short getKey(byte[] password, int passwordLength) {
        if (passwordLength > 15) {
            passwordLength = 15;
        }
        short returnKey = initialKeys[passwordLength - 1];
        for (int i = 0; i < passwordLength; i++) {
            int encryptionKey = keyMasks[i];
            int tmpKey = 0;
            for (int j = 0; j < 31; j++) {
                // Each set bit j of the mask adds the byte shifted left by j into tmpKey.
                if ((1 << j & encryptionKey) != 0) {
                    tmpKey ^= (password[(passwordLength - i) - 1] & 127) << j;
                }
            }
            returnKey = (short) (((((tmpKey & 0x7f000000) >>> 19) | ((tmpKey & 0xf800) >>> 11)) | ((tmpKey & 1920) << 5)) ^ returnKey);
        }
        return returnKey;
    }

    public static byte[] getKeyStream(short keyStream, byte[] password, int length) {
        if (length > 15) {
            length = 15;
        }
        byte[] keyBytes = {(byte) (keyStream & 255), (byte) (keyStream >>> 8)};
        byte[] tmpEncStream = new byte[16];
        for (int i = 0; i < length; i++) {
            tmpEncStream[i] = password[i];
        }
        // For lengths 1 to 15 the pad indices stay within the 15-entry table.
        for (int i2 = length; i2 < 16; i2++) {
            tmpEncStream[i2] = padding[i2 - length];
        }
        for (int i3 = 0; i3 < 16; i3++) {
            // Even positions use the low key byte and odd positions the high one; a rotation by 7
            // within 8 bits equals a rotation right by 1.
            tmpEncStream[i3] = (byte) rotate((tmpEncStream[i3] ^ keyBytes[i3 & 1]) & 255, 7, 8);
        }
        return tmpEncStream;
    }

    // Rotates the low valSize bits of 'bits' left by numRot.
    private static int rotate(int bits, int numRot, int valSize) {
        int t = (-1 >>> (32 - valSize)) & (bits << numRot);
        return (bits >>> (valSize - numRot)) | t;
    }
}
