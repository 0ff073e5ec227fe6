/*
 * Keeps a pivot cache: one item per source column, plus calculated-field items, filled from an
 * owner that is either a shared formula range or an ExternalDataSource. refreshFromOwner asks the
 * owner to refresh into this cache. The load then runs through start, startRow, the put methods
 * and done. start matches the source column names to existing items and fills appended, which the
 * put methods index by column, so start must come before any put call of a load. done rebuilds
 * indexes, lets listeners flag the fields they use and announces the change. Calculated fields
 * live in formulaFields, each linked both ways to a CellContainer item, and every change is
 * broadcast to listeners through reusable Event objects.
 */
package pivot;

import sheet.BaseResource;
import sheet.Book;
import sheet.CopyOptions;
import sheet.Formula;
import sheet.FormulaEngine;
import sheet.ReferenceErrorTypes;
import sheet.Refreshable;
import sheet.SharedFormula;

import app.binary.CalcContext;
import app.binary.Calculator;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyStrategy;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopyableObject;
import app.binary.ExcelDateTime;
import app.binary.FormatFlag;
import app.binary.ListenerSource;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.LockGroup;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

public class DataCache extends CopyableObject implements FieldIndexLookup, BaseResource, ListenerSource {
   /**
    * Dispatches each event by casting it to DataCache.Event and letting that event call the
    * matching Listener method.
    */
   public static class ListenerList extends app.binary.ListenerList {
      protected void notifyListener(EventListener listener, EventObject event) {
         ((DataCache.Event)event).notify((DataCache.Listener)listener);
      }

      public ListenerList() {
         // The listener class is looked up once and cached in the static field; if the lookup
         // fails, null is passed to the superclass.
         super(DataCache.listenerClass != null?DataCache.listenerClass:(DataCache.listenerClass = classForName("pivot.DataCache$Listener")));
      }
   }

   /**
    * Created on the first putDateTime(int, double) call and reused for later conversions.
    */
   private ExcelDateTime dateConverter;
   /**
    * Created on first use by getStringComparator from the calc group's locale.
    */
   private Calculator stringComparator;
   /**
    * Items of the current load in source-column order; the put methods address columns through it,
    * start fills it and done clears it only when it succeeds.
    */
   private final PivotItem.Array appended = new PivotItem.Array();
   /**
    * Set by markNeedsRefresh when compaction in start changes the item count; finishFieldList
    * clears it.
    */
   private boolean needsRefresh;
   private boolean borrowable;
   private boolean borrowableFinal;
   private boolean charAtSupported;
   private boolean clearOnRow;
   private boolean cloneable;
   private boolean compacted;
   private final DataCache.ListenerList listeners = new DataCache.ListenerList();
   private boolean copyEnabled;
   /**
    * All cache items; after start, the first findCount entries are the source columns in source
    * order, and calculated items are added by addCell(true).
    */
   private final PivotItem.Array items = new PivotItem.Array();
   private final PivotFieldList pivotFields = new PivotFieldList();
   /**
    * Calculated-field formulas, each linked to the CellContainer that shows it.
    */
   private final FormulaBase.Array formulaFields = new FormulaBase.Array();
   /**
    * 0 when the owner is a SharedFormula and 3 when it is an ExternalDataSource; getCellType and
    * compare switch on it.
    */
   private short dataType;
   /**
    * Counted up by startRow and reset to 0 by start, so it holds the rows of the last load.
    */
   private int rowIndex;
   private int equalsCount;
   /**
    * Number of source columns in the last start; loops that must touch only source columns stop
    * here.
    */
   private int findCount;
   private CharBuffer userName;
   /**
    * Time of the last successful refresh, stored as a spreadsheet serial time value.
    */
   private double lastUpdate;
   /**
    * Holds the owner when it is an ExternalDataSource, otherwise null.
    */
   private ExternalDataSource localeInfo;
   private final Book book;
   private Refreshable owner;
   // The error that stopped the last done, for refreshFromOwner to throw.
   private LocalizedException doneError;
   /**
    * Event objects are created once and reused; the fire methods set a cell on them before
    * notifying and clear it afterwards.
    */
   private DataCache.Event cacheChangedEvent = new DataCache.Event(this) {
      protected void notify(DataCache.Listener listener) {
         listener.onCacheChanged(this.getCache());
      }
   };
   private DataCache.Event findUsedFieldsEvent = new DataCache.Event(this) {
      protected void notify(DataCache.Listener listener) {
         listener.onFindUsedFields(this.getCache());
      }
   };
   private DataCache.Event calcItemDeletedEvent = new DataCache.Event(this) {
      protected void notify(DataCache.Listener listener) {
         listener.onCalcItemDeleted();
      }
   };
   private DataCache.Event startGroupEvent = new DataCache.Event(this) {
      protected void notify(DataCache.Listener listener) {
         listener.onStartGroup(this.getCell());
      }
   };
   private DataCache.Event finishGroupEvent = new DataCache.Event(this) {
      protected void notify(DataCache.Listener listener) {
         listener.onFinishGroup(this.getCell());
      }
   };
   private DataCache.Event finishUngroupEvent = new DataCache.Event(this) {
      protected void notify(DataCache.Listener listener) {
         listener.onFinishUngroup(this.getCell());
      }
   };
   // Lazily resolved listener class passed to the listener list.
   static Class listenerClass;

   /**
    * Only the book is mapped to its destination copy here; every other field is filled by
    * copyWithStrategy.
    */
   protected DataCache(DataCache source, CopyInfo copyInfo) {
      super(source, copyInfo);
      this.book = (Book)CopyUtil.getDstCopy(source.book, copyInfo);
   }

   /**
    * Starts with borrowable and compacted true and the other flags false; the owner stays null
    * until setOwner is called.
    */
   public DataCache(Book calcEngine) {
      this.book = calcEngine;
      this.borrowable = true;
      this.borrowableFinal = false;
      this.charAtSupported = false;
      this.clearOnRow = false;
      this.cloneable = false;
      this.compacted = true;
   }

   /**
    * Sets the owner directly without setOwner, so localeInfo stays null; dataType 0 matches a
    * SharedFormula owner.
    */
   public DataCache(Book calcEngine, SharedFormula owner) {
      this(calcEngine);
      this.dataType = 0;
      this.owner = owner;
   }

   public CopyableContainer newInstanceEx(CopyInfo copyInfo) {
      return new DataCache(this, copyInfo);
   }

   /**
    * Copies the book with the borrowed-final strategy, the flags, counters and lists with the full
    * strategy, and the owner with the borrowed strategy after the superclass copy; userName gets a
    * new buffer instead of going through the strategy.
    */
   protected void copyWithStrategy(CopySource source, CopyInfo file, CopyStrategy strategy) {
      DataCache src = (DataCache)source;
      strategy.borrowedFinal().copy(src.book, this.book, file);
      CopyStrategy.CopyMethod handler = strategy.full();
      handler.copy(src.listeners, this.listeners, file);
      this.borrowable = handler.assign(src.borrowable, this.borrowable, file);
      this.borrowableFinal = handler.assign(src.borrowableFinal, this.borrowableFinal, file);
      this.charAtSupported = handler.assign(src.charAtSupported, this.charAtSupported, file);
      this.clearOnRow = handler.assign(src.clearOnRow, this.clearOnRow, file);
      this.cloneable = handler.assign(src.cloneable, this.cloneable, file);
      this.compacted = handler.assign(src.compacted, this.compacted, file);
      this.copyEnabled = handler.assign(src.copyEnabled, this.copyEnabled, file);
      this.dataType = handler.assign(src.dataType, this.dataType, file);
      this.rowIndex = handler.assign(src.rowIndex, this.rowIndex, file);
      this.equalsCount = handler.assign(src.equalsCount, this.equalsCount, file);
      this.findCount = handler.assign(src.findCount, this.findCount, file);
      this.userName = src.userName != null?new CharBuffer(src.userName):null;
      this.lastUpdate = handler.assign(src.lastUpdate, this.lastUpdate, file);
      handler.copy(src.formulaFields, this.formulaFields, file);
      handler.copy(src.items, this.items, file);
      handler.copy(src.pivotFields, this.pivotFields, file);
      this.localeInfo = (ExternalDataSource)handler.clone(src.localeInfo, this.localeInfo, file);
      super.copyWithStrategy(source, file, strategy);
      this.owner = (Refreshable)strategy.borrowed().clone(src.owner, this.owner, file);
      // A source range copied into another engine has a copy of its own there.
      if(strategy.isCopy() && this.owner == src.owner && this.owner instanceof SharedFormula && file instanceof CopyOptions && ((CopyOptions)file).isCopyBetweenCalcEngines())
         this.owner = (Refreshable)CopyUtil.clone(src.owner, file);
   }

   /**
    * Returns 0 only when every scalar field, the user name and the items match and the owners
    * match too: owners of type 0 by isCopyOfSame, owners of type 3 by ExternalDataSource.compare.
    * Any other dataType, or any mismatch, gives 1; formulaFields and pivotFields are not part of
    * the comparison.
    */
   public int compare(CopySource source, CopyInfo file) {
      DataCache src = (DataCache)source;
      if(this.lastUpdate == src.lastUpdate && this.rowIndex == src.rowIndex && this.copyEnabled == src.copyEnabled && this.dataType == src.dataType && this.equalsCount == src.equalsCount && this.findCount == src.findCount && (this.userName != null?this.userName.compare(this.getCalcGroup(), src.userName, true) == 0:src.userName == null) && this.borrowable == src.borrowable && this.borrowableFinal == src.borrowableFinal && this.charAtSupported == src.charAtSupported && this.clearOnRow == src.clearOnRow && this.cloneable == src.cloneable && this.compacted == src.compacted && this.items.equals(src.items)) {
         switch(this.dataType) {
         case 0:
            return ((SharedFormula)this.owner).isCopyOfSame((SharedFormula)src.owner)?0:1;
         case 3:
            return ((ExternalDataSource)this.owner).compare((ExternalDataSource)src.owner, file);
         }
      }

      return 1;
   }

   /**
    * localeInfo is cleared together with the owner because it only ever refers to the owner.
    */
   protected void clearOwner() {
      if(this.owner != null) {
         this.owner = null;
         this.localeInfo = null;
      }

   }

   protected boolean hasListeners() {
      return this.listeners.size() > 0;
   }

   /**
    * Any dataType other than 0 or 3 maps to null.
    */
   protected PivotSource.EType getCellType() {
      switch(this.dataType) {
      case 0:
         return PivotSource.EType.eList;
      case 3:
         return PivotSource.EType.eF1ExternalData;
      default:
         return null;
      }
   }

   /**
    * The inverse of copyEnabled, which start clears and updateCopyFlag sets.
    */
   protected final boolean isCopyDisabled() {
      return !this.copyEnabled;
   }

   protected final boolean isBorrowable() {
      return this.borrowable;
   }

   protected final boolean isBorrowableFinal() {
      return this.borrowableFinal;
   }

   protected final boolean isCharAtSupported() {
      return this.charAtSupported;
   }

   protected final boolean isClearOnRow() {
      return this.clearOnRow;
   }

   protected final boolean isCloneable() {
      return this.cloneable;
   }

   protected final boolean isCompacted() {
      return this.compacted;
   }

   protected final PivotFieldList getFormulaList() {
      return this.pivotFields;
   }

   protected final void setBorrowable(boolean borrowable) {
      this.borrowable = borrowable;
   }

   protected final void setBorrowableFinal(boolean borrowableFinal) {
      this.borrowableFinal = borrowableFinal;
   }

   protected final void setCharAtSupported(boolean charAtSupported) {
      this.charAtSupported = charAtSupported;
   }

   protected final void setClearOnRow(boolean clearOnRow) {
      this.clearOnRow = clearOnRow;
   }

   protected final void setCloneable(boolean cloneable) {
      this.cloneable = cloneable;
   }

   protected final void setCompacted(boolean compacted) {
      this.compacted = compacted;
   }

   protected final void markNeedsRefresh() {
      this.needsRefresh = true;
   }

   /**
    * Runs at the end of a successful done, after every item has been reindexed.
    */
   private void finishFieldList() {
      this.pivotFields.removeHidden();
      this.needsRefresh = false;
   }

   protected final void setRowIndex(int value) {
      this.rowIndex = value;
   }

   protected final void setEqualsCount(int value) {
      this.equalsCount = value;
   }

   protected final void setFindCount(int findCount) {
      this.findCount = findCount;
   }

   protected final void setUserName(CharBuffer userName) {
      this.userName = userName;
   }

   protected final void setLastUpdate(double value) {
      this.lastUpdate = value;
   }

   protected final void setDataType(short dataType) {
      this.dataType = dataType;
   }

   protected void preAllocateCells(int count) {
      this.items.preAllocate(count);
   }

   protected Refreshable getOwner() {
      return this.owner;
   }

   /**
    * dataType follows the owner type; an ExternalDataSource also gets this cache back through
    * setCache, so the two refer to each other, while any other Refreshable leaves dataType as it
    * was.
    */
   protected void setOwner(Refreshable owner) {
      this.owner = owner;
      this.localeInfo = null;
      if(owner instanceof SharedFormula) {
         this.setDataType((short)0);
      } else if(owner instanceof ExternalDataSource) {
         this.localeInfo = (ExternalDataSource)owner;
         this.setDataType((short)3);
         ((ExternalDataSource)owner).setCache(this);
      }

   }

   protected final Book getCalcEngine2() {
      return this.book;
   }

   protected final LockGroup getCalcGroup() {
      return this.getCalcEngine2().getGroup();
   }

   protected int getRowIndex() {
      return this.rowIndex;
   }

   protected int getCellCount() {
      return this.items.getSize();
   }

   protected int getFindCount() {
      return this.findCount;
   }

   protected int getFormulaCount() {
      return this.pivotFields.getFieldCount();
   }

   protected DataItem getFormulaAt(int index) {
      return this.pivotFields.getFieldAt(index);
   }

   protected void addFormula(DataItem entry) {
      this.pivotFields.addField(entry);
   }

   protected int getFieldCount() {
      return this.formulaFields.getSize();
   }

   protected FormulaBase.Field getFieldAt(int index) {
      return (FormulaBase.Field)this.formulaFields.getItem(index);
   }

   /**
    * index must be in 0..getFieldCount(). At the count the field is appended; otherwise the new
    * field takes over the item linked to the field at index and that item is relinked to it, while
    * the entry in formulaFields itself is not replaced here.
    */
   protected void putField(FormulaBase.Field field, int index) {
      if(index == this.getFieldCount()) {
         this.formulaFields.add(field);
      } else {
         PivotItem cell = ((FormulaBase.Field)this.formulaFields.getItem(index)).getLinkedItem();
         field.setLinkedItem(cell);
         ((CellContainer)cell).setField(field);
      }

   }

   protected short getDataType() {
      return this.dataType;
   }

   protected double getLastUpdate() {
      return this.lastUpdate;
   }

   /**
    * Reloads the stored userName buffer from the user.name system property on each call, so the
    * value later used by compare and copy is overwritten.
    */
   protected String getCurrentUserName() {
      if(this.userName == null) {
         this.userName = new CharBuffer();
      }

      this.userName.init(System.getProperty("user.name"));
      return this.userName.toString();
   }

   protected final Calculator getStringComparator() {
      if(this.stringComparator == null) {
         this.stringComparator = LocaleUtil.getStringComparator(this.getCalcGroup());
      }

      return this.stringComparator;
   }

   protected PivotItem getCell(int index) {
      return (PivotItem)this.items.getObject(index);
   }

   /**
    * Passing true creates a CellContainer, the kind that holds a calculated field; the new item
    * goes at the end and all item indexes are reset to their positions.
    */
   protected PivotItem addCell(boolean extended) {
      PivotItem cell = extended?new CellContainer(this):new PivotItem(this);
      this.items.add(cell);
      this.items.setNewIndexToIdentity();
      return (PivotItem)cell;
   }

   /**
    * The legacy index is set to the size before the add, which is the position the item takes; no
    * identity reset is done, and start moves the item itself.
    */
   protected PivotItem addNamedCell(CharBuffer name) {
      PivotItem cell = new PivotItem(this, name);
      cell.setLegacyNewIndex(this.items.getSize());
      this.items.add(cell);
      return cell;
   }

   protected void removeCell(PivotItem cell) {
      this.items.remove(cell);
      this.items.setNewIndexToIdentity();
   }

   public app.binary.ListenerList getListenerList() {
      return this.listeners;
   }

   protected void fireCacheChanged(DataCache.Listener files) {
      this.cacheChangedEvent.notify(files);
   }

   protected void finishAllCells() {
      for(int i = 0; i < this.items.getSize(); ++i) {
         this.items.getItem(i).completeDstCopy();
      }

   }

   /**
    * Order matters: items finish calculation first, then fields refresh their names, then
    * pivotFields are disposed, and finally each formula, from last to first, finishes reading and
    * applies its names to this cache.
    */
   protected void releaseAllCells() {
      int idx;
      for(idx = 0; idx < this.items.getSize(); ++idx) {
         this.items.getItem(idx).finishCalc();
      }

      for(idx = 0; idx < this.getFieldCount(); ++idx) {
         this.getFieldAt(idx).refreshNames();
      }

      this.pivotFields.disposeFields();
      idx = this.getFormulaCount();

      while(idx-- > 0) {
         this.pivotFields.getFieldAt(idx).finishRead();
         ((FormulaBase.Item)this.pivotFields.getFieldAt(idx).getData()).applyToNames(this);
      }

   }

   /**
    * Resets the list-level mapping first, then each item's own indexes, walking from the last item
    * to the first.
    */
   protected void resetCellIndexes() {
      this.items.setNewIndexToIdentity();
      int cellCount = this.getCellCount();

      while(--cellCount >= 0) {
         this.items.getItem(cellCount).resetIndexToIdentity();
      }

   }

   /**
    * Marks as used the owner range when the owner is a shared formula, the formula of each pivot
    * field that has one, and every calculated-field formula.
    */
   public void visitAllFormulas(boolean visitFormulaRefs, boolean includeFormulas, boolean processNames, boolean includeCells, short didRecurse) throws InterruptedException {
      if(this.owner != null && this.getDataType() == 0) {
         ((SharedFormula)this.owner).setUsed();
      }

      for(int i = 0; i < this.pivotFields.getFieldCount(); ++i) {
         DataItem field = this.pivotFields.getFieldAt(i);
         FormulaBase.Item fi = (FormulaBase.Item)field.getData();
         if(fi != null && fi.getFormula() != null) {
            fi.getFormula().setUsed();
         }
      }

      this.formulaFields.markFormulasUsed();
   }

   /**
    * doneError is cleared first so that an error from an earlier load is not rethrown; lastUpdate
    * changes only when the refresh ends without an error.
    */
   protected void refreshFromOwner() throws ReferenceErrorTypes, LocalizedException {
      this.doneError = null;
      this.owner.refresh(this);
      if(this.doneError != null) {
         throw this.doneError;
      }

      this.lastUpdate = ExcelDateTime.getCurrentExcelTime();
   }

   /**
    * Rebuilds appended so that entry col is the item for source column col, reusing an item of the
    * same name where allowed and creating one otherwise.
    */
   public void start(CharBuffer[] names, FormatFlag[] header) {
      this.copyEnabled = false;
      this.getCalcGroup();
      // Every item starts the load marked unused; matched items and derived items are flagged used
      // further down, before compaction.
      this.items.setNewIndexToUnused();
      this.appended.clear();

      for(int col = 0; col < names.length; ++col) {
         CharBuffer name = names[col];
         PivotItem item = null;
         int match = 0;

         do {
            // Retry with a numbered name until an unused one is found.
            if(match++ > 0) {
               name = new CharBuffer(names[col]);
               name.append(match);
            }

            int found = this.items.indexOfSameName(name, col - 1);
            if(found >= 0) {
               item = this.items.getItem(found);
            }

            // An existing item is reused only when it has no destination copy or that copy is
            // reusable, and it is not a derived (calculated) item; it is then moved to position
            // col.
            if(item != null && (!item.hasDstCopy2() || item.getDstCopy2().isReusable()) && !item.getDerivedItem()) {
               if(col != found) {
                  this.items.delete(found, 1);
                  this.items.insert(item, col);
               }

               item.setUsedIndexFlag();
               item.buildCacheChain();
            } else {
               int prev;
               // Looks for an earlier column of this load that already has the name.
               for(prev = 0; prev < col && name.compare(this.getCalcGroup(), this.getCell(prev).getName(), true) != 0; ++prev) {
                  ;
               }

               // The name is taken by an earlier column, so item stays null and the loop retries.
               // For a second column named "Sales", match is 2 on the retry and the name tried is
               // "Sales2".
               if(prev < col) {
                  item = null;
               } else {
                  item = this.addNamedCell(name);
                  item.setUninitializedIndexFlag();
                  // addNamedCell put the new item at the end; it is moved to col unless it already
                  // landed there.
                  if(this.items.getSize() - 1 != col) {
                     this.items.delete(this.items.getSize() - 1, 1);
                     this.items.insert(item, col);
                  }
               }
            }
         } while(item == null);

         this.appended.add(item);
         item.markUnusedIndexes();
         item.resetFinalValue();
         // header is optional; when null, items keep their current format.
         if(header != null) {
            item.setItemFromRecord(header[col]);
         }
      }

      // Derived items are not source columns but are flagged used so that they are kept alongside
      // them.
      for(int j = 0; j < this.items.getSize(); ++j) {
         PivotItem cell = this.getCell(j);
         if(cell.getDerivedItem()) {
            cell.setUsedIndexFlag();
         }
      }

      // A change in size after compaction means items were dropped, so the field list is marked
      // for refresh.
      int oldSize = this.items.getSize();
      this.items.compact(0);
      if(this.items.getSize() != oldSize) {
         this.markNeedsRefresh();
      }

      this.items.setNewIndexToIdentity();
      this.setFindCount(names.length);
      this.rowIndex = 0;
   }

   public void start(int record) {
      throw new UnsupportedOperationException();
   }

   /**
    * Row labels are ignored, consistent with wantsRowLabels returning false.
    */
   public void startRow(CharBuffer text) {
   }

   public void startRow() {
      ++this.rowIndex;
   }

   /**
    * Passing true reindexes every item. Otherwise only items that must be ungrouped are reindexed.
    * If a LocalizedException is thrown, the remaining steps are skipped, appended still holds
    * this load's columns, and refreshFromOwner throws the error.
    */
   public void done(boolean b) {
      try {
         // Captured once for the first passes; it is read again after listeners have run.
         int size = this.items.getSize();

         int index;
         for(index = 0; index < size; ++index) {
            PivotItem item = this.items.getItem(index);
            if(b || item.getMustUngroup()) {
               item.reindexItems();
            }
         }

         index = size;

         // Entries are reset from the last item to the first.
         while(index-- > 0) {
            this.items.getItem(index).resetEntries();
         }

         // Listeners run here and may change items, so the size is read again right after.
         this.notifyFindUsedFields();
         size = this.items.getSize();

         for(index = 0; index < size; ++index) {
            this.items.getItem(index).resetEntries2();
         }

         for(index = 0; index < size; ++index) {
            this.items.getItem(index).prepareDstCopy();
         }

         // Only the source columns, the first findCount items, mark their calculated items.
         for(index = 0; index < this.getFindCount(); ++index) {
            this.items.getItem(index).markCalculatedItems();
         }

         for(index = 0; index < size; ++index) {
            this.items.getItem(index).resetIndexToIdentity();
         }

         // The field list is finished before listeners hear of the change, so they see hidden
         // fields already removed.
         this.finishFieldList();
         this.listeners.notifyAll(this.cacheChangedEvent);

         // Walks from the last item to the first; used items compact their entries, and every item
         // resets its caches at the end of its step.
         for(index = size; index-- > 0; this.items.getItem(index).resetCaches()) {
            PivotItem item = this.items.getItem(index);
            if(item.isUsedIndexFlag()) {
               item.compactItems();
            }
         }

         // Reached only without an exception; after a failure appended keeps this load's columns.
         this.appended.clear();
      } catch (LocalizedException e) {
         this.doneError = e;
      }

   }

   /**
    * Clears the create-data-items rule on every item, ready for listeners to set it again.
    */
   private void clearItemFlags() {
      int cellCount = this.items.getSize();

      for(int i = 0; i < cellCount; ++i) {
         this.items.getItem(i).setCreateDataItemsRule(false);
      }

   }

   /**
    * Items whose rule no listener set during the find-used-fields notification rebuild their
    * index.
    */
   private void notifyFindUsedFields() throws LocalizedException {
      this.clearItemFlags();
      this.listeners.notifyAll(this.findUsedFieldsEvent);
      int cellCount = this.items.getSize();

      for(int i = 0; i < cellCount; ++i) {
         PivotItem cell = this.items.getItem(i);
         if(!cell.getCreateDataItemsRule()) {
            cell.rebuildIndex();
         }
      }

   }

   /**
    * index is the source column position in appended, so start must have run for this load.
    */
   public void putBoolean(int index, boolean b) {
      this.appended.getItem(index).addBooleanItem(b, true);
   }

   /**
    * Converts a serial date value with the book's locale into its parts and stores them as one
    * composite item.
    */
   public void putDateTime(int index, double value) {
      PivotItem item = this.appended.getItem(index);
      if(this.dateConverter == null) {
         this.dateConverter = new ExcelDateTime();
      }

      this.dateConverter.numberToDateTime(this.book.getGroup().getBasicLocaleInfo(), value, 3);
      item.addCompositeItem(this.dateConverter.m_nMonth, this.dateConverter.m_nDay, this.dateConverter.m_nYear, this.dateConverter.m_nHour, this.dateConverter.m_nMinute, this.dateConverter.m_nSecond, true);
   }

   public void putDateTime(int index, Date value) {
      // getMonth counts from 0 and getYear from 1900, so both are shifted; a getMonth of 0 is
      // stored as month 1.
      this.appended.getItem(index).addCompositeItem(value.getMonth() + 1, value.getDate(), value.getYear() + 1900, value.getHours(), value.getMinutes(), value.getSeconds(), true);
   }

   public void putDouble(int index, double value) {
      this.appended.getItem(index).addDoubleItem(value, true);
   }

   public void putError(int index, int errorCode) {
      this.appended.getItem(index).addIntegerItem(errorCode, false, true);
   }

   /**
    * Text longer than 255 characters is cut to its first 255 in a new buffer; a 300-character
    * value keeps characters 0 to 254, and the caller's buffer keeps its length.
    */
   public void putText(int index, CharBuffer s) {
      if(s.m_nLength > 255) {
         s = new CharBuffer(s.m_chars, 0, 255);
      }

      this.appended.getItem(index).addStringKeyedItem(s, true);
   }

   public void putEmpty(int index) {
      this.appended.getItem(index).addNullItem(true);
   }

   /**
    * The cache asks its source for column labels and value formats but not row labels, and
    * requires labels.
    */
   public boolean wantsRowLabels() {
      return false;
   }

   public boolean wantsColLabels() {
      return true;
   }

   public boolean requiresLabels() {
      return true;
   }

   public boolean wantsValueFormats() {
      return true;
   }

   protected void resetIndexes() {
      this.items.setNewIndexToIdentity();
   }

   protected void fireChanged() throws LocalizedException {
      this.listeners.notifyAll(this.cacheChangedEvent);
   }

   /**
    * Clearing the cell after notifying keeps the shared event object from holding the item between
    * calls.
    */
   protected void fireFormula(PivotItem item) throws LocalizedException {
      this.startGroupEvent.setCell(item);
      this.listeners.notifyAll(this.startGroupEvent);
      this.startGroupEvent.setCell(null);
   }

   protected void fireGroup(PivotItem item) throws LocalizedException {
      this.finishGroupEvent.setCell(item);
      this.listeners.notifyAll(this.finishGroupEvent);
      this.finishGroupEvent.setCell(null);
   }

   protected void fireUngroup(PivotItem item) throws LocalizedException {
      this.finishUngroupEvent.setCell(item);
      this.listeners.notifyAll(this.finishUngroupEvent);
      this.finishUngroupEvent.setCell(null);
   }

   /**
    * Tries initialName with 2, 3 and so on appended until no named item matches under the string
    * comparator; with "Field2" already present, "Field" yields "Field3". initialName itself is
    * never returned unsuffixed.
    */
   protected CharBuffer makeUniqueName(CharBuffer initialName) {
      int numCells = this.getCellCount();
      CharBuffer newName = new CharBuffer();

      int i = 2;
      while(true) {
         newName.init(initialName);
         newName.append(i);

         int j;
         for(j = 0; j < numCells; ++j) {
            PivotItem item = this.getCell(j);
            CharBuffer name = item.getName();
            if(name != null && this.getStringComparator().compare(newName.m_chars, newName.m_nLength, name.m_chars, name.m_nLength, true) == 0) {
               break;
            }
         }

         if(j >= numCells) {
            return newName;
         }

         ++i;
      }
   }

   protected void moveFormula(int indexFrom, int indexTo) throws LocalizedException {
      // moveField takes the target index first.
      this.pivotFields.moveField(indexTo, indexFrom);
      this.fireChanged();
   }

   /**
    * Removes the formula at formulaIndex, marks all items and the source columns unused, resets
    * the remaining formulas, lets each source column refresh its calculated items, and then resets
    * indexes and notifies listeners.
    */
   protected void updateFormula(int formulaIndex, RecordContext context) throws LocalizedException {
      DataItem field;
      field = this.pivotFields.getFieldAt(formulaIndex);
      this.pivotFields.removeField(field);
      this.items.setNewIndexToUnused();
      int cached = this.findCount;

      int index;
      for(index = 0; index < cached; ++index) {
         this.getCell(index).markUnusedIndexes();
      }

      cached = this.getFormulaCount();

      for(index = 0; index < cached; ++index) {
         this.getFormulaAt(index).reset();
      }

      for(index = 0; index < this.findCount; ++index) {
         this.getCell(index).refreshCalcItems(context);
      }

      this.resetCellIndexes();
      this.fireChanged();
   }

   /**
    * An existing field with this name must be a calculated field, else PivotResources with
    * eCalcName is thrown; its cell gets the new formula, otherwise a new calculated item is
    * created.
    */
   protected void setFormula(CharBuffer name, CharBuffer formulaString, RecordContext context, CalcContext calcContext) throws PivotErrors, PivotResources, LocalizedException {
      CellContainer cellObject = null;
      PivotTable2 fieldNames = context.getPivotTable();
      int fieldIndex = fieldNames.indexOfField(name);
      if(fieldIndex >= 0) {
         PivotFieldImpl parser = fieldNames.getField(fieldIndex);
         if(!parser.isCalcField()) {
            throw new PivotResources(PivotResources.eCalcName);
         }

         cellObject = (CellContainer)parser.getCalcCell();
      }

      // A leading equals sign is dropped before parsing.
      if(formulaString.charAt(0) == 61) {
         formulaString = formulaString.substring(1);
      }

      // The context is reset and set up so the text parses as a field formula, with cell
      // references and names not allowed.
      context.clear();
      context.setFieldFormula(true);
      context.setItemFormula(false);
      context.setAllowRefs(false);
      context.setAllowNames(false);
      FormulaEngine parser1 = this.getCalcEngine2().getCalcEngine();
      Formula formula = parser1.parse(formulaString, this.getCalcEngine2(), context, null, calcContext);
      FormulaBase.Field field = new FormulaBase.Field(null, formula, context.getNames());
      if(cellObject != null) {
         // Walk the calculated items referenced by the formula and reject circular references.
         int[] cellStack = new int[this.getFieldCount() + 1];
         int[] itemStack = new int[this.getFieldCount() + 1];
         this.formulaFields.find(cellObject.getField());
         // Depth-first walk: cellStack holds the legacy indexes of calculated items on the current
         // path, and itemStack the next name to scan in each. The new formula stands in for the
         // edited item's old one. If the new formula for C refers to D and D's formula refers to
         // C, C is found in cellStack and eCircularFields is thrown.
         int stackSize = 0;
         cellStack[stackSize] = cellObject.getLegacyNewIndex();
         itemStack[stackSize] = 0;
         FormulaBase.Field labelObject = field;
         CellContainer dataCell = cellObject;

         int oldIndex;
         int needed;
         int possibleCycle;
         do {
            if(labelObject.getNameCount() > 0) {
               for(possibleCycle = itemStack[stackSize]; possibleCycle < labelObject.getNameCount(); ++possibleCycle) {
                  PivotNameRecord dstCell = labelObject.getName(possibleCycle);
                  if(!dstCell.isNameError()) {
                     PivotItem safe = dstCell.getField();
                     if(safe.getDerivedItem()) {
                        needed = safe.getLegacyNewIndex();

                        for(oldIndex = 0; oldIndex <= stackSize; ++oldIndex) {
                           if(needed == cellStack[oldIndex]) {
                              throw new PivotErrors(PivotErrors.eCircularFields);
                           }
                        }

                        itemStack[stackSize] = possibleCycle + 1;
                        ++stackSize;
                        itemStack[stackSize] = 0;
                        cellStack[stackSize] = needed;
                        ++stackSize;
                        break;
                     }
                  }
               }
            }

            if(stackSize > 0) {
               PivotItem item = this.getCell(cellStack[stackSize - 1]);
               dataCell = (CellContainer)item;
               labelObject = stackSize == 1?field:dataCell.getField();
            }

            // A push has raised stackSize by two and this lowers it by one, a net descent; without
            // a push it is a net pop, and the walk ends once the stack is emptied.
            possibleCycle = stackSize--;
         } while(possibleCycle > 0);
      }

      // A new field appends both an item and a formula; an existing one replaces its formula at
      // the old formula's position.
      if(cellObject == null) {
         cellObject = (CellContainer)this.addCell(true);
         cellObject.setName(name);
         this.formulaFields.add(field);
      } else {
         fieldIndex = this.formulaFields.find(cellObject.getField());
         this.formulaFields.setObject(fieldIndex, field);
      }

      // The field and the item are linked both ways.
      cellObject.setField(field);
      field.setLinkedItem(cellObject);
      this.fireChanged();
   }

   /**
    * The formula is removed before its item, and indexes are reset before listeners are notified.
    */
   protected void removeCellChecked(CellContainer cell) throws LocalizedException {
      this.formulaFields.remove(cell.getField());
      this.items.remove(cell);
      this.items.setNewIndexToIdentity();
      this.fireChanged();
   }

   /**
    * copyEnabled ends true when there are no items, no source columns, or rowIndex differs from
    * the argument; with items, columns and a rowIndex of 10 equal to the argument, it ends false.
    */
   protected void updateCopyFlag(int equalsCount) {
      this.copyEnabled = false;
      if(this.getCellCount() <= 0 || this.findCount <= 0 || this.rowIndex != equalsCount) {
         this.copyEnabled = true;
      }

   }

   /**
    * Gives the position of the field in the item list.
    */
   public int findFieldIndex(PivotFieldBase field) {
      return this.items.find(field);
   }

   protected PivotFieldList.LastRelevantEvaluator newLastRelevantEvaluator(PivotTable2 pivotTable2) {
      return this.pivotFields.new LastRelevantEvaluator(pivotTable2);
   }

   /**
    * Prints the stack trace and returns null when the class cannot be found.
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
         return null;
      }
   }

   public class UnitTestInterface extends ChartData {
   }

   /**
    * Its source is the cache; each subclass picks the Listener method to call, and cell is an
    * optional item set by the fire methods.
    */
   protected abstract static class Event extends EventObject {
      private PivotItem cell;

      public DataCache getCache() {
         return (DataCache)this.getSource();
      }

      protected abstract void notify(DataCache.Listener listener);

      protected PivotItem getCell() {
         return this.cell;
      }

      protected void setCell(PivotItem cell) {
         this.cell = cell;
      }

      Event(DataCache source) {
         super(source);
      }
   }

   /**
    * onFindUsedFields runs during done; onCacheChanged runs after done and after formula changes;
    * onStartGroup, onFinishGroup and onFinishUngroup come from fireFormula, fireGroup and
    * fireUngroup.
    */
   public interface Listener extends EventListener {
      void onCacheChanged(DataCache cache);

      void onFindUsedFields(DataCache cache);

      void onCalcItemDeleted();

      void onStartGroup(PivotItem item);

      void onFinishGroup(PivotItem item);

      void onFinishUngroup(PivotItem item);
   }
}
