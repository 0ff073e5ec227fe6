/*
 * Line-format item owned by a ChartImpl2 whose options serve as its chart. Any change marks the
 * owner dirty.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class GroupItem extends LineFormatItem {
   private ChartImpl2 owner;

   GroupItem(ChartImpl2 owner) {
      this.owner = owner;
   }

   protected GroupItem(GroupItem src, CopyInfo info) {
      super(src, info);
   }

   public CopyableContainer sharedNewInstance(CopyInfo info) {
      return new GroupItem(this, info);
   }

   public void sharedCopy(CopySource src, CopyInfo info) {
      GroupItem source = (GroupItem)src;
      super.sharedCopy(source, info);
      // The owner reference is mapped to its copy in the destination, so the copy belongs to the
      // copied chart.
      this.owner = (ChartImpl2)CopyUtil.getDstCopy(source.owner, info);
   }

   ChartImpl getChart() {
      return this.owner.options;
   }

   void resetDefaults() {
      this.resetLine();
   }

   void onChanged() {
      this.owner.markDirty(true);
   }
}
