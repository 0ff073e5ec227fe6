/*
 * A Bounds rectangle tied to a Chart that starts at 4000 by 4000. Copying it through the
 * CopyableContainer methods is unsupported and throws UnsupportedOperationException.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.Bounds;

public class MaxSizeRect extends Bounds {
   private Chart owner;
   private AutoBounds autoBounds = new AutoBounds();

   public void setSize(int width, int height) {
      super.setSize(width, height);
   }

   /**
    * Package-private, so only code in the chart package creates one.
    */
   MaxSizeRect(Chart owner) {
      super();
      this.owner = owner;
      this.setSize(4000, 4000);
   }

   public final CopyableContainer newInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   public final void copy(CopySource source, CopyInfo info) {
      throw new UnsupportedOperationException();
   }
}
