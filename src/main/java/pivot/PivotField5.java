/*
 * Abstract base for a pivot field grouping. It holds a shared item and a data item that are fixed
 * when the object is built, plus left, right and total items that can change later, and an integer
 * value format. Subclasses supply the base and derived items and records by index and count, look
 * up a derived item by value, and implement the reset, finishRead and ungroup steps. addLabel,
 * insertItem, removeItem and the read and reset hooks do nothing here. sharedCopy replaces the
 * changeable items with their copies, while the two final items keep the values given to the
 * constructor.
 */
package pivot;

import sheet.Book;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.FormatFlag;
import app.binary.LockGroup;
import app.binary.SharedCopyable;

public abstract class PivotField5 extends SharedCopyable {

   
   private final PivotItem sharedRange;
   private final PivotItem dataRange;
   private PivotItem leftRange;
   private PivotItem rightRange;
   private PivotItem totalRange;
   private int valueFormat;

   public PivotField5(PivotItem sharedRange, PivotItem dataRange) {
      this.sharedRange = sharedRange;
      this.dataRange = dataRange;
      // The total item is not set here, so it starts as null like the left and right items.
      this.leftRange = null;
      this.rightRange = null;
   }

   public void sharedCopy(CopySource copySource, CopyInfo copyInfo) {
      PivotField5 other = (PivotField5)copySource;
      super.sharedCopy(copySource, copyInfo);
      // A null item on the source stays null; any other item is replaced by its copy for this copy
      // operation, taken from getDstCopy.
      this.leftRange = other.leftRange != null?(PivotItem)other.leftRange.getDstCopy(copyInfo):null;
      this.rightRange = other.rightRange != null?(PivotItem)other.rightRange.getDstCopy(copyInfo):null;
      this.totalRange = other.totalRange != null?(PivotItem)other.totalRange.getDstCopy(copyInfo):null;
   }

   protected abstract PivotItem3 getBaseItem(int index);

   protected abstract PivotItem3 getBaseRecord(int index);

   protected abstract int getNumBaseItems();

   protected abstract PivotItem3 getDerivedItem(int index);

   protected abstract PivotItem3 getDerivedRecord(int index);

   protected abstract int getNumDerivedItems();

   protected abstract PivotItem3 findDerivedItem(CellValue value, LockGroup group);

   protected void addLabel(PivotItem3 item) {
   }

   protected void insertItem(PivotItem3 item, int index) {
   }

   protected void removeItem(PivotItem3 item, int index) {
   }

   protected PivotItem getSharedCopy() {
      return this.sharedRange;
   }

   protected PivotItem getDataRange() {
      return this.dataRange;
   }

   protected PivotItem getTotalRange() {
      return this.totalRange;
   }

   protected void setTotalRange(PivotItem range) {
      this.totalRange = range;
      // Tells the shared item whether a total item exists: a non-null range passes true, and null
      // passes false.
      this.sharedRange.setIncrementNotPositive(range != null);
   }

    protected int getValueFormat() {
      return this.valueFormat;
   }

   protected void setValueFormat(int fmt) {
      this.valueFormat = fmt;
   }

   /**
    * A grouping of the field's own items can be rebuilt over new data; one that takes its items
    * from another field can't.
    */
   protected boolean isReusable() {
      return this.isDataRangeNull();
   }

   /**
    * Reports whether getDataRange returns null, so a subclass that overrides getDataRange changes
    * the answer here and in isReusable.
    */
   protected boolean isDataRangeNull() {
      return this.getDataRange() == null;
   }

   protected PivotItem getLeftRange() {
      return this.leftRange;
   }

   protected PivotItem getRightRange() {
      return this.rightRange;
   }

   protected void setLeftRange(PivotItem range) {
      this.leftRange = range;
   }

   protected void setRightRange(PivotItem range) {
      this.rightRange = range;
   }

   protected abstract void resetEntries(boolean keepItems) throws PivotErrors;

   protected abstract void resetEntries2(boolean keepItems) throws PivotErrors;

   protected void beforeRead() {
   }

   protected void afterRead() {
   }

   protected void onReset() {
   }

   protected abstract void finishRead();

   protected abstract void ungroup();

   protected FormatFlag getFormatFromBook(Book book) {
      // The default takes the book's default value format and ignores any format set on the field.
      return book.getDefaultValueFormat();
   }

}
