/*
 * Lets callers register listeners for pivot errors, decisions and changes.
 */
package pivot;

import app.binary.ChangeListener;

public interface PivotEventSource {
   void addErrorListener(PointPainter listener);

   void addDecisionListener(PivotEventListener listener);

   void addChangeListener(ChangeListener listener);
}
