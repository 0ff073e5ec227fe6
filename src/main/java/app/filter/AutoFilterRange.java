/*
 * Keeps a worksheet's autofilter: one AutoFilterRecord per column of the filter range, a range
 * anchor over the header row that follows inserts and deletes, and the row hiding that the
 * records' criteria produce. startAutoFilter defines the range as a filter name, creates one
 * record per column, anchors the header row and builds each record's shape, while stopAutoFilter
 * removes the shapes, shows every row and empties the list. filterRows combines the criteria of
 * every active record through one shared ViewAdapter and unhides only the rows it yields; extract
 * runs an advanced filter or copy through FilterOperation instead. An anchor insert schedules
 * refreshRecords on the book's worker pool, or at lock release, to realign the records with the
 * shifted columns, and FilterApi holds the sheet lock around each public call.
 */
package app.filter;

import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;
import app.binary.ReferenceException;
import app.binary.SharedCopyable;
import app.binary.WorkerPool;

import app.drawing.ShapeImpl;
import app.drawing.ShapeSheet;

import sheet.BiffRecordReader;
import sheet.BiffRecordWriter;
import sheet.Book;
import sheet.CellAnchor;
import sheet.CellRange;
import sheet.CellRange2;
import sheet.ComboBoxControl;
import sheet.CopyException;
import sheet.CopyOptions;
import sheet.FormattedCell;
import sheet.Formula;
import sheet.ListControl;
import sheet.ObjectMarker;
import sheet.PopupListener;
import sheet.RangeAnchor;
import sheet.RegionList;
import sheet.SheetObject;
import sheet.SheetRefs;
import sheet.Worksheet;

public class AutoFilterRange extends SharedCopyable implements Runnable, ObjectMarker
{
   /**
    * Scratch region and area reused by many methods below; each use overwrites their contents, and
    * FilterApi.getRange reads tempArea right after initDataRange fills it.
    */
   private final transient RegionList tempRegion = new RegionList();
   private final transient CellRange2 tempArea = new CellRange2();
   /**
    * Created lazily by getExtractFilter; filterOp, extractSet, filterView and both formulas are
    * transient and set to null in sharedCopy, so a copy builds its own.
    */
   private transient FilterOperation filterOp;
   private transient AnchorSet extractSet;
   private transient ViewAdapter filterView;
   /**
    * Set by extract; while non-null, runFilter takes the database and criteria areas from these
    * formulas instead of from the sheet's defined regions.
    */
   private transient Formula copyFormula;
   private transient Formula criteriaFormula;
   /**
    * refreshPending says a refresh is wanted and stays true if refreshRecords throws;
    * refreshQueued says run is already queued on the pool and is cleared at the end of every run.
    */
   private transient boolean refreshPending;
   private transient boolean refreshQueued;
   /**
    * The grown data range, computed once by setDataRange while needsRegion is true and returned
    * from the cache afterwards.
    */
   private final CellRange2 savedRange = new CellRange2();
   private final Anchor activeAnchor;
   private final AutoFilterRecord.Array records;
   /**
    * Read by isHidingData only when there are no records; with records, their filter state decides
    * instead.
    */
   private boolean hidingFlag = false;
   private boolean extractFlag = true;
   private boolean findFlag = false;
   /**
    * Cached database area used by isHidden; setHidingData sets it to null so the next check
    * fetches the area again.
    */
   private CellRange2 hiddenArea;
   private boolean needsRegion = true;
   private int activeRow; // row containing headers
   private final transient Worksheet sheet;
   private transient FilterApi filterApi;
   
   
   protected AutoFilterRange(AutoFilterRange c, CopyInfo info)
   { super(c, info);
     // The sheet is mapped to its copy in the destination; records and anchor start empty here and
     // are filled by sharedCopy.
     sheet = (Worksheet)CopyUtil.getDstCopy(c.sheet, info);
     records = new AutoFilterRecord.Array();
     activeAnchor = new Anchor();
   }
   
   public AutoFilterRange(Worksheet parent)
   { sheet = parent;
     records = new AutoFilterRecord.Array();
     activeAnchor = new Anchor();
   }
   
// shallow copy support

   public CopyableContainer sharedNewInstance(CopyInfo info)
   { return new AutoFilterRange(this, info);
   }
   
   /**
    * Copies the persistent state before the base class copy, then drops the cached filter objects
    * and formulas so the copy creates its own on first use.
    */
   public void sharedCopy(CopySource src, CopyInfo info)
   { AutoFilterRange c = (AutoFilterRange)src;
     
     savedRange.copy(c.savedRange);
     activeAnchor.copy(c.activeAnchor, info);
     records.copy(c.records, info);
     hidingFlag = c.hidingFlag;
     extractFlag = c.extractFlag;
     findFlag = c.findFlag;
     hiddenArea = (CellRange2)CopyUtil.clone(c.hiddenArea, info);
     needsRegion = c.needsRegion;
     activeRow = c.activeRow;
     
     super.sharedCopy(src, info);

     extractSet = null;
     filterOp = null;
     filterView = null;
     copyFormula = null;
     criteriaFormula = null;
   }
   
// internals

   protected final Worksheet getSheet()
   { return sheet;
   }
   
   protected final Book getBook()
   { return sheet.m_book;
   }
   

   /**
    * Returns extractSet when extract is true and filterOp otherwise, creating each only once; only
    * the extract branch applies repeatable.
    */
   protected FilterOperation getExtractFilter(boolean extract, boolean repeatable)
   { FilterOperation result;
     if (extract)
     { if (extractSet == null)
         extractSet = new AnchorSet();
       extractSet.setRepeatable(repeatable);
       result = extractSet;
     }
     else
     { if (filterOp == null)
         filterOp = new FilterOperation(true);
       result = filterOp;
     }
     return result;
   }
   
   /**
    * Database and criteria come from the formulas stored by extract when present, otherwise from
    * the sheet's regions; the extract area always comes from the sheet. In extract mode the hiding
    * state then follows whether data was extracted, otherwise only the hiddenArea cache is
    * cleared.
    */
   private void runFilter(boolean extract, boolean includeHeader) throws LocalizedException
   { extractFlag = extract;
     findFlag = includeHeader;
     FilterOperation filter = getExtractFilter(extract, true);
     
     if (copyFormula == null)
       filter.setDatabase(sheet, databaseRangeText());
     else
     { copyFormula.getRange(tempArea);
       filter.setDatabase(copyFormula.get3dSheet(), tempArea.toString());
     }
     
     if (criteriaFormula == null)
       filter.setCriteria(sheet, criteriaRangeText());
     else
     { criteriaFormula.getRange(tempArea);
       filter.setCriteria(criteriaFormula.get3dSheet(), tempArea.toString());
     }
     
     filter.setExtract(sheet, extractRangeText());
     filter.extract(filter.getFilterInfo(false, includeHeader));
     if (extract)
     { setHidingData(filter.dataWasExtracted());
     }
     else
       hiddenArea = null;
   }
   

   
   /**
    * Stops any running autofilter first, so its shapes are gone and rows shown before the advanced
    * filter runs. With dataFormat, the copy-to formula must refer to this sheet or CopyException
    * is thrown and the paste checks are skipped; dataFormat then selects extract mode in runFilter
    * and repeatable is passed on as its includeHeader argument.
    */
   public void extract(Formula copyToFormula, Formula criteriaFormula, Formula pasteFormula, boolean dataFormat, boolean repeatable) throws CopyException, LocalizedException
   { stopAutoFilter();
   
     if (dataFormat && sheet != copyToFormula.get3dSheet())
     { throw new CopyException();
     }
     this.copyFormula = copyToFormula;
     this.criteriaFormula = criteriaFormula;
     
     // The copy-to range is always registered under filter name 13, the criteria under 5 only when
     // it lies on this sheet.
     copyToFormula.get3dSheet().setDefinedNameForFilter(13, copyToFormula);
     if (sheet == criteriaFormula.get3dSheet())
       criteriaFormula.get3dSheet().setDefinedNameForFilter(5, criteriaFormula);
     if (!dataFormat)
     {  // check before extracting
        Worksheet pasteSheet;
        RegionList r;
        {// Check the paste range; should be on the same sheet as the active cell.
         //Otherwise we need to alert the user
           r = new RegionList();
           // The paste formula is evaluated relative to cell 0,0 of this sheet; a region on any
           // other sheet is refused before anything is read from it.
           getBook().m_cache.getCalcEngine().evaluate(pasteFormula, sheet, 0, 0, false).getRegion(r);
           if (r.m_sheet != sheet)
              throw new Separator(Separator.eOnlyCopyToActiveSheet);
           pasteSheet = r.m_sheet;
        }
        CellRange2 extractRange;
        Worksheet extractSheet;
        int extractRow, extractCol1, extractCol2; // starting header
        {// Check the criteria to make sure that they all match up with
         // the first row of the database range (or are empty)
           RegionList databaseRegion = new RegionList();
           // The headers to compare against are the first row of the database region on the
           // copy-to formula's sheet.
           copyToFormula.get3dSheet().getDatabaseRegion(databaseRegion);
           extractSheet = databaseRegion.m_sheet;
           extractRange = databaseRegion.getArea(0);
           extractRow = extractRange.getRow1();
           extractCol1 = extractRange.getCol1();
           extractCol2 = extractRange.getCol2();
        }
        CellRange2 pasteRange;
        int pasteRow1, pasteRow2, pasteCol1, pasteCol2, colDiff;
        {// Check the paste range; should be on the same sheet as the active cell.
         // Otherwise we need to alert the user
           pasteRange = r.getArea(0);
           pasteRow1 = pasteRange.getRow1();
           pasteRow2 = pasteRange.getRow2();
           pasteCol1 = pasteRange.getCol1();
           pasteCol2 = pasteRange.getCol2();
           // Paste width in columns; for example a paste range over columns 1 to 3 gives 3 + 1 - 1
           // = 3.
           colDiff = pasteCol2 + 1 - pasteCol1;
        }
        {
            FormattedCell pasteCell;
            // There are only 2 cases where it is ok not to have the same cells as
            // the first row of the database range if you're pasting a sheet range
            // (that is, if not using a formula): in the case of a single cell,
            // and in the case of a single row with the same number of columns
            // as the extract range's database range
            boolean cellsMatch = true;
            // Paste and header columns advance in step from their first columns, and cellsMatch
            // stays true only until a cell matches. Example: headers A, B, C and a paste row X, B,
            // C pass, since X may differ but after B matched, C must match too; X, B, Z throws at
            // Z, as does an empty cell after a match.
            for (int pastei = pasteCol1, extracti = extractCol1; pastei <= pasteCol2; pastei++, extracti++)
            {
                pasteCell = pasteSheet.getCell(pasteRow1, pastei);
                if (!cellsMatch && (pasteCell == null || pasteCell.isEmpty() || !pasteCell.equals(extractSheet.getCell(extractRow, extracti))))
                   // after a matching header cell, every further cell must be
                   // present and match the first row of the database range
                   throw new Separator(Separator.eBadExtractRange);
                else if (pasteCell != null && extractSheet.getCell(extractRow, extracti) != null && pasteCell.equals(extractSheet.getCell(extractRow, extracti)))
                   cellsMatch = false;
            }
            // When nothing matched, the range is still accepted if it is a single cell, spans more
            // than one row, or is one row as wide as the database range; for example a database
            // three columns wide refuses an unmatched two-column paste row but accepts a
            // three-column one.
            if (cellsMatch && !pasteRange.isSingleCell() && pasteRow1 == pasteRow2
            		&& colDiff != extractCol2 + 1 - extractCol1)
               // If we got to the end without matching up any of the cells,
               // and we didn't have a single cell and we didn't have a single
               // row with exactly as many cells as there are in the
               // 'database range', that's a problem
               throw new Separator(Separator.eBadExtractRange);
        }
        // The paste range is registered under filter name 3 only after the checks above pass.
        sheet.setDefinedNameForFilter(3, pasteFormula);
     }
     runFilter(dataFormat, repeatable);
   }
   
   
// AutoFilter records

   
   protected int getItemCount()
   { return records.getSize();
   }
   
   protected final AutoFilterRecord getItem(int itemi)
   { return records.getItem(itemi);
   }
   
   protected int indexOf(AutoFilterRecord item)
   { return records.find(item);
   }
   
   
   /**
    * Narrows the shared view by the criteria of every record whose filter is on, skipping the
    * record at index; -1 keeps them all. Top-10 records pass their threshold where the first
    * criterion goes. A LocalizedException from one record is swallowed, so the other records still
    * apply. The returned adapter is the single one kept by newFilterView, so a later call resets
    * it.
    */
   protected ViewAdapter copyExcluding(int index)
   { ViewAdapter copy = newFilterView();
     copy.reset();
     int count = getItemCount();
     for (int itemi = 0; itemi < count; itemi++)
     { if (itemi != index)
       { AutoFilterRecord item = getItem(itemi);
         if (item.isFilterOn())
         { try
           { item.fillRange(tempArea);
             copy.setDatabase(sheet, tempArea.toString());
             copy.extract(copy.getFilterInfo(
                 item.isTop10() ? item.getTop10Threshold() : item.getCriteria1Operand().criteria,
                 item.getCriteria2Operand().criteria,
                 item.getFilter().getColumnIndex(),
                 item.isLogicalAnd()));
           }
           catch (LocalizedException lz)
	     { ;}
         }
       }
     }
     return copy;
   }
   
   /**
    * Hides the list rows that fail the criteria of any column and shows the others; the value
    * lists of the columns are rebuilt on their next use.
    */
   protected void filterRows() throws LocalizedException
   { ViewAdapter view = copyExcluding(-1);
     // setDataRange may replace this area with the cached grown range before rows are touched.
     CellRange2 range = getDatabaseRange();
     if (range != null)
     { setDataRange(range);
       // Every data row below the header row is hidden when any criterion narrows the view, or
       // shown when none does; the loop below then unhides each row the view yields. Example: with
       // rows 0 to 10 and one filter on, rows 1 to 10 are hidden first and only matching rows come
       // back.
       sheet.setRowHiddenDirect(range.getRow1()+1, range.getRow2(), !view.isUnfiltered());
       while (view.advance())
         sheet.setRowHiddenDirect(view.getRow(), view.getRow(), false);
     }
     // Resets the hidden-area cache and sets the flag from the records' current filter state.
     setHidingData(isHidingData());
     for (int itemi = 0; itemi < getItemCount(); itemi++)
       getItem(itemi).markDirty();
   }

   private ViewAdapter newFilterView()
   { if (filterView == null)
       filterView = new ViewAdapter();
     return filterView;
   }
   
   /**
    * Searches the records from last to first for the one whose shape is this view's combo box;
    * returns null when none owns it.
    */
   public PopupListener getComboBoxListener(ComboBoxControl.View v)
   { PopupListener l = null;
     for (int itemi = getItemCount()-1; itemi >= 0; itemi--)
     { AutoFilterRecord item = getItem(itemi);
       if (item.getShape() == v.m_comboBox)
       { l = new ComboBoxSelectionListener(item, v);
         break;
       }
     }
     return l;
   }

// range helpers

private String criteriaRangeText()
{ String s = null;
  // Each of these three helpers fills tempRegion from one of the sheet's regions and returns its
  // first area as text, or null when the region has no area; runFilter passes that text, null
  // included, to FilterOperation.
  sheet.getCriteriaRegion(tempRegion);
  if (tempRegion.getAreaCount() > 0)
    s = tempRegion.getArea(0).toString();
  return s;
}

private String databaseRangeText()
{ String s = null;
  sheet.getDatabaseRegion(tempRegion);
  if (tempRegion.getAreaCount() > 0)
    s = tempRegion.getArea(0).toString();
  return s;
}

private String extractRangeText()
{ String s = null;
  sheet.getExtractRegion(tempRegion);
  if (tempRegion.getAreaCount() > 0)
    s = tempRegion.getArea(0).toString();
  return s;
}

   /**
    * Works in place: the first call after needsRegion is set grows result from activeRow and
    * caches it, later calls overwrite result with the cache. updateAnchor and initDataRange
    * therefore pass tempArea, a copy, rather than the region's own area.
    */
   protected void setDataRange(CellRange2 result)
   { if (needsRegion)
     { sheet.growRange(result, activeRow);
       savedRange.copy(result);
       needsRegion = false;
     }
     else
       result.copy(savedRange);
   }
   
   
   /**
    * First area of the sheet's database region, or null when the sheet has none.
    */
   protected CellRange2 getDatabaseRange()
   { CellRange2 range = null;
     sheet.getDatabaseRegion(tempRegion);
     if (tempRegion.getAreaCount() > 0)
     { range = tempRegion.getArea(0);
     }
     return range;
   }

   /**
    * Rebinds existing records to combo boxes already on the drawing, taking the header row from
    * the database range or else from the active range's top-left cell.
    */
   public void attachFilterControls()
   { CellRange2 range = getDatabaseRange();
     if (range != null)
       activeRow = range.getRow1();
     else
     { CellRange current = sheet.getActiveRange();
       activeRow = current.getRow1();
       activeAnchor.set(current.getRow1(), current.getCol1());
     }
     int itemi, count = getItemCount();
     if (count > 0)
     { int index = 0;
       ShapeSheet drawing = sheet.getDrawingImpl();
       int shapei, shapec = drawing.getShapeCount();
       // Shapes are scanned from last to first, and only those passing the type and control checks
       // with a ComboBoxHandler model are used.
       for (shapei = shapec; --shapei >= 0; )
       { ShapeImpl shape = drawing.getShapeImpl(shapei);
         if (shape.m_eType != 2)
           continue;
         SheetObject object = ((SheetObject)shape);
         if(object.m_eControl != 20)
           continue;
         ComboBoxControl combo = (ComboBoxControl)object;
         ListControl model = ((ComboBoxControl.Model)combo.getModel()).getHandler();
         if (model instanceof ComboBoxHandler)
         { ComboBoxHandler h = (ComboBoxHandler)model;
           // A handler's column minus the first filter column gives its record index; for example
           // first column 2 and handler column 4 select record 2.
           itemi = h.getColumnIndex() - (range != null ? range.getCol1() : activeAnchor.getCol1());
           getItem(itemi).setFilter(h);
           getItem(itemi).attachShape(combo);
           index++;
           // Scanning stops once as many handlers as records have been attached.
           if (index == count)
             break;
         }
       }
       updateAnchor();
     }
   }


   /**
    * Marks every record dirty and makes the next setDataRange grow the range again; rows are not
    * refiltered here.
    */
   protected void resetFilters()
   { int count = getItemCount();
     if (count > 0)
     { for (int itemi = 0; itemi < count; itemi++)
         getItem(itemi).markDirty();
     }
     needsRegion = true;
   }

   /**
    * While hiding, a row counts as hidden when it lies below the header row and within the
    * database area; for example an area over rows 3 to 20 gives true for rows 4 to 20 only.
    */
   public boolean isHidden(int row)
   { boolean result = false;
     if (isHidingData())
     { if (hiddenArea == null)
       { sheet.getDatabaseRegion(tempRegion);
         if (tempRegion.getAreaCount() > 0)
           hiddenArea = tempRegion.getArea(0);
       }
       result = hiddenArea != null && row >= hiddenArea.getRow1()+1 && row <= hiddenArea.getRow2();
     }
     return result;
   }
   
   /**
    * With records, the result is true when any record's filter is on and hidingFlag is ignored;
    * with none, hidingFlag is returned.
    */
   public boolean isHidingData()
   { boolean result = hidingFlag;
    
     if (getItemCount() > 0)
     { int itemi, count = getItemCount();
       for (itemi = 0; itemi<count; itemi++)
       { result = getItem(itemi).isFilterOn();
         if (result)
           break;
       }
     }
     return result;
   }




   
// BIFF io
   
   public void read(BiffRecordReader input) throws Exception
   { int recordIndex = input.getShort();
     // The stored index picks which existing record reads the rest, so createAutoFilters must
     // already have made enough records.
     AutoFilterRecord item = getItem(recordIndex);
     item.readRecord(input);
   }

   /**
    * Appends recordCount new records owned by this range without clearing existing ones.
    */
   public void createAutoFilters(int recordCount)
   { for (int recordi = 0; recordi < recordCount; recordi++)
       records.add(new AutoFilterRecord(this));
   }

   /**
    * Shapes are removed before the list is emptied, while each record is still reachable.
    */
   protected void clearFilters() throws LocalizedException
   { extractEach(false);
     records.clear();
   }
   

   /**
    * Anchors the header row across the filter columns; for example a grown database range over
    * rows 2 to 40 and columns 1 to 4 gives an anchor on row 2, columns 1 to 4. Does nothing when
    * there are no records or no database range.
    */
   private void updateAnchor()
   { if (getItemCount() > 0)
     { CellRange2 range = getDatabaseRange();
       if (range != null)
       { tempArea.copy(range);
         setDataRange(tempArea); // grow by heuristic
      
         tempArea.setRow2(tempArea.getRow1());
         activeAnchor.init(tempArea);
      
         activeAnchor.insertAnchor(sheet, false);
       }
     }
   }
   
   /**
    * Record i gets its shape at column firstColumn + i, so record order must follow column order.
    */
   private void placeRecords(int row, int firstColumn)
   { int colCount = getItemCount();
     for (int col = 0; col < colCount; col++)
     { getItem(col).createShape(row, firstColumn+col);
     }
   }
   
   /**
    * refreshRecords passes true and clearFilters false to each record's removeShape.
    */
   private void extractEach(boolean extract) throws LocalizedException
   { int itemi, count = getItemCount();
     for (itemi = 0; itemi < count; itemi++)
     { AutoFilterRecord item = getItem(itemi);
       item.removeShape(extract);
     }
   }
   
   
   public void setHidingData(boolean hidden)
   { hidingFlag = hidden;
     hiddenArea = null;
   }
   
   
   protected void resetHidden() throws LocalizedException
   { showAll(false);
   }
   
   /**
    * Unhides the whole database area, header row included; with resetCombos each record's combo
    * box and filter are reset as well.
    */
   public void showAll(boolean resetCombos) throws LocalizedException
   { sheet.getDatabaseRegion(tempRegion);
     setHidingData(false);
      if (tempRegion.getAreaCount() > 0)
      { CellRange2 area = tempRegion.getArea(0);
        sheet.setRowHiddenDirect(area.getRow1(),area.getRow2(), false);
      }
      if (resetCombos)
      { int listItemi, listItemc = getItemCount();
        for (listItemi = 0; listItemi < listItemc; listItemi++)
        { AutoFilterRecord item = getItem(listItemi);
          item.getShapeModel().setSelection(1, false); // reset combo UI
          item.resetFilter(); // reset filter model state
          showAll(false);
        }
      }
   }
   
   /**
    * Rows are shown and the range registered before records exist; updateAnchor does nothing
    * without records, so createAutoFilters must run before it. Example: a range over columns 1 to
    * 5 gives 5 + 1 - 1 = 5 records, one shape per column on the first row.
    */
   public void startAutoFilter(CellRange2 range) throws LocalizedException
   { resetHidden(); // reset just in case
     defineFilterRange(range);
     int firstRow = range.getRow1();
     activeRow = firstRow;
   
     int firstColumn = range.getCol1();
     int columnCount = range.getCol2()+1-firstColumn;
     createAutoFilters(columnCount);
     updateAnchor();
     placeRecords(firstRow, firstColumn);
     isInvertedRange(range.getRow1(), range.getCol1(), range.getRow1(), range.getCol2());
     sheet.invalidateAll(false, false);
   }

   /**
    * Leaves tempArea unchanged when the sheet has no database range, so FilterApi.getRange then
    * returns its previous contents.
    */
   public void initDataRange()
   { CellRange2 r = getDatabaseRange();
     if (r != null)
     { tempArea.copy(r);
       setDataRange(tempArea); // grows heuristically
     }
   }
   
   private boolean isInvertedRange(int topr, int leftc, int bottomr, int rightc)
   { return (leftc <= rightc) ? false : true;
   }

   /**
    * Also deletes the anchor; Anchor.beforeDelete calls stopItems(false) to keep it.
    */
   public void stopAutoFilter() throws LocalizedException
	  { stopItems(true);
	  }

	  /**
	   * Does nothing when there are no records.
	   */
	  protected void stopItems(boolean detachAnchor) throws LocalizedException
	  { if (getItemCount() > 0)
	    { clearFilters();
	      showAll(true);// reset combos and shapes
	      resetFilters();
	      if (detachAnchor)
	        activeAnchor.deleteAnchor(sheet, false);
	    }
	  }
	  
	  
// range

   /** Defines filter range. */
   protected void defineFilterRange(CellRange2 range) throws LocalizedException
   { CellRange2 current = getDatabaseRange();
     // The name is rewritten only when the requested range differs from the current database
     // range.
     if (current == null || !current.equals(range))
     { CharBuffer range2 = new CharBuffer();
       SheetRefs.formatArea(sheet,
           range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(),
           true, true,
           true, true,
           false, range2);
       sheet.setDefinedNameForFilter(13, range2.toString());
     }
   }
   

/**
 * Holds the sheet lock while refreshing; refreshQueued is cleared and the lock released whether or
 * not refreshRecords throws a LocalizedException, and after such a failure refreshPending stays
 * true so the next run retries.
 */
public void run()
{ sheet.getLock();
  try
  { if (refreshPending)
    { refreshRecords();
      refreshPending = false;
    }
  }
  catch(LocalizedException lz)
  { refreshQueued = false;
    sheet.releaseLock();
    return;
  }
  refreshQueued = false;
  sheet.releaseLock();
}

/**
 * At most one refresh is queued on the pool at a time. Without a pool, the refresh runs as the
 * lock of the change that asks for it is released.
 */
private void queueRefresh()
{ if (!refreshQueued)
  { WorkerPool pool = sheet.getBook().getGroup().getThreadPool();
	// With a pool, refreshQueued is set before invokeLater so later calls wait for this run
	// instead of queueing another; without one, run is attached to the group's lock release.
	if (pool != null)
	{  synchronized(this)
	   { refreshQueued = true;
	   }
	   pool.invokeLater(this);
	 }
	else
	  sheet.getBook().getGroup().addReleaseLockListener(() -> run());
  } // else wait for current refresh to complete
}

/**
 * Called from Anchor.afterInsert; the flag is set before queueing so the queued run sees it.
 */
private void scheduleRefresh()
{ refreshPending = true;
  queueRefresh();
}
   
   /**
    * Realigns records with the anchor columns. Only the first gap is filled. Example: records at
    * columns 2, 5 and 6 leave a gap of 2 before record 1, so two new records are inserted at index
    * 1. A delete leaves the anchors of deleted columns on the first column after them, where the
    * next record lands too, or past the list's end; their records are dropped.
    */
   private void refreshRecords() throws LocalizedException
   { extractEach(true);
      
      // Every shape is removed first and redrawn at the end by placeRecords.
      int lastColumn = 0;
      int insertedCount = 0;
      int insertedIndex = -1;
      // Runs from last to first so deleting a record does not shift records still to be checked. A
      // record is dropped when its anchor column lies past the anchor's last column or equals the
      // next record's column, which keeps the later one; for example columns 2, 3, 3, 4 drop the
      // record at index 1.
      for (int deli = getItemCount(); --deli >= 0; )
      { int column = getItem(deli).getAnchorCol();
        if (column > activeAnchor.getCol2() || deli+1 < getItemCount() && getItem(deli+1).getAnchorCol() == column)
          records.delete(deli, 1);
      }
      int itemi, itemc = getItemCount();
      for (itemi = 0; itemi < itemc; itemi++)
      { AutoFilterRecord item = getItem(itemi);
        int column = item.getAnchorCol();
        // Each handler's column is moved to its record's anchor column, so copyExcluding and
        // attachFilterControls see the shifted position.
        item.getFilter().setColumnIndex(column);
        if (itemi > 0)
        { if (insertedCount == 0)
          { insertedCount = column - lastColumn - 1;
            if (insertedCount > 0)
              insertedIndex = itemi;
          }
        }
        lastColumn = column;
      }
      
      // expand records after new inserts
      for (itemi = 0; itemi < insertedCount; itemi++)
      { AutoFilterRecord item = new AutoFilterRecord(this);
        // New records go in at the first gap, in order, so the list follows the anchor's columns
        // again before placeRecords lays them out.
        records.insert(item, insertedIndex+itemi);
      }
      
      placeRecords(activeRow, activeAnchor.getCol1());// re-draw
      resetFilters();
   }

   
// BIFF io
   
   public void write(BiffRecordWriter output) throws Exception
   { int size = getItemCount();
     // Writes a header record with the count, then each record with its index, which read uses to
     // find the record; nothing is written when there are no records.
     if (size > 0)
     { output.start(157);
       output.putShort((short)size);
       output.write();
       for (int itemi = 0; itemi < size; itemi++)
       { AutoFilterRecord item = getItem(itemi);
         item.writeRecord(output, itemi);
       }
     }
   }
   
   /**
    * Marks records dirty and forces the range to grow again on next use; no rows are hidden or
    * shown.
    */
   public void recalc()
   { resetFilters();
   }
	  
	/**
	 * Created on first use and reused afterwards.
	 */
	public AutoFilter getAPI()
	{ if (filterApi == null)
	  	filterApi = new FilterApi();
	 return filterApi;
	}

// API impl

    protected class FilterApi extends ChartData implements AutoFilter 
	{
    	public final void getLock()
    	{ sheet.getLock();
    	}
   
    	public final void releaseLock()
        { sheet.releaseLock();
        }
   
    	public int getNumFilters()
    	{ getLock();
    	  int count = getItemCount();
    	  releaseLock();
    	  return count;
    	}
   
    	/**
    	 * The lock is released before the ReferenceException for an index outside 0 to count - 1.
    	 */
    	public DataTransferable getFilter(int index) throws ReferenceException
    	{ getLock();
          if (index < 0 || index >= getItemCount())
          { releaseLock();
            throw new ReferenceException();
          }
          DataTransferable filter = getItem(index).getAPI();
    	  releaseLock();
    	  return filter;
    	}
    	
    	public CellRange getRange()
    	{ getLock();
    	  // tempArea is copied while the lock is still held, so no other caller can overwrite it
    	  // in between.
    	  initDataRange();
    	  CellRange range = new CellRange(tempArea);
    	  releaseLock();
    	  return range;
    	}
    	
    	/**
    	 * The finally block releases the lock even when stopping throws.
    	 */
    	public void stop() throws LocalizedException
    	{ getLock();
    	  try
    	  { stopAutoFilter();
    	  }
    	  finally
    	  { releaseLock();
    	  }
    	}
   }
  
  /** Attaches selection range. */

  	public class Anchor extends RangeAnchor
   
    { public CellAnchor getClonedAnchor(CopyInfo info)
  		{ if (info.isUndo()) 
  		  	return this;
  		  // Undo copies keep this anchor; other copies return the anchor of the destination
  		  // sheet's filter range.
  		  Worksheet sheet = ((CopyOptions)info).getDstSheet();
  		  AutoFilterRange list = sheet.getDataFilter();
  		  return list.activeAnchor;
  		}
  	
      /**
       * The header row follows the anchor's new first row, and realigning the records is deferred
       * through scheduleRefresh.
       */
      protected void afterInsert()
      { activeRow = getRow1();
        scheduleRefresh();
      }
   
      /**
       * Stops the records but leaves the anchor itself to the delete; a LocalizedException is
       * ignored so the delete goes on.
       */
      protected void beforeDelete()
      { try
        { stopItems(false);
        }
        catch(LocalizedException lz)
        { ;
        }
      }
   
      public boolean diesWithCells(short deleteFlags)
      { return super.diesWithCells(deleteFlags) && (deleteFlags & 4) != 0;
      }

      /**
       * Starts at cell 0,0; updateAnchor or attachFilterControls places it on the header row.
       */
      Anchor()
      { super(AutoFilterRange.this.sheet, 0, 0, 0, 0, eAutoFilter, 124);
      }
  }
}
