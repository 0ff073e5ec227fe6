/*
 * Exposes the items of one shared PivotItem as a pivot field item list, with base and derived
 * lookups both reading that same shared item. Around a re-read, resetEntries2 saves each item's
 * legacy new index and resets the item's index to identity, and beforeRead writes the saved
 * indexes back. finishRead links this list to a derived item when one is set.
 */
package pivot;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.LockGroup;
import app.binary.CopyableContainer;

public class PivotItemList extends PivotField5 {
   /**
    * Filled by resetEntries2 and read by beforeRead; it is transient, so it is not serialized and
    * beforeRead needs a prior resetEntries2 in the same run.
    */
   transient int[] legacyIndexes;

   PivotItemList(PivotItem item) {
      super(item, null);
   }

   public CopyableContainer sharedNewInstance(CopyInfo info) {
      PivotItem item = this.getSharedCopy();
      return new PivotItemList((PivotItem)item.getDstCopy(info));
   }

   public void sharedCopy(CopySource source, CopyInfo info) {
      super.sharedCopy(source, info);
   }

   protected PivotItem3 getBaseItem(int index) {
      return this.getSharedCopy().getItem(index);
   }

   protected PivotItem3 getBaseRecord(int index) {
      return this.getSharedCopy().getRecordItem(index);
   }

   protected int getNumBaseItems() {
      return this.getSharedCopy().getItemCount();
   }

   protected PivotItem3 getDerivedItem(int index) {
      return this.getSharedCopy().getItem(index);
   }

   protected PivotItem3 getDerivedRecord(int index) {
      return this.getSharedCopy().getRecordItem(index);
   }

   protected int getNumDerivedItems() {
      return this.getSharedCopy().getItemCount();
   }

   protected PivotItem3 findDerivedItem(CellValue value, LockGroup group) {
      return null;
   }

   protected void ungroup() {
   }

   protected void finishRead() {
      // The value format doubles as the derived item's cell index in group 3; zero or below means
      // no derived item, so only the identity reset runs.
      int derivedIndex = this.getValueFormat();
      if(derivedIndex > 0) {
         PivotItem derived = this.getSharedCopy().getGroup3().getCell(derivedIndex);
         this.setTotalRange(derived);
         this.setRightRange(derived);
         derived.getDstCopy2().setLeftRange(this.getSharedCopy());
      }

      this.getSharedCopy().resetIndexToIdentity();
   }

   protected void resetEntries(boolean reset) {
   }

   protected void resetEntries2(boolean reset) {
      PivotItem item = this.getSharedCopy();
      int count = this.getNumBaseItems();
      this.legacyIndexes = new int[count];

      for(int i = 0; i < count; ++i) {
         this.legacyIndexes[i] = item.getItem(i).getLegacyNewIndex();
      }

      item.resetIndexToIdentity();
   }

   protected void beforeRead() {
      PivotItem item = this.getSharedCopy();
      int count = this.getNumBaseItems();

      for(int i = 0; i < count; ++i) {
         item.getItem(i).setLegacyNewIndex(this.legacyIndexes[i]);
      }

   }
}
