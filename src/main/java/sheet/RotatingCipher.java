/*
 * Byte-wise stream cipher. encrypt rotates each byte left by five bits and XORs it with the key
 * byte at position modulo keyLength; decrypt XORs first and then rotates left by three, which
 * reverses it. position advances by one per byte and carries over between calls, so seek, reset
 * and cycle must keep both sides in step.
 */
package sheet;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import crypto.CipherStream;

public class RotatingCipher extends ChartData implements CipherStream, Cloneable {
  private byte[] key;
  private int keyLength;
  private int position;

  private RotatingCipher() {
  }

  public RotatingCipher(byte[] keyBytes, int length) {
    init(keyBytes, length);
  }

  public void init(byte[] keyBytes, int length) {
    key = keyBytes;
    keyLength = length;
    position = 0;
  }

  public void cycle(int amount) {
    position += amount;
  }

  public void encrypt(byte[] buffer, int offset, int length) {
    for (int i = offset; i < length; i++) {
      int b = buffer[i] & 0xFF;
      b = (b << 5) | (b >>> 3);
      int k = key[(position++) % keyLength];
      buffer[i] = (byte) (b ^ k);
    }
  }

  public void decrypt(byte[] buffer, int offset, int length) {
    for (int i = offset; i < length; i++) {
      int k = key[(position++) % keyLength];
      int b = (buffer[i] ^ k) & 0xFF;
      b = (b << 3) | (b >>> 5);
      buffer[i] = (byte) b;
    }
  }

  public void seek(int offset) {
    position = offset;
  }

  public void reset() {
    seek(0);
  }

  public CopyableContainer newInstance(CopyInfo ci) {
    return new RotatingCipher();
  }

  /**
   * The copy shares the source's key array and carries on from its position.
   */
  public void copy(CopySource src, CopyInfo ci) {
    RotatingCipher that = (RotatingCipher) src;
    key = that.key;
    keyLength = that.keyLength;
    position = that.position;
  }
}
