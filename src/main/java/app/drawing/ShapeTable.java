/*
 * Creates indexed shape properties in a fixed block of 1024 slots and sends overflow to the next
 * table supplied by its DrawingGroup. count is one past the highest slot used. allocate appends at
 * count, while getOrCreate fills any index and raises count to cover it, leaving skipped slots
 * null. For copies, the copy constructor preallocates the destination entries before sharedCopy
 * copies the entries and count.
 */
package app.drawing;

import app.binary.CopyUtil;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FileRecoverable;
import app.binary.SharedCopyable;

class ShapeTable extends SharedCopyable {
   private final int shapeIdBase;
   private final IndexedShapeProperty[] shapes = new IndexedShapeProperty[1024];
   private int count = 0;
   private final DrawingGroup preallocator;
   private final DrawingHandleRef sharedCopy;

   protected CopyableContainer sharedNewInstance(CopyInfo info) {
      return new ShapeTable(this, info);
   }

   protected void sharedCopy(CopySource source, CopyInfo info) {
      ShapeTable other = (ShapeTable)source;
      CopyUtil.copy(other.shapes, this.shapes, info);
      this.count = other.count;
      super.sharedCopy(source, info);
   }

   protected ShapeTable(ShapeTable other, CopyInfo info) {
      super(other, info);
      this.shapeIdBase = other.shapeIdBase;
      ShapeUtils.preallocateForCopy(other.shapes, this.shapes, info);
      this.preallocator = (DrawingGroup)other.preallocator.getDstCopy(info);
      this.sharedCopy = (DrawingHandleRef)CopyUtil.getDstCopy(other.sharedCopy, info);
   }

   ShapeTable(DrawingGroup preallocator, int shapeIdBase, DrawingHandleRef sharedCopy) {
      this.preallocator = preallocator;
      this.shapeIdBase = shapeIdBase;
      this.sharedCopy = sharedCopy;
   }

   /**
    * Example: at count 5, slot 5 is filled and count becomes 6; at count 1024 the call moves to
    * the next table.
    */
   IndexedShapeProperty allocate() {
      // A full table hands allocation on to the next table of the group.
      if(this.count > 1023) {
         return this.preallocator.getNextTable(this).allocate();
      } else {
         IndexedShapeProperty shape;
         this.shapes[this.count] = shape = new IndexedShapeProperty(this.count, this);
         ++this.count;
         return shape;
      }
   }

   /**
    * index must lie in 0..1023, or the array access throws. An existing entry is reused as it is.
    */
   IndexedShapeProperty getOrCreate(int index, FileRecoverable recoverable) {
      IndexedShapeProperty shape = this.shapes[index];
      if(shape == null) {
         this.shapes[index] = shape = new IndexedShapeProperty(index, this);
      }

      if(index >= this.count) {
         this.count = index + 1;
      }

      return shape;
   }

   int getShapeIdBase() {
      return this.shapeIdBase;
   }

   DrawingHandleRef getSharedCopy() {
      return this.sharedCopy;
   }

   DrawingGroup getPreallocator() {
      return this.preallocator;
   }

   int getCount() {
      return this.count;
   }

   /**
    * Sets count directly, without creating or clearing any entries.
    */
   void setCount(int count, FileRecoverable recoverable) {
      this.count = count;
   }
}
