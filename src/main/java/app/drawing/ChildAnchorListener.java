/*
 * Listener contract with two hooks that each receive a ShapeImpl and may throw
 * EncryptionException.
 */
package app.drawing;

import app.binary.EncryptionException;

public interface ChildAnchorListener {
  void initChildAnchor(ShapeImpl shape) throws EncryptionException;

  void updateClientAnchor(ShapeImpl shape) throws EncryptionException;
}
