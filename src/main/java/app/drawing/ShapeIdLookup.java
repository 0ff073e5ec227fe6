/*
 * Caches shapes by shape ID during file recovery, using the recoverable's recovery cookie as the
 * cache. Lookup requires that cookie to be a RunawaySpids, and otherwise throws AssertionError.
 * The first request for an ID resolves the handle and stores the result. Later requests for that
 * ID return the stored shape without resolving again, even when handleRef differs, unless the
 * stored result was null.
 */
package app.drawing;

import app.binary.FileRecoverable;

import java.util.HashMap;
import java.util.Map;

class ShapeIdLookup {
   static class RunawaySpids {
      private final Map shapesById = new HashMap();

      static boolean isEnabled(FileRecoverable recoverable) {
         return recoverable.getFileRecoveryCookie() instanceof ShapeIdLookup.RunawaySpids;
      }

      static IndexedShapeProperty lookupShape(DrawingHandleRef handleRef, int shapeId, FileRecoverable recoverable) {
         if(!(recoverable.getFileRecoveryCookie() instanceof ShapeIdLookup.RunawaySpids)) {
            throw new AssertionError();
         } else {
            ShapeIdLookup.RunawaySpids cookie = (ShapeIdLookup.RunawaySpids)recoverable.getFileRecoveryCookie();
            Integer key = new Integer(shapeId);
            IndexedShapeProperty shape = (IndexedShapeProperty)cookie.shapesById.get(key);
            if(shape == null) {
               cookie.shapesById.put(key, shape = handleRef.resolveHandle());
            }

            return shape;
         }
      }
   }
}
