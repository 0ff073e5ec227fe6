/*
 * Shape anchor that can be copied as a container and grown by union with another anchor.
 */
package app.drawing;

import app.binary.CopyableContainer;

public interface ClientAnchor
  extends CopyableContainer, ShapeKind
{
  public abstract void union(ClientAnchor clientanchor);
}
