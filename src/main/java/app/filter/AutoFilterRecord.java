/*
 * Keeps one column's auto-filter state: the distinct values listed in its drop-down, up to two
 * comparison criteria or a top/bottom-N rule, and the drop-down control anchored to the header
 * cell. The value list is rebuilt lazily. markDirty only sets a flag, and the next
 * getCriteriaCount reads the column's cells, sorts them, merges entries with equal display text
 * and restores the drop-down's selection. For the known operand types, criteria are stored in a
 * binary record as a type byte, an operator byte and eight data bytes each, with any strings
 * following both operands. setCriteria, setTop10 and resetFilter each end by asking the owning
 * range to re-filter its rows, and the inner API class wraps such calls in the sheet lock.
 */
package app.filter;

import app.binary.ChartData;
import app.binary.CellValue;
import app.binary.CompareOptions;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CharBuffer;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.PrimitiveArrays;
import app.binary.SharedCopyable;
import app.binary.SortedArray;
import app.binary.SparseArray;
import sheet.Book;
import sheet.BiffRecordReader;
import sheet.BiffRecordWriter;
import sheet.CellAnchor;
import sheet.CellRange2;
import sheet.ComboBoxControl;
import sheet.CopyOptions;
import sheet.ObjectAnchor;
import sheet.ObjectMarker;
import sheet.RangeAnchor;
import sheet.RecordWriterBase;
import sheet.SheetErrors;
import sheet.ShapeAnchor;
import sheet.Worksheet;

public class AutoFilterRecord extends SharedCopyable implements ObjectMarker
{
	/**
	 * Indexed by a DOPER operator code, so 1 gives "<" and 6 gives ">=". Index 0 is null, which is
	 * why updateText skips the prefix when the operator is 0.
	 */
	private static final	String				operatorSymbols[] = { null, "<", "=", "<=", ">", "<>", ">=" };
	/**
	 * Two-character operators come first so that "<=" is matched before "<" can take its first
	 * character. operatorValues gives the operator code for the same index, so "<>" at index 2
	 * maps to 5.
	 */
	private static final	short				operatorCodes[][] = { { '<', '=' }, { '>', '=' }, { '<', '>' }, { '<' }, { '=' }, { '>' } };
	private static final	short				operatorValues[]   = { 3, 6, 5, 1, 2, 4 };
	private final transient	CellRange2			columnRange = new CellRange2();
	final transient			CellValue			scratchValue = new CellValue();
	final transient			FormattedNumberBuffer formatted = new FormattedNumberBuffer();
	private transient		CompareOptions		compareOptions;
	/**
	 * Per unique value, the number of list entries that collapseDuplicates merged into it, in the
	 * same order as values.
	 */
	private					int[]				rowSpans;
	private					boolean				updating;
	/**
	 * Starts true, so the first count or refresh builds the list.
	 */
	private					boolean				dirty = true;
	/**
	 * Set by the anchor's beforeDelete, so removeShape does not delete an anchor that is already
	 * gone.
	 */
	private transient		boolean				anchorDeleted;
	private final 			Anchor				anchor;
	private final			SortedArray			values = new SortedArray(CellValue.class);
	private final			DOPER				criteria1 = new DOPER();
	private final			DOPER				criteria2 = new DOPER();
	private					boolean				emptyValues;
	private					boolean				filterActive;
	private final			CharBuffer			headerText = new CharBuffer();
	private					boolean				top10;
	private					boolean				top;
	private					boolean				percent;
	private					int					top10Count;
	private					boolean				logicalAnd;
	private final transient	AutoFilterRange		autoFilter;
	private 				ComboBoxControl		dropDown;
	private 				ComboBoxHandler		handler = new ComboBoxHandler(null);
	private transient		API					api;	

	public static class Array extends SparseArray
	{
		/**
		 * Typed alias of the array handed to the superclass, kept so getItem needs no cast.
		 */
		private AutoFilterRecord[] items;
	
		protected void setItems(Object[] values)
			{ super.setItems(values); items = (AutoFilterRecord[]) values; }
	
		protected AutoFilterRecord getItem(int index)
			{ return items[index]; }
	
		public Array()	{ super(AutoFilterRecord.class); }
	}

	/**
	 * autoFilter must be mapped to its destination copy before the Anchor is built, because
	 * getSheet reads the sheet through autoFilter.
	 */
	protected AutoFilterRecord(AutoFilterRecord source, CopyInfo ci)
	{
		super(source, ci);
		autoFilter = (AutoFilterRange) CopyUtil.getDstCopy(source.autoFilter, ci);
		anchor = new Anchor(getSheet());
	}

	/**
	 * autoFilter is assigned first for the same reason. resetCriteria(true) leaves the filter
	 * inactive.
	 */
	AutoFilterRecord(AutoFilterRange clientAnchor)
	{
		autoFilter = clientAnchor;
		anchor = new Anchor(getSheet());
		resetCriteria(true);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo ci)
		{ return new AutoFilterRecord(this, ci); }

	/**
	 * Plain state is copied first. The drop-down and its handler are mapped to their destination
	 * copies after the superclass copy runs.
	 */
	protected void sharedCopy(CopySource from, CopyInfo ci)
	{
		AutoFilterRecord source = (AutoFilterRecord) from;
		
		anchorDeleted = source.anchorDeleted;
		anchor.copy(source.anchor, ci);
		values.copy(source.values, ci);
		criteria1.copy(source.criteria1, ci);
		criteria2.copy(source.criteria2, ci);
		emptyValues = source.emptyValues;
		filterActive = source.filterActive;
		headerText.copy(source.headerText);
		top10 = source.top10;
		top = source.top;
		percent = source.percent;
		top10Count = source.top10Count;
		logicalAnd = source.logicalAnd;
		super.sharedCopy(from, ci);
		dropDown = (ComboBoxControl) CopyUtil.getDstCopy(source.dropDown, ci);
		handler = (ComboBoxHandler) CopyUtil.getDstCopy(source.handler, ci);
	}
	
	/**
	 * Created on first use from the workbook's lock group, then reused for every sort and compare.
	 */
	private final CompareOptions getCompareOptions()
	{
		if (compareOptions == null)
			compareOptions = new CompareOptions(getGroup());
		return compareOptions;
	}

	private final Worksheet getSheet()
		{ return autoFilter.getSheet(); }
	
	private final Book getWorkbook()
		{ return (Book) getSheet().getBook(); }

	private LockGroup getGroup()
		{ return getWorkbook().getGroup(); }
	
	/**
	 * The filter column's offset from the first column of the database range, passed to
	 * copyExcluding to name the column to leave out.
	 */
	protected int countRows()
		{ return getFilter().getColumnIndex() - autoFilter.getDatabaseRange().getCol1(); }

	/**
	 * Rebuilds first if dirty, then caps the count at 1000. Within updateCriteria the rebuild call
	 * returns at once because updating is already set.
	 */
	protected int getCriteriaCount()
		{ refreshCriteria(); return (values.getSize() <= 1000) ? values.getSize() : 1000; }
	
	/**
	 * Takes the database range, lets autoFilter adjust it as the data range, then narrows it to
	 * the single filter column. Row1 stays the header row.
	 */
	protected void fillRange(CellRange2 range)
	{
		range.copy(autoFilter.getDatabaseRange());
		autoFilter.setDataRange(range);
		range.setCol1(getFilter().getColumnIndex());
		range.setCol2(getFilter().getColumnIndex());
	}
	
	private CharBuffer getItemText(int itemIndex)
		{ return formatValue(getItem(itemIndex)); }

	/**
	 * A null value yields an empty buffer rather than failing, which restoreSelection relies on
	 * when no item was saved.
	 */
	private CharBuffer formatValue(CellValue cellValue)
	{
		FormattedNumberBuffer text = new FormattedNumberBuffer();
		
		if (cellValue != null)
			cellValue.getFormattedText(text, getGroup());
		return text;
	}

	protected 	String	getDisplayText()
		{ return headerText.toString(); }

	protected CellValue getItem(int itemIndex)
		{ return (CellValue) values.getObject(itemIndex); }
	
	protected boolean hasEmptyValues()
		{ return emptyValues; }
	
	/**
	 * Editing depends on a sheet permission flag checked through isAllowed.
	 */
	protected boolean canEdit()
		{ return getSheet().isAllowed(4096); }
	
	protected boolean isLogicalAnd()
		{ return logicalAnd; }
	
	protected boolean isTop10()
		{ return top10; }
		
	protected boolean isTop()
		{ return top; }

	protected boolean isPercent()
		{ return percent; }

	/**
	 * Scans the sorted list and returns true only if a number appears before the first error
	 * value. Scanning stops at an error.
	 */
	protected boolean hasNumber()
	{
		for (int i = 0; i < values.getSize(); i++)
		{
			CellValue val = (CellValue) values.getObject(i);
			
			if (val.isError())
				break;
			if (val.isNumber())
				return true;
		}
		return false;
	}
	
	private void refreshCriteria()
		{ updateCriteria(true); }

	/**
	 * The updating flag guards against re-entry, since getCriteriaCount and restoreSelection call
	 * back into this method while the list is half built.
	 */
	private void updateCriteria(boolean isClear)
	{
		if (!dirty || updating)
			return;

		ComboBoxHandler filter = getFilter();
		int itemIndex = -1;
		CellValue lastItem = null;
		int rows = -1;
		boolean firstItem = false;
		
		updating = true;
		fillRange(columnRange);
		// Before clearing, the current selection is captured. An index inside the list saves the
		// item itself. An index past the list is turned into an offset beyond the values: with 5
		// values and index 7, the offset is 2.
		itemIndex = filter.getItemIndex();
		if (itemIndex > -1 && itemIndex < getCriteriaCount())
			lastItem = getItem(itemIndex);
		else if (itemIndex >= getCriteriaCount())
			itemIndex -= getCriteriaCount();
		values.clear();
		setEmptyValues(false);
		if (isClear)
		{
			values.setSorted(false);
			// Minus one because the first row of the range is the header, whose formatted text
			// becomes the header text.
			rows = columnRange.getNrRows() - 1;
			headerText.init(formatValue(getSheet().getCell(columnRange.getRow1(), filter.getColumnIndex())));
			ViewAdapter view = autoFilter.copyExcluding(countRows());
			// With no other column filtering, every data row is read. Otherwise only the rows the
			// view yields are read, so the list reflects rows left by the other columns' filters.
			if (view.isUnfiltered())
			{
				firstItem = (lastItem != null || itemIndex > -1);
				for (int row = 1; row <= rows; row++)
					addValue(getSheet().getCell(columnRange.getRow1() + row, filter.getColumnIndex()));
			}
			else
			{
				if (lastItem != null || itemIndex > -1)
					firstItem = true;
				else
					firstItem = false;
				while (view.advance())
					addValue(getSheet().getCell(view.getRow(), filter.getColumnIndex()));
			}
			// Sorting must come before collapseDuplicates, which merges only adjacent entries with
			// equal text.
			values.setSorted(true, false, getCompareOptions());
			rowSpans = collapseDuplicates();
			if (firstItem)
				restoreSelection(itemIndex, lastItem, formatValue(lastItem));
		}
		dirty = false;
		updating = false;
	}

	/**
	 * Null cells, empty cells and text cells with no characters are not listed. They only set the
	 * flag reported by hasEmptyValues.
	 */
	private void addValue(CellValue item)
	{
		// type 2 is a text value
		if ((item == null) || item.isEmpty() || ((item.m_eType == 2)
											 && ((item.m_text == null) || (item.m_text.length() == 0))))
			setEmptyValues(true); // we found an empty value
		else
			values.addItem(item);
	}

	/**
	 * An index past the old values is re-applied past the new count. Otherwise the saved item is
	 * looked up in the new sorted list.
	 */
	private void restoreSelection(int criteriaListIndex, CellValue savedItem, 
					 CharBuffer savedFilter)
	{
		int itemIndex;

		if ((criteriaListIndex > -1) && (savedItem == null))
			getFilter().selectIndex(criteriaListIndex + getCriteriaCount());
		else
		{
			int foundIndex = values.findItem(savedItem);
			itemIndex = foundIndex;
			if (foundIndex >= 0)
			{
				// Values that compare equal can still format differently. If the found entry's
				// text differs from the saved text, the search goes forward and then backward
				// through the equal-comparing neighbours for one with the same text. If none
				// matches, nothing is selected (-1).
				if (savedFilter.compare(getGroup(), getItemText(foundIndex), true) != 0)
				{
					boolean found = false;
					itemIndex++;
					CompareOptions options = getCompareOptions();
					while (itemIndex < getCriteriaCount() && savedItem.compare(getItem(itemIndex), options) == 0)
					{
						if (savedFilter.compare(getGroup(), getItemText(itemIndex), true) == 0)
						{
							found = true;
							break;
						}
						itemIndex++;
					}
					if (!found)
					{
						itemIndex = foundIndex - 1;
						while (itemIndex >= 0 && savedItem.compare(getItem(itemIndex), options) == 0)
						{
							if (savedFilter.compare(getGroup(), getItemText(itemIndex), true) == 0)
							{
								found = true;
								break;
							}
							itemIndex--;
						}
					}
					if (!found)
						itemIndex = -1;
				}
			}
			getFilter().selectIndex(itemIndex);
		}
	}

	protected int getAnchorCol()
		{ return anchor.getCol1(); }

	protected ComboBoxControl getShape()
		{ return dropDown; }

	protected ComboBoxControl.Model getShapeModel()
		{ return (ComboBoxControl.Model) dropDown.getModel(); }
	
	protected ComboBoxHandler getFilter()
		{ return handler; }

	protected void setFilter(ComboBoxHandler handler)
		{ this.handler = handler; }

	protected 		DOPER getCriteria1Operand()
		{ return criteria1; }
	
	protected 		DOPER getCriteria2Operand()
		{ return criteria2; }

	/**
	 * reset true turns the filter off, as in construction and resetFilter. false turns it on, as
	 * setCriteria does before filling the operands.
	 */
	private void resetCriteria(boolean reset)
	{
		top10 = false;
		top = true;
		percent = false;
		top10Count = 10;
		logicalAnd = false;
		filterActive = !reset;
			
		criteria1.clear();
		criteria2.clear();
	}

	protected void markDirty()
		{ dirty = true; }

	/**
	 * Layout read here: flags, operand 1, operand 2, then the string for each operand whose length
	 * byte is non-zero, in operand order.
	 */
	protected void readRecord(BiffRecordReader reader) throws Exception
	{
		short grbit = reader.getShort();
		int cCriteria1 = readOperand(reader, criteria1);
		int cCriteria2 = readOperand(reader, criteria2);
		// The length comes from the operand's data bytes. Strings follow both operands, so they
		// can only be read after both headers.
		if (cCriteria1 > 0)
			criteria1.value.setValue(new CharBuffer(reader.readString(cCriteria1)));
		if (cCriteria2 > 0)
			criteria2.value.setValue(new CharBuffer(reader.readString(cCriteria2)));
		// An operand with no value keeps no criterion text, so it matches every row.
		if (criteria1.type != DOPER.eNoValue)
			criteria1.updateText();
		if (criteria2.type != DOPER.eNoValue)
			criteria2.updateText();
		// 0x0010 = top 10 mode, 0x0020 = top, 0x0040 = percent, bits 7-15 = item count, 0x0001 = joined with OR
		top10  = (grbit & 0x0010) != 0;		
		// The mode, direction and count bits are read only in top-10 mode, so a non-top-10 record
		// leaves the earlier top, percent and count unchanged. A count field of 3 in bits 7-15
		// gives grbit 0x0180 and top10Count 3.
		if (top10)
		{
			top        = (grbit & 0x0020) != 0;
			percent    = (grbit & 0x0040) != 0;
			top10Count = (grbit & 0xff80) >> 7;
		}
		logicalAnd  = (grbit & 0x0001) == 0;
	}

	/**
	 * Returns the string length for a string operand and 0 otherwise. After reading, each known
	 * type has consumed eight bytes following the type and operator bytes.
	 */
	private int readOperand(BiffRecordReader reader, DOPER condition) throws Exception
	{
		int flen = 0;

		condition.type = reader.get();
		condition.operator = reader.get();
		switch (condition.type)
		{
			case DOPER.eNoValue:
			case DOPER.eRowCol:
			case DOPER.eEmpty:
			case DOPER.eNotEmpty:
				// These types carry no data, so their eight bytes are skipped.
				reader.skip(8);
				break;
			case 2:
				// RK-encoded number, stored as a plain number
				condition.value.setValue(reader.getRK());
				reader.skip(4);
				condition.type = DOPER.eNumber;
				break;
			case DOPER.eNumber:
				condition.value.setValue(reader.getDouble());
				break;
			case DOPER.eString:
				reader.skip(4);
				flen = reader.get();
				reader.skip(3);
				break;
			case DOPER.eBoolErr:
				// A zero flag byte means a boolean (value byte 1 is true). Otherwise the value
				// byte is an error code.
				if (reader.get() == 0)
					condition.value.setValue(reader.get() == 1);
				else
					condition.value.setExcelError(reader.get());
				reader.skip(6);
				break;
			default:
				break;
		}
		return flen;
	}

	private void setEmptyValues(boolean isClear)
	{
		emptyValues = isClear;
	}

	/**
	 * The filter is counted as on unless the handler reports its one default selection. The anchor
	 * is a one-cell range at the control's top-left cell and is inserted into the sheet. The list
	 * is marked stale so the next query rebuilds it.
	 */
	protected void attachShape(ComboBoxControl ctrl)
	{
		dropDown = ctrl;
		getFilter().setItems(this);
		filterActive = !getFilter().isSelectionOne();
		ObjectAnchor objectAnchor = (ObjectAnchor) dropDown.getClientAnchorReadOnly();
		columnRange.set(objectAnchor.getRow1(), objectAnchor.getCol1(), objectAnchor.getRow1(), objectAnchor.getCol1());
		anchor.init(columnRange);
		anchor.insertAnchor(getSheet(), false);
		markDirty();
	}

	protected void createShape(int row, int col)
	{
		// The control covers exactly one cell, from (row, col) to (row + 1, col + 1), and is
		// flagged not to move.
		ObjectAnchor objectAnchor = new ObjectAnchor();
		objectAnchor.setRow1(row);
		objectAnchor.setCol1(col);
		objectAnchor.setRow2(row + 1);
		objectAnchor.setCol2(col + 1);
		objectAnchor.m_bDontMove = true;
		ComboBoxControl ctrl = new ComboBoxControl(getSheet(), objectAnchor);
		ComboBoxControl.Model model = (ComboBoxControl.Model) ctrl.getModel();
		model.setType(2);
		// The model and handler are linked both ways so that either can reach the other.
		model.setHandler(handler);
		model.setUse3dShading(true);
		handler.setModel(model);
		// A record made a new drop-down after an insert or delete keeps its filter on.
		if (filterActive)
			model.setSelection(top10 ? 2 : 3, false);
		getSheet().getDrawingImpl().addShape(ctrl);
		((ShapeAnchor) ctrl.m_cd).setAlwaysLocked(true);
		attachShape(ctrl);
	}

	/**
	 * Does nothing without a drop-down. The anchor is deleted only if it was not already deleted
	 * along with its cells.
	 */
	protected void removeShape(boolean undo) throws LocalizedException
	{
		if (dropDown != null)
		{
			getSheet().getDrawingImpl().deleteShape(dropDown);
			dropDown = null;
			if (!anchorDeleted)
				anchor.deleteAnchor(getSheet(), undo);
		}
	}

	/**
	 * flen is written as given by the caller, ahead of the flags.
	 */
	protected void writeRecord(BiffRecordWriter writer, int flen) throws Exception
	{
		int cCriteria1;
		int cCriteria2;
		short grbit;

		// With neither criterion set and no top 10, no record is written at all.
		if (!top10 && (criteria1.type == 0) && (criteria2.type == 0))
			return;
		writer.start(158);
		writer.putShort((short) flen);
		grbit = 0x0000;
		// The low flag bit is set for OR, the reverse of logicalAnd, matching readRecord.
		if (!logicalAnd)
			grbit |= 0x0001;
		if (top10)
		{
			grbit |= 0x0010;
			if (top)
				grbit |= 0x0020;
			if (percent)
				grbit |= 0x0040;
			// The count is shifted into bits 7-15 and masked, so only its low nine bits survive.
			// For example, 10 gives 0x0500.
			grbit |= (top10Count << 7) & 0xff80;
		}
		else
		{
			// flags for criteria compared with '='
			if ((criteria1.type != 0) && (criteria1.operator == DOPER.eEqual))
				grbit |= 0x0004;
			if ((criteria2.type != 0) && (criteria2.operator == DOPER.eEqual))
				grbit |= 0x0008;
		}
		writer.putShort(grbit);
		// The operand headers are written before either string, and each string is prepared again
		// here because writeOperand only measured it.
		cCriteria1 = writeOperand(writer, criteria1);
		cCriteria2 = writeOperand(writer, criteria2);
		if (cCriteria1 > 0)
		{
			writer.clearPrepareString();
			writer.prepareString(criteria1.value.m_text);
			writer.writeString();
		}
		if (cCriteria2 > 0)
		{
			writer.clearPrepareString();
			writer.prepareString(criteria2.value.m_text);
			writer.writeString();
		}
		writer.write();
	}

	private int writeOperand(BiffRecordWriter writer, DOPER value) throws Exception
	{
		int length = 0;
		
		switch (value.type)
		{
			case DOPER.eNoValue:
				writer.putZeros(10);
				break;
			case DOPER.eRowCol:
			case DOPER.eEmpty:
			case DOPER.eNotEmpty:
				// Falls through into the string case after clearing the value, so these types are
				// written with a zero length byte.
				value.value.setEmpty();
			case DOPER.eString:
				writer.put((byte) value.type);
				writer.put((byte) value.operator);
				writer.putZeros(4);
				if (!value.value.isEmpty())
				{
					writer.clearPrepareString();
					length = writer.prepareString(value.value.m_text);
				}
				// The length returned by prepareString goes into a single byte.
				writer.put((byte) length);
				writer.putZeros(3);				
				break;
			case DOPER.eNumber:
				writer.put((byte) value.type);
				writer.put((byte) value.operator);
				writer.putDouble(value.value.m_nNumber);
				break;
			case DOPER.eBoolErr: {
				writer.put((byte) value.type);
				writer.put((byte) value.operator);
				boolean isError = value.value.isError();
				writer.put((byte) RecordWriterBase.b2i(isError));
				// The flag byte is 1 for an error and 0 for a boolean. It is followed by the error
				// code or the boolean as 0/1.
				writer.put( isError ? (byte) value.value.getExcelError() :
				(byte) RecordWriterBase.b2i(value.value.getLogical()));
				writer.putZeros(6);
				break;
			}
			default:
				break;
		}
		return length;
	}

	/**
	 * Walks the sorted list in runs of entries with equal formatted text, keeps the first of each
	 * run, deletes the rest and records the run length. For example, texts "a","a","b" leave
	 * values "a","b" and counts 2,1.
	 */
	private int[] collapseDuplicates()
	{
		PrimitiveArrays.IntArray		rowCounts = new PrimitiveArrays.IntArray();
		
		rowCounts.realloc(values.getSize());
		if (values.getSize() > 1)
		{
			int i = 0;
			while (i < values.getSize())
			{
				int start = i;
				CharBuffer uniqueItem = getItemText(i++);
				while ((i < values.getSize()) && (uniqueItem.compare(getGroup(), getItemText(i), true) == 0))
					i++;
				int count = i - start;
				if (count > 1)
				{
					values.delete(start + 1, count - 1);
					// The index is moved back by the number of deleted entries, so it points to
					// the first entry after the kept one.
					i -= (count - 1);
				}
				rowCounts.add(count);
			}
			rowCounts.shrink();
		}
		else
			rowCounts.add(values.getSize());
		return rowCounts.getArray();
	}
	
	/**
	 * Runs every column's criteria over the list again, so the rows that fail are hidden.
	 */
	private void criteriaChanged() throws LocalizedException
		{ autoFilter.filterRows(); }

	/**
	 * A top or bottom filter as a comparison with the column's N-th largest or smallest number,
	 * e.g. ">=30" for the top 2 of 5, 30, 12, 30; N is a percentage of the numbers when percent
	 * is set. Empty when the column holds no number.
	 */
	protected CellValue getTop10Threshold()
	{
		CellValue result = new CellValue();
		fillRange(columnRange);
		double[] numbers = new double[columnRange.getNrRows()];
		int size = 0;
		for (int row = columnRange.getRow1() + 1; row <= columnRange.getRow2(); row++)
		{
			CellValue cell = getSheet().getCell(row, columnRange.getCol1());
			if (cell != null && cell.isNumber())
				numbers[size++] = cell.m_nNumber;
		}
		if (size > 0)
		{
			double[] sorted = java.util.Arrays.copyOf(numbers, size);
			java.util.Arrays.sort(sorted);
			// The count is capped at the number of numbers. In percent mode, integer division can
			// give 0, so the count is raised to 1. For example, 10% of 7 numbers gives 0, which
			// becomes 1.
			int count = Math.min(sorted.length, percent ? Math.max(1, sorted.length * top10Count / 100) : top10Count);
			result.setText(top ? ">=" + sorted[sorted.length - count] : "<=" + sorted[count - 1]);
		}
		return result;
	}
	
	protected boolean isFilterOn()
		{ return filterActive; }
	
	protected void setCriteria1(short operator, String criteria) throws LocalizedException
		{ setCriteria(operator, criteria, false, (short) 0, null); }

	/**
	 * With operator "=", the text is kept literally. With any other operator, the text is parsed
	 * as a number when possible and kept as text otherwise. Empty text gives an empty value, which
	 * updateType turns into an empty, not-empty or row/column type.
	 */
	protected void setCriteria(short operator1, String criteria1, boolean and_or, short operator2, String criteria2) throws LocalizedException
	{
		resetCriteria(false);
		this.criteria1.operator = operator1;
		if ((criteria1 == null) || (criteria1.length() == 0))
			this.criteria1.value.setEmpty();
		else if (operator1 == DOPER.eEqual)
			this.criteria1.value.setText(criteria1);
		else if (!this.criteria1.value.stringToNumber(getGroup(), criteria1, null))
			this.criteria1.value.setText(criteria1);
		this.criteria1.updateType();
		this.criteria1.updateText();
		// Operator 0 means no second condition. criteria2 stays cleared from resetCriteria and the
		// join is treated as AND.
		if (operator2 == 0)
			this.logicalAnd = true;
		else
		{
			this.criteria2.operator = operator2;
			if ((criteria2 == null) || criteria2.equals(""))
				this.criteria2.value.setEmpty();
			else if (operator2 == DOPER.eEqual)
				this.criteria2.value.setText(criteria2);
			else if (!this.criteria2.value.stringToNumber(getGroup(), criteria2, null))
				this.criteria2.value.setText(criteria2);
			this.criteria2.updateType();
			this.criteria2.updateText();
			this.logicalAnd = and_or;
		}
		criteriaChanged();
	}
	
	/**
	 * Clears both criteria so that only the top/bottom rule applies, then turns the filter on and
	 * re-filters.
	 */
	protected void setTop10(boolean top, int criterion, boolean percent) throws LocalizedException
	{
		top10 = true;
		criteria1.clear();
		criteria2.clear();
		this.top = top;
		top10Count = criterion;
		this.percent = percent;
		filterActive = true;
		logicalAnd = true;
		criteriaChanged();
	}

	protected void resetFilter() throws LocalizedException
	{
		resetCriteria(true);
		criteriaChanged();
	}

	public DataTransferable getAPI()
	{
		if (api == null)
			api = new API();
		return api;
	}

	class DOPER extends ChartData
	{
		static final int		eNoValue = 0;
		static final int		eNumber = 4;
		static final int		eString = 6;
		static final int		eBoolErr = 8;
		static final int		eRowCol = 10;
		static final int		eEmpty = 12;
		static final int		eNotEmpty = 14;

		static final int		eEqual = 2;
		static final int		eNotEqual = 5;

		int			operator;
		int			type;
		CellValue	value  = new CellValue();
		CellValue	criteria = new CellValue();

		private final AutoFilterRecord	owner = AutoFilterRecord.this;

		public void clear()
		{
			operator = 0;
			type = 0;
			value.clear();
			criteria.clear();
		}

		public boolean isEmpty()
			{ return value.isEmpty(); }

		public CopyableContainer newInstance(CopyInfo ci)
		{
			// Builds the copy as an inner instance of the destination record, so its owner is the
			// copied record.
			return ((AutoFilterRecord) owner.getDstCopy(ci)).new DOPER();
		}

		public void copy(CopySource from, CopyInfo ci)
		{
			DOPER source = (DOPER) from;

			operator = source.operator;
			type     = source.type;
			value.copy(source.value);
			criteria.copy(source.criteria);
		}
		
		/**
		 * An empty value picks its type from the operator: "=" gives eEmpty, "<>" gives eNotEmpty,
		 * and any other operator gives eRowCol. A non-empty value is classified by its cell type.
		 */
		protected void updateType()
		{
			if (value.isEmpty())
			{
				if (operator == eEqual)
					type = eEmpty;
				else if (operator == eNotEqual)
					type = eNotEmpty;
				else
					type = eRowCol;
				return;
			}
			switch (value.getType())
			{
				case 1:
					type = eNumber;
					break;
				case 3:
				case 4:
					type = eBoolErr;
					break;
				default:
					type = eString;
			}
		}

		/**
		 * Builds the display text as operator symbol plus value text. For example, operator 4 with
		 * value 30 gives ">30".
		 */
		protected void updateText()
		{
			CharBuffer criteria = new CharBuffer();
			
			value.getText(criteria, owner.getGroup());
			if (operator != 0)
				criteria.insert(operatorSymbols[operator], 0);
			this.criteria.setValue(criteria);					
		}
	}

	public class Anchor extends RangeAnchor
	{
		private final AutoFilterRecord	owner = AutoFilterRecord.this;

		protected void beforeDelete()
			{ anchorDeleted = true; }

		/**
		 * The anchor dies only when the base rule agrees and the cell flags include bit 4.
		 */
		public boolean diesWithCells(short whichCells)
			{ return super.diesWithCells(whichCells) && ((whichCells & 4) != 0); }

		public CellAnchor getClonedAnchor(CopyInfo ci)
		{
			// On undo the same anchor is kept. Otherwise the anchor of the record at the same
			// position in the destination sheet's filter is used.
			return ci.isUndo() ? this : ((CopyOptions) ci).getDstSheet().getDataFilter().getItem(owner.autoFilter.indexOf(owner)).anchor;
		}

		Anchor(Worksheet sheet)
			{ super(sheet, 0, 0, 0, 0, eAutoFilter, 254); }
	}

	protected class API extends ChartData implements DataTransferable
	{
		private FormatGroup	parser;
		private final short[] filterOpOut = new short[1];
		private final String[] filterStrOut = new String[1];
		private final AutoFilterRecord	owner = AutoFilterRecord.this;

		public final void getLock()
		{
			owner.getSheet().getLock();
		}
	
		public final void releaseLock()
		{
			owner.getSheet().releaseLock();
		}

		protected AutoFilterRecord getOwner()
			{ return owner; }
	
		public void apply(boolean top, int number, boolean percentage) throws LocalizedException
		{
			getLock();
			try
			{
				apply(Integer.toString(number), top ? percentage ? EOperator.eTop10Percent
																						 : EOperator.eTop10Items
															  : percentage ? EOperator.eBottom10Percent
															               : EOperator.eBottom10Items, null);
			}
			finally
			{
				releaseLock();
			}
		}

		/**
		 * The first operator token clipped from the start decides the operator, with "=" as the
		 * default. Whatever the parser holds afterwards is returned as the value. For example,
		 * ">=30" matches index 1 and yields operator 6.
		 */
		private void parseCriteria(String criteria, short[] comparison, String[] value)
		{
			if (parser == null)
				parser = new FormatGroup(owner.getGroup());
			parser.init(criteria);
			int value2 = DOPER.eEqual;
			for (short i = 0; i < operatorCodes.length; i++)
			{
				if (parser.clipToken(operatorCodes[i]))
				{
					value2 = operatorValues[i];
					break;
				}
			}
			comparison[0] = (short) value2;
			value[0] = parser.getString();
		}

		/**
		 * Empty or null input yields 0, meaning no condition. That is the operator2 value
		 * setCriteria treats as "no second criterion".
		 */
		public short getFilterOp(String criteria)
		{
			getLock();
			if ((criteria == null) || (criteria.length() == 0))
			{
				releaseLock();
				return 0;
			}
			parseCriteria(criteria, filterOpOut, filterStrOut);
			short result = filterOpOut[0];
			releaseLock();
			return result;
		}

		public String getFilterStr(String criteria)
		{
			getLock();
			if ((criteria == null) || (criteria.length() == 0))
			{
				releaseLock();
				return null;
			}
			parseCriteria(criteria, filterOpOut, filterStrOut);
			String result = filterStrOut[0];
			releaseLock();
			return result;
		}

		/**
		 * AND and OR set custom criteria. Any other operator is a top/bottom rule, whose criterion
		 * must have no operator or "=" and must be a whole number from 1 to 500. An empty string
		 * keeps the default of 10.
		 */
		public void apply(String criteria1, EOperator operator, String criteria2) throws LocalizedException
		{
			getLock();
			try
			{
				boolean filter_logicAnd;
				short filter_op1;
				short filter_op2;
				String filter_expr1;
				String filter_expr2;
				filter_op1   = getFilterOp(criteria1);
				filter_op2   = getFilterOp(criteria2);
				filter_expr1 = getFilterStr(criteria1);
				filter_expr2 = getFilterStr(criteria2);

				if ((operator == EOperator.eAnd) || (operator == EOperator.eOr))
				{
					filter_logicAnd = (operator == EOperator.eAnd);
					owner.getShapeModel().setSelection(3, true);
					owner.setCriteria(filter_op1, filter_expr1, filter_logicAnd, filter_op2, filter_expr2);
				}
				else
				{
					if (filter_op1 != DOPER.eEqual && filter_op1 != 0)
						throw new SheetErrors(SheetErrors.eGeneric);

					int number = 10;
				
					if (filter_expr1 != null)
					{
						// parseInt throws NumberFormatException for non-numeric text. That
						// exception is not a SheetErrors.
						if (filter_expr1.length() > 0) number = Integer.parseInt(filter_expr1, 10);
						if (number < 1 || number > 500)
						throw new SheetErrors(SheetErrors.eGeneric);
					}

					boolean top10;		// true = TOP 10 Items, false = Bottom 10 Items
					boolean percent;	// true = Percent, false = Number of items

					top10 = ((operator == EOperator.eTop10Items) || (operator == EOperator.eTop10Percent));
					percent = ((operator == EOperator.eTop10Percent) || (operator == EOperator.eBottom10Percent));

					owner.getShapeModel().setSelection(2, true);
					owner.setTop10(top10, number, percent);
				}
			}
			finally
			{
				releaseLock();
			}
		}
	
		public void apply(String criteria) throws LocalizedException
		{
			apply(criteria, EOperator.eAnd, null);
		}
	
		public String getCriteria1()
		{
			getLock();
			String result = null;
			if (!owner.getCriteria1Operand().criteria.isEmpty())
				result = owner.getCriteria1Operand().criteria.m_text.toString();
			releaseLock();
			return result;
		}
	
		public String getCriteria2()
		{
			getLock();
			String result = null;
			if (!owner.getCriteria2Operand().criteria.isEmpty())
				result = owner.getCriteria2Operand().criteria.m_text.toString();
			releaseLock();
			return result;
		}
	
		/**
		 * The inverse of the choices made in apply.
		 */
		public EOperator getOperator()
		{
			getLock();
			EOperator result;
			if (!owner.isTop10())
				result = owner.isLogicalAnd() ? EOperator.eAnd
											  : EOperator.eOr;
			else if (!owner.isTop())
				result = owner.isPercent() ? EOperator.eBottom10Percent 
										   : EOperator.eBottom10Items;
			else
				result = owner.isPercent() ? EOperator.eTop10Percent
										   : EOperator.eTop10Items;
			releaseLock();
			return result;
		}
	
		public String getName()
		{
			getLock();
			String result = getOwner().getDisplayText();
			releaseLock();
			return result;
		}
	
		public int getNumUniqueValues()
		{
			getLock();
			int result = getOwner().getCriteriaCount();
			releaseLock();
			return result;
		}
	
		public int getTop10Criteria()
		{
			getLock();
			int result = owner.top10Count;
			releaseLock();
			return result;
		}
	
		public String getUniqueValue(int index)
		{
			getLock();
			// Formats into the record's shared buffer, then copies it to a String before the lock
			// is released.
			owner.getItem(index).getFormattedText(owner.formatted, owner.getGroup());
			String result = owner.formatted.toString();
			releaseLock();
			return result;
		}
	
		public boolean isOn()
		{
			getLock();
			boolean result = owner.filterActive;
			releaseLock();
			return result;
		}
	
		public void showAll() throws LocalizedException
		{
			getLock();
			// Selection 1 is the drop-down's show-all state. The criteria are then reset and rows
			// re-filtered.
			owner.getShapeModel().setSelection(1, false);
			getOwner().resetFilter();
			releaseLock();
		}
	}
}
