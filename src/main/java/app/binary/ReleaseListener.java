/*
 * Listener with a single callback, onRelease, that takes no arguments.
 */
package app.binary;

import java.util.EventListener;

public abstract interface ReleaseListener extends EventListener {
  public abstract void onRelease();
}
