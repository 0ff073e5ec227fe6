/*
 * Holds one filter criterion: a field, a set of selected items and flag bits, used to test whether
 * pivot table areas and rows match. For cache-based data sources the field is a cache item. Its
 * items are stored while reading as indexes, and finishRead turns them into the cache cell's base
 * items. resolveCell maps the stored field to the table's field before hitItems,
 * appliesToLineItems and meetsCriteria consult its area. Items live in a growable array whose used
 * length is itemCount.
 */
package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CharBuffer;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.WeightTable;

class ItemCriteria extends PivotFilter {

   private final DataItem       dataSource;

   private PivotFieldBase       pivotField;

   /**
    * When set, hitItems also marks bit 31 on the field.
    */
   private final boolean        bit31;

   /**
    * Bit mask built by setFlagBit or setFlags and passed to the field's setHit.
    */
   private int                  flags;

   private int                  itemCount = 0;

   /**
    * Starts with capacity 2 and is doubled by growItems when full.
    */
   private PivotItem2[]       items = new PivotItem2[2];

   private transient int        fieldIndex;

   /**
    * Read-time item indexes. They start null and are consumed only by finishRead for cache-based
    * sources.
    */
   private transient int        itemIndexCount = 0;

   private transient int[]      itemIndexes = null;

   ItemCriteria(DataItem dataItem, PivotFieldBase pivotField, boolean bit31) {
      dataSource = dataItem;
      this.pivotField = pivotField;
      this.bit31 = bit31;
   }

   /**
    * The new instance is bound to the destination copies of the data item and field. copy() then
    * fills in flags, the count and the items.
    */
   public CopyableContainer newInstance(CopyInfo ai) {
      DataItem dstCopy = (DataItem)dataSource.getDstCopy(ai);
      PivotFieldBase fieldCopy = (PivotFieldBase)pivotField.getDstCopy(ai);
      return new ItemCriteria(dstCopy, fieldCopy, bit31);
   }

   public void copy(CopySource source, CopyInfo ai) {
      ItemCriteria other = (ItemCriteria)source;
      flags = other.flags;
      super.copy(source, ai);
      itemCount = other.itemCount;
      items = new PivotItem2[other.items.length];
      CopyUtil.shallowCopy(other.items, items, ai);
   }

   /**
    * A null field is never unused. Otherwise the criterion is unused when the field is deleted or,
    * for non-cache sources, when the field has no area.
    */
   boolean isUnused() {
      return pivotField != null &&
             (pivotField.isDeleted() || (!dataSource.isCacheBased() && ((PivotField)pivotField).getArea() == null));
   }

   boolean hitItems(PivotTable2 pivotTable) {
      PivotField field = resolveCell(pivotTable);
      PivotViewBase area = field != null ? field.getArea() : null;
      if (area != null) {
         // Types 1 and 2 mark the field and every selected item as hit, or refresh the values when
         // there are no items. Type 3 hits only the field's selected item, and returns false when
         // that item is not among this criterion's items. Any other type, or no area, gives false.
         switch (area.getAreaType()) {
         case 1:
         case 2:
            field.setHit(flags);
            if (bit31) {
               field.setHit((short)31);
            }
            if (getItemCount() > 0) {
               field.clearState();
               int i = getItemCount();
               while (i-- > 0) {
                  getItem(i).setHit();
               }
            }
            else {
               field.refreshValues();
            }
            return true;
         case 3:
            field.setHit(flags);
            if (bit31) {
               field.setHit((short)31);
            }
            if (getItemCount() > 0) {
               field.clearState();
               PivotFieldItem selectedItem = ((PivotFieldImpl)field).getSelectedItem();
               for (int i = 0; i < getItemCount(); i++) {
                  if (selectedItem == getItem(i)) {
                     selectedItem.setHit();
                     return true;
                  }
               }
               break;
            }
            else {
               field.refreshValues();
            }
            return true;
         }
      }
      return false;
   }

   boolean appliesToLineItems(PivotTable2 pivotTable, int rowIndex, int colIndex) {
      PivotItem2 item;
      int itemIndex;

      PivotField field = resolveCell(pivotTable);
      if (field != null) {
         PivotViewBase area = field.getArea();
         if (area != null) {
            item = null;
            switch (area.getAreaType()) {
            case 1:
               // A line index of -1 means no specific row or column, and it counts as a match.
               if (rowIndex == -1) {
                  return true;
               }
               item = ((PivotArea)area).getLineItem(field, rowIndex);
               break;
            case 2:
               if (colIndex == -1) {
                  return true;
               }
               item = ((PivotArea)area).getLineItem(field, colIndex);
               break;
            case 3:
               item = ((PivotFieldImpl)field).getSelectedItem();
               break;
            default:
               return false;
            }
            for (itemIndex = 0; itemIndex < getItemCount(); itemIndex++) {
               // Cache-based sources compare the line item's source reference with each item.
               // Others compare the items directly by identity.
               if (dataSource.isCacheBased()) {
                  if (item instanceof PivotFieldItem &&
                      ((PivotFieldItem)item).getSourceRef() == getItem(itemIndex)) {
                     return true;
                  }
               }
               else if (item == getItem(itemIndex)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Setting bit 3 to true ORs in 8, and setting it to false clears only that bit.
    */
   protected void setFlagBit(short bit, boolean value) {
      if (value) {
         flags |= 1<<bit;
      }
      else {
         flags &= ~(1<<bit);
      }
   }

   protected void setFlags(int flags) {
      this.flags = flags;
   }

   protected void setFieldIndex(int fieldIndex) {
      this.fieldIndex = fieldIndex;
   }

   protected int getFlags() {
      return flags;
   }

   PivotField resolveCell(PivotTable2 pivotTable) {
      // For cache-based sources the stored field is a cache item and is mapped to the table's
      // field. Otherwise it is already the field.
      if (dataSource.isCacheBased()) {
         return pivotTable.fieldForItem((PivotItem)pivotField);
      }
      return (PivotField)pivotField;
   }

   protected boolean isBit31() {
      return bit31;
   }

   public void preallocateItems(int count) {
      // Grows to exactly itemCount+count, keeping the used entries. It never shrinks.
      if (items == null || itemCount + count > items.length) {
         PivotItem2[] newItems = new PivotItem2[itemCount + count];
         if (items != null) {
            System.arraycopy(items, 0, newItems, 0, itemCount);
         }
         items = newItems;
      }
   }

   public void preallocateItemIndexes(int count) {
      if (itemIndexes == null || itemIndexCount + count > itemIndexes.length) {
         int[] newIndexes = new int[itemIndexCount + count];
         if (itemIndexes != null) {
            System.arraycopy(itemIndexes, 0, newIndexes, 0, itemIndexCount);
         }
         itemIndexes = newIndexes;
      }
   }

   public PivotItem2 getItem(int index) {
      return items[index];
   }

   public int getItemCount() {
      return itemCount;
   }

   /**
    * An index at or past itemCount raises the count by one, however far past it is. With count 2
    * and capacity 2, setItem(2) makes the count 3 and doubles the capacity to 4.
    */
   public void setItem(int index, PivotItem2 item) {
      if (index >= itemCount && ++itemCount > items.length) {
         growItems();
      }
      items[index] = item;
   }

   public void setItemIndex(int index, int value) {
      // itemIndexes starts null, so preallocateItemIndexes must run before the first call.
      if (index >= itemIndexCount && ++itemIndexCount > itemIndexes.length) {
         growItemIndexes();
      }
      itemIndexes[index] = value;
   }

   public void addItem(PivotItem2 item) {
      setItem(itemCount, item);
   }

   public void addItemIndex(int index) {
      setItemIndex(itemIndexCount, index);
   }

   public void removeItem(int index) {
      // Later items shift left by one, and the freed last slot is nulled.
      System.arraycopy(items, index+1, items, index, itemCount-index-1);
      items[--itemCount] = null;
   }

   protected void growItems() {
      PivotItem2[] newItems = new PivotItem2[items.length*2];
      System.arraycopy(items, 0, newItems, 0, items.length);
      items = newItems;
   }

   protected void growItemIndexes() {
      int[] newIndexes = new int[itemIndexes.length*2];
      System.arraycopy(itemIndexes, 0, newIndexes, 0, itemIndexes.length);
      itemIndexes = newIndexes;
   }

   PivotFieldBase getAbstractField() {
      return pivotField;
   }

   protected boolean isNumeric() {
      return true;
   }

   boolean matches(PivotFilter filter) {
      boolean matched = false;
      if (filter instanceof ItemCriteria) {
         ItemCriteria other = (ItemCriteria)filter;
         // Matches when field, bit31, flags and count are equal and every item here is found in
         // the other by identity, in any order. With duplicates, [a,a] matches [a,b], since only
         // this side's items are looked up.
         if (pivotField == other.pivotField &&
             bit31 == other.bit31 &&
             flags == other.flags &&
             itemCount == other.itemCount) {
            int i;
            for (i = 0; i < itemCount; i++) {
               int j;
               for (j = 0; j < itemCount; j++) {
                  if (items[i] == other.items[j]) {
                     break;
                  }
               }
               if (j == itemCount) {
                  break;
               }
            }
            if (i == itemCount) {
               matched = true;
            }
         }
      }
      return matched;
   }

   boolean anyMatch(PivotFieldBase field, PivotItem2 item) {
      if (pivotField == field) {
         for (int i = 0; i < itemCount; i++) {
            if (this.items[i] == item) {
               return true;
            }
         }
      }
      return false;
   }

   void setItemsUsed() {
      for (int i = 0; i < itemCount; i++) {
         this.items[i].setUsedIndexFlag();
      }
   }

   /**
    * Joins item names with spaces. A name is quoted when the weight table says it needs quotes or
    * its first character is not a letter. When another field of the table also has an item of that
    * name, the field name is prefixed and the item is bracketed, as in Region[East].
    */
   CharBuffer getName(PivotTable2 pivotTable) {
      CharBuffer buffer = new CharBuffer();
      WeightTable weightTable = pivotTable.group().getWeightTable();
      PivotFieldBase pivotField = this.pivotField;
      if (dataSource.isCacheBased()) {
         pivotField = pivotTable.getField(((PivotItem)pivotField).getLegacyNewIndex());
      }
      for (int i = 0; i < this.itemCount; i++) {
         if (i > 0) {
            buffer.append(' ');
         }
         PivotItem2 item = this.items[i];
         if (dataSource.isCacheBased()) {
            item = ((PivotFieldImpl)pivotField).getItem(((PivotItem2)item).getLegacyNewIndex());
         }
         CharBuffer name = ((PivotItem2)item).getName();
         boolean quoted = false;
         char firstChar = name.charAt(0);
         short weight = weightTable.getParseWeight(firstChar);
         if (weightTable.needsQuotes(name) || !weightTable.isLetter(weight)) {
            quoted = true;
         }
         boolean sheetQualified = false;
         for (int sheetIndex = 0; sheetIndex < pivotTable.getFieldCount(); sheetIndex++) {
            PivotFieldImpl sheet = pivotTable.getField(sheetIndex);
            if (sheet != pivotField && sheet.indexOfName(name) != -1) {
               sheetQualified = true;
               break;
            }
         }
         if (sheetQualified) {
            CharBuffer addedName = pivotField.getName();
            boolean addedQuoted = false;
            firstChar = addedName.charAt(0);
            weight = weightTable.getParseWeight(firstChar);
            if (weightTable.needsQuotes(addedName) || !weightTable.isLetter(weight)) {
               addedQuoted = true;
            }
            if (addedQuoted) {
               buffer.append('\'');
            }
            buffer.concat3dPart(weightTable, addedName, addedQuoted);
            if (addedQuoted) {
               buffer.append('\'');
            }
            buffer.append('[');
         }
         if (quoted) {
            buffer.append('\'');
         }
         buffer.concat3dPart(weightTable, name, quoted);
         if (quoted) {
            buffer.append('\'');
         }
         if (sheetQualified) {
            buffer.append(']');
         }
      }
      return buffer;
   }

   /**
    * Returns true when no field resolves. Otherwise the outcome depends on whether the field sits
    * in this area, another PivotArea, a page area, or some other area (which gives false).
    */
   boolean meetsCriteria(PivotArea area, FormulaCell.Record record, int maxIndex) {
      PivotFieldItem fieldItem;

      PivotField field = resolveCell(area.getContext());
      if (field != null) {
         PivotViewBase fieldArea = field.getArea();
         if (fieldArea != area) {
            if (fieldArea instanceof PivotArea) {
               // In another PivotArea, one visible, non-detail item with a source reference is
               // enough.
               for (int itemIndex = 0; itemIndex < getItemCount(); itemIndex++) {
                  fieldItem = ((PivotFieldImpl)field).getItem(getItem(itemIndex).getLegacyNewIndex());
                  if (!fieldItem.isHiddenFlag() && !fieldItem.isDetailFlag() && fieldItem.getSourceRef() != null) {
                     return true;
                  }
               }
            }
            else if (fieldArea instanceof PageAreaLayout) {
               PivotFieldItem selectedItem = ((PivotFieldImpl)field).getSelectedItem();
               for (int itemIndex = 0; itemIndex < getItemCount(); itemIndex++) {
                  PivotFieldItem otherItem = ((PivotFieldImpl)field).getItem(getItem(itemIndex).getLegacyNewIndex());
                  // In a page area with no selection, any item that is not hidden matches, or any
                  // item at all when the table includes hidden items. With a selection, the
                  // selected item must be one of these items.
                  if ((selectedItem == null && (!otherItem.isHiddenFlag() || area.getContext().includesHiddenItems())) || (selectedItem != null && selectedItem == otherItem)) {
                     return true;
                  }
               }
            }
         }
         else {
            // In this same area, a field positioned past maxIndex is not yet constrained and
            // matches. Otherwise the record's item at that position must have one of these items
            // as its source reference.
            int itemIndex = area.indexOfField(field);
            if (itemIndex <= maxIndex) {
               PivotItem2 item = record.getItem(itemIndex);
               if (item instanceof PivotFieldItem) {
                  for (int i = 0; i < getItemCount(); i++) {
                     if (((PivotFieldItem)item).getSourceRef() == getItem(i)) {
                        return true;
                     }
                  }
               }
               return false;
            }
            return true;
         }
         return false;
      }
      return true;
   }

   void finishRead() {
      // Only cache-based sources are resolved. The field becomes the cache cell at fieldIndex, and
      // each stored index is replaced by that cell's base item.
      if (dataSource.isCacheBased()) {
         PivotItem pivotItem = ((DataCache)dataSource.getFieldContainer()).getCell(fieldIndex);
         pivotField = pivotItem;
         if (itemIndexCount > 0) {
            preallocateItems(itemIndexCount);
            for (int i = 0; i < itemIndexCount; i++) {
               addItem(pivotItem.getBaseItemAt(itemIndexes[i]));
            }
         }
      }
   }
}
