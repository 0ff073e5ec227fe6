/*
 * A category axis built on Axis3. It always reports index 0 and type 0, and it takes its value
 * limits from its owner. It counts as vertical exactly when the model is not, and it keeps its
 * scale type in step with chart-type changes.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;

public class CategoryAxis2 extends Axis3 {
   CategoryAxis2(PlotGroupContainer container) {
      super(container);
   }

   protected CategoryAxis2(CategoryAxis2 source, CopyInfo copyInfo) {
      super(source, copyInfo);
   }

   public CopyableContainer sharedNewInstance(CopyInfo copyInfo) {
      return new CategoryAxis2(this, copyInfo);
   }

   public void sharedCopy(CopySource source, CopyInfo copyInfo) {
      super.sharedCopy(source, copyInfo);
   }

   public void createDefaultScale() {
      // A new CategoryAxisOptions replaces the scale only when there is none or when the current
      // one is not a category scale, so an existing category scale keeps its settings.
      if (this.m_scale == null || !this.isCategoryScale()) {
         this.m_scale = new CategoryAxisOptions(this);
      }

   }

   public boolean getDefaultScaleReverseOrder() {
      // Only a horizontal axis on a right-to-left chart defaults to reversed order.
      return !this.isVertical() && this.getChart().isRightToLeft();
   }

   public int getIndex() {
      return 0;
   }

   public short getType() {
      return 0;
   }

   public double getValueMax(boolean flag) {
      // The first argument of getAxesLimit picks the limit: false gives the maximum here and true
      // the minimum below.
      return this.owner.getAxesLimit(false, flag);
   }

   public double getValueMin(boolean flag) {
      return this.owner.getAxesLimit(true, flag);
   }

   public boolean isVertical() {
      return !this.getModel().isVertical();
   }

   public void setScaleType(short scaleType) throws LocalizedException {
      // Rejected when the chart does not use scale types or the value fails
      // CopyUtil.checkScaleType.
      if (!this.getChart().usesScaleType() || !CopyUtil.checkScaleType(scaleType)) {
         this.throwF1BadArgument();
      }

      // Setting the current value again does nothing; a real change marks the model dirty, flags
      // the data source for revalidation and invalidates the axis.
      if (this.getScaleType() != scaleType) {
         this.updateScaleType(scaleType);
         this.getModel().markDirtyFull(false);
         this.getChart().m_bDataSourceNeedsValidated = true;
         this.invalidateAxis(true);
      }
   }

   void updateTicksForType(short oldType, short newType, boolean flag) {
      super.updateTicksForType(oldType, newType, flag);
      // New types 0 to 5 reset the scale type to 0 only when the old type was 8 or 9. Types 6, 7
      // and 10 to 13 always set 0, types 8 and 9 set 1, and any other type leaves the scale type
      // unchanged.
      switch(newType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         if (oldType == 9 || oldType == 8) {
            this.updateScaleType((short)0);
         }

         return;
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
         this.updateScaleType((short)0);
         return;
      case 8:
      case 9:
         this.updateScaleType((short)1);
         return;
      default:
      }
   }
}
