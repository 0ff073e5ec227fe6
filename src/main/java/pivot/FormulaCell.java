/*
 * Models one header line of a pivot table layout: a row of PivotItem2 tokens, a type and option
 * bits, from which it orders itself among other lines and writes its labels and values into a
 * worksheet strip. The seven-argument constructor turns type 13, 14 or any nonzero other type into
 * flag 2048, 8192, 1024 or 512, and those bits pick the branch taken by compare, writeValues and
 * linkNode. compare and compareOrder give an order that never returns 0. writeValues draws one row
 * or column of a CellRange2, chosen by index and rowPart, and hands plain token lines to
 * fillCells.
 */
package pivot;

import util.MathUtil;

import sheet.CellStyle;
import sheet.Worksheet;
import sheet.CellRange2;

import app.binary.CopyableIndexedObject;
import app.binary.CopyableContainer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.FormatFlag;
import app.binary.ItemArray;
import app.binary.ResourceBase;
import app.binary.SparseArray;

public class FormulaCell extends CopyableIndexedObject
{
	/**
	 * Items for each level of the line; token i is written at offset i along the strip and
	 * compared position by position in compare.
	 */
	private final PivotItem2.Array tokens = new PivotItem2.Array();
	/**
	 * Reused label buffer, re-initialised before every text write in writeValues.
	 */
	private app.binary.CharBuffer charBuffer = new app.binary.CharBuffer();
	/**
	 * writeValues treats 1 as a plain total and, for other function types, passes type minus 2 to
	 * getFunctionName or getFunctionFormat; 0, 13 and 14 pick special branches.
	 */
	private short type;
	private int row;
	private boolean leading;
	private int count;
	private int format;
	/**
	 * Bit set kept by setFlag; bits 0x0200 to 0x4000 are read through hasFlag and decide the
	 * branches of compare and writeValues.
	 */
	private int options;
	private boolean done;
	private long address;
	/**
	 * Two separate chains built by linkNode: cells with flag 1024 are pushed onto previous, all
	 * others onto next.
	 */
	private FormulaCell next;
	private FormulaCell previous;
	private boolean colFlag;
	private boolean hasFormat;
	private boolean fromBook;
	private int refIndex;
	private int column;
	
	/**
	 * Maps offset n to n + 2 for n from 0 to 10, so lookupType gives a type whose value minus 2 is
	 * the function index used in writeValues; other offsets throw ArrayIndexOutOfBoundsException.
	 */
	private static final short[] lookupTable = {
		2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
	};

	/**
	 * Preallocates room for count tokens; refIndex and column start at -1 and both link fields
	 * start empty.
	 */
	private FormulaCell(int row, short type, int count, long address)
	{
		tokens.preAllocate(count);
		this.row = row;
		this.count = count;
		this.type = type;
		this.address = address;
		this.next = null;
		this.previous = null;
		this.done = false;
		this.leading = false;
		this.refIndex = -1;
		this.column = -1;
	}
	
	FormulaCell(int row, short type, int cnt)
	{
		this(row, type, cnt, 0);
	}
	
	/**
	 * Type 0 sets no kind flag, 13 sets 2048, 14 sets 8192, and any other type sets 1024 when
	 * nameRef is true, else 512. When hasFlag4096 is true, holder becomes the format, which
	 * writeValues and matchesLayout use as the data area summary index.
	 */
	FormulaCell(long address, boolean topCell, boolean nameRef, short type,
			int lastParam, boolean hasFlag4096, int holder)
	{
		this(0, type, lastParam, address);
		setFlag4096(hasFlag4096);
		if (hasFlag4096)
			setFormat(holder);
		setLeading(topCell);
		switch (type) {
			case 0:
				break;
			case 13:
				setFlag2048(true);
				break;
			case 14:
				setFlag8192(true);
				break;
			default:
				if (nameRef)
					setFlag1024(true);
				else
					setFlag512(true);
		}
	}
	private FormulaCell()
	{
		
	}

	/**
	 * Part of the copy protocol: returns an empty cell that sharedCopy then fills.
	 */
	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new FormulaCell();
	}
	
	/**
	 * Copies only row, type, count, options and format, then the base state, then shares the
	 * source tokens through a shallow copy; links, address, leading, done and column keep the
	 * values left by the no-argument constructor.
	 */
	public void sharedCopy(CopySource source, CopyInfo info)
	{
		FormulaCell cell = (FormulaCell)source;
		this.row = cell.row;
		this.type = cell.type;
		this.count = cell.count;
		this.options = cell.options;
		this.format = cell.format;
		super.sharedCopy(source, info);
		tokens.shallowCopy(cell.tokens, info);
	}
	
	protected static short lookupType(int offset)
	{
		return lookupTable[offset];
	}
	protected final boolean isDone()
	{
		return done;
	}
	protected final void markDone()
	{
		done = true;
	}
	protected final boolean isLeading()
	{
		return leading;
	}
	protected final void setLeading(boolean value)
	{
		leading = value;
	}
	protected boolean getHasFormat()
	{
		return hasFormat;
	}
	protected void setHasFormat(boolean value)
	{
		hasFormat = value;
	}
	protected boolean isColFlag()
	{
		return colFlag;
	}
	protected void setColFlag(boolean value)
	{
		colFlag = value;
	}
	protected int getRefIndex()
	{
		return refIndex;
	}
	protected void setRefIndex(int value)
	{
		refIndex = value;
	}
	protected boolean isFromBook()
	{
		return fromBook;
	}
	protected void setFromBook(boolean value)
	{
		fromBook = value;
	}
	protected final FormulaCell getNext()
	{
		return next;
	}
	protected final FormulaCell getPrevious()
	{
		return previous;
	}
	/**
	 * Inserts node right next to this cell in one of two chains, chosen by flag 1024 on node; a
	 * node inserted later sits nearer this cell than earlier ones.
	 */
	protected final void linkNode(FormulaCell node)
	{
		if (node.hasFlag1024()) {
			node.previous = previous;
			previous = node;
		} else {
			node.next = next;
			next = node;
		}
	}
	protected final boolean isZeroType()
	{
		return type == 0;
	}
	protected final void setFormat(int value)
	{
		format = value;
	}
	protected final void setColumn(int value)
	{
		column = value;
	}
	protected final void setFlag512(boolean value)
	{
		setFlag(value, 0x0200);
	}
	protected final void setFlag1024(boolean value)
	{
		setFlag(value, 0x0400);
	}
	protected final void setFlag2048(boolean value)
	{
		setFlag(value, 0x0800);
	}
	protected final void setFlag4096(boolean value)
	{
		setFlag(value, 0x1000);
	}
	protected final void setFlag8192(boolean value)
	{
		setFlag(value, 0x2000);
	}
	protected final void setFlag16384(boolean value)
	{
		setFlag(value, 0x4000);
	}
	protected final void setOptions(int value)
	{
		options = value;
	}
	protected final int getFormat()
	{
		return format;
	}
	protected final int getColumn()
	{
		return column;
	}
	protected final boolean isArrayRef()
	{
		// True when bit 0x0200 is set and 0x0800 is not; through the seven-argument constructor
		// that means a type other than 0, 13 and 14 with nameRef false.
		return hasFlag(0x0200) && !hasFlag(0x0800);
	}
	protected final boolean hasFlag1024()
	{
		return hasFlag(0x0400);
	}
	protected final boolean hasFlag2048()
	{
		return hasFlag(0x0800);
	}
	protected final boolean hasFlag4096()
	{
		return hasFlag(0x1000);
	}
	protected final boolean hasFlag8192()
	{
		return hasFlag(0x2000);
	}
	protected final int getOptions()
	{
		return options;
	}
	protected void setRow(int value)
	{
		row = value;
	}
	protected int getRow()
	{
		return row;
	}
	protected int getCount()
	{
		return count;
	}
	protected int getEffectiveCount()
	{
		// Type 13 lines report zero levels whatever count holds.
		return (type == 13)? 0 : count;
	}
	protected static short typeCodeOf(short value, boolean flag1024)
	{
		// Coarse class used as the third key in compareOrder: 0 stays 0, 13 becomes 4, 14 becomes
		// 2, and any other type becomes 3 with flag 1024 or 1 without.
		switch (value) {
			case 0:
				return 0;
			case 13:
				return 4;
			case 14:
				return 2;
			default:
				return flag1024?(short) 3 : (short) 1;
		}
	}
	protected short getTypeCode()
	{
		return typeCodeOf(type, hasFlag1024());
	}

	/** True for the line of a subtotal, which typeCodeOf codes 1 or 3. */
	protected boolean isSubtotal()
	{
		short code = getTypeCode();
		return code == 1 || code == 3;
	}
	/**
	 * Sets or clears the given mask in options without touching other bits.
	 */
	private void setFlag(boolean bit, int flag)
	{
		if (bit)
			options |= flag;
		else
			options &= ~flag;
	}
	protected boolean hasFlag(int flag)
	{
		return (options & flag) != 0;
	
	}

	/**
	 * Typed ItemArray of cells; setItems keeps a FormulaCell view of the backing array so getItem
	 * needs no cast.
	 */
	public static class Array extends ItemArray
	{
		public Array()
		{
			super(FormulaCell.class);
		}
		private FormulaCell[] items;
		protected CopyableContainer sharedNewInstance(CopyInfo info)
		{
			return new Array();
		}
		protected void setItems(Object[] objects)
		{
			super.setItems(objects);
			items = (FormulaCell[]) objects;
		}
		protected FormulaCell getItem(int index)
		{
			return items[index];
		}
	}
	
	/**
	 * Tie-breaker that never returns 0: leading cells come first, and between two leading cells
	 * the smaller count comes first. Otherwise the larger count comes first, then the smaller type
	 * code, then the smaller type, and finally format, where equal formats give 1. Example: counts
	 * 3 and 2, neither leading, give sub = 1 and -1, so the three-level line sorts first.
	 */
	private int compareOrder(FormulaCell node)
	{
		if (leading && node.leading)
			return getCount() - node.getCount() >= 0 ? 1 : -1;
		else if (leading)
			return 0 - 1;
		else if (node.leading)
			return 0 + 1;
		int sub = getCount() - node.getCount();
		if (sub < 0)
			return 0 + 1;
		else if (sub > 0)
			return 0 - 1;
		sub = getTypeCode() - node.getTypeCode();
		if (sub < 0)
			return 0 - 1;
		else if (sub > 0)
			return 0 + 1;
		sub = getType() - node.getType();
		if (sub < 0)
			return 0 - 1;
		else if (sub > 0)
			return 0 + 1;
		return getFormat() - node.getFormat() >= 0 ? 1 : -1;
	}
	
	/**
	 * Sorts lines in three groups: lines with neither flag 2048 nor 1024 first, then flag 1024
	 * lines, then flag 2048 lines, which go straight to compareOrder. Flag 1024 lines are ordered
	 * by the legacy index of their last token, then type, then format, with ties giving 1, so this
	 * method never returns 0 either.
	 */
	public int compare(CopySource source)
	{
		FormulaCell node = (FormulaCell)source;
		if (this.hasFlag2048() && node.hasFlag2048())
			return compareOrder(node);
		else if (this.hasFlag2048())
			return 0 + 1;
		else if (node.hasFlag2048())
			return 0 - 1;
		else if (this.hasFlag1024() && node.hasFlag1024()) {
			int sub = this.tokens.getItem2(this.getCount() - 1).getLegacyNewIndex()
					- node.tokens.getItem2(node.getCount() - 1).getLegacyNewIndex();
			if (sub < 0)
				return 0 - 1;
			else if (sub > 0)
				return 0 + 1;
			sub = this.getType() - node.getType();
			if (sub < 0)
				return 0 - 1;
			else if (sub > 0)
				return 0 + 1;
			return this.getFormat() >= node.getFormat() ? 1 : -1;
		} else if (this.hasFlag1024())
			return 0 + 1;
		else if (node.hasFlag1024())
			return 0 - 1;
		// Remaining lines compare token by token; with flag 4096 on this line, the walk stops at
		// the count of whichever line is an array reference whose count does not exceed its
		// column, else at the smaller count. Example: counts 4 and 2, neither limited, compare
		// tokens 0 and 1 only.
		int len = this.tokens.getSize();
		if (this.hasFlag4096()) {
			if (this.isArrayRef() && this.getCount() <= this.getColumn())
				len = this.getCount();
			else if (node.isArrayRef()
					&& node.getCount() <= node.getColumn())
				len = node.getCount();
			else
				len = MathUtil.min(this.getCount(), node.getCount());
		}
		for (int i = 0; i < len; i++) {
			PivotItem2 item = this.tokens.getItem2(i);
			PivotItem2 item2 = node.tokens.getItem2(i);
			// No line reaching here has flag 1024, so a null token sorts before a non-null one and
			// two nulls are skipped.
			if (item.isNullItem() && item2.isNullItem())
				continue;
			else if (item.isNullItem())
				return this.hasFlag1024() ? 0 + 1 : 0 - 1;
			else if (item2.isNullItem())
				return node.hasFlag1024() ? 0 - 1 : 0 + 1;
			int sub = item.getLegacyNewIndex()
					- item2.getLegacyNewIndex();
			if (sub < 0)
				return 0 - 1;
			else if (sub > 0)
				return 0 + 1;
		}
		// All compared tokens matched, so the order falls back to count, type and format.
		return compareOrder(node);
	}
	/**
	 * Writes one strip of range: with rowPart, column col1 + index from row1 to row2, otherwise
	 * row row1 + index from col1 to col2. Offsets in [head, tail) get the token at that offset,
	 * the rest are blanked with their base style. Example: rowPart, rows 10 to 13, head 1, tail 3
	 * fill rows 11 and 12 with tokens 1 and 2 and blank rows 10 and 13.
	 */
	private void fillCells(int index, PivotTable2 table, Worksheet sheet, CellRange2 range, boolean rowPart, int head, int tail)
	{
		StyleProvider styleObj = table.getStyleProvider();
		int start1 = range.getRow1() + (rowPart ? 0 : index);
		int last1 = rowPart ? range.getRow2() : start1;
		int start2 = range.getCol1() + (rowPart ? index : 0);
		int last2 = rowPart ? start2 : range.getCol2();
		for (int row = start1; row <= last1; row++) {
			for (int col = start2; col <= last2; col++) {
				int offset = rowPart ? row - start1 : col - start2;
				if (offset >= head && offset < tail){
					// Cells beyond row 65535 or column 255 inside the head-tail window are skipped
					// and not written at all.
					if (row <= 65535 && col <= 255) {
						PivotItem2 item = this.getToken(offset);
						if (item.isNullItem())
							sheet.setTextAndFormat(row, col, null, table.getStyleProvider().getCellStyle(row, col), false);
						else if (item.isSummary()) {
							Summary summary = (Summary)item;
							CellStyle style = table.getStyleProvider().getCellStyle(row, col);
							sheet.setTextAndFormat(row, col, summary.getName(), style, false);
						} else {
							PivotFieldItem field = (PivotFieldItem)item;
							if (field.hasName()) {
								CellStyle style =table.getStyleProvider().getCellStyle(row, col);
								sheet.setTextAndFormat(row, col, field.getName(), style, false);
							} else {
								// Unnamed field items show their source value, formatted by its
								// kind.
								PivotItem3 pivotItem = field.getSourceRef();
								if (pivotItem instanceof DateTimeValue) {
									double value = pivotItem.getDefaultValue();
									// A date-time value takes a built-in format only when its
									// field uses the book's default format: below 1.0 takes format
									// 19, a whole number such as 45000.0 takes 14, and a value
									// with a fraction such as 45000.5 takes 22; a field with its
									// own format keeps it.
									if (value < 1.0) {
										// time only
										FormatFlag format = field.getFields().getNumberFormat();
										if (format == table.getBook().getDefaultValueFormat()) {
											format = table.getBook().getValueFormat(19);
										}
										CellStyle style = table.getStyleProvider().getFormattedCellStyle(row, col, format);
										sheet.setNumberAndFormat(row, col, pivotItem.getDefaultValue(), style, false);
									} else if (Math.IEEEremainder(value, 1.0) == 0.0) {
										// whole days
										FormatFlag format = field.getFields().getNumberFormat();
										if (format == table.getBook().getDefaultValueFormat()) {
											format = table.getBook().getValueFormat(14);
										}
										CellStyle style = table.getStyleProvider().getFormattedCellStyle(row, col, format);
										sheet.setNumberAndFormat(row, col, pivotItem.getDefaultValue(), style, false);
									} else {
										// date and time
										FormatFlag format = field.getFields().getNumberFormat();
										if (format == table.getBook().getDefaultValueFormat()) {
											format = table.getBook().getValueFormat(22);
										}
										CellStyle style = table.getStyleProvider().getFormattedCellStyle(row, col, format);
										sheet.setNumberAndFormat(row, col, pivotItem.getDefaultValue(), style, false);
									}
								} else if (pivotItem.isNumeric()) {
									CellStyle style = table.getStyleProvider().getFormattedCellStyle(row, col, field.getFields().getNumberFormat());
									sheet.setNumberAndFormat(row, col, pivotItem.getDefaultValue(), style, false);
								} else {
									CellStyle style = table.getStyleProvider().getCellStyle(row, col);
									sheet.setTextAndFormat(row, col, item.getName(), style, false);
								}
							}
						}
					}
				} else
					sheet.setTextAndFormat(row, col, null, styleObj.getCellStyle(row, col), false);
			}
		}
		
	}
	/**
	 * Draws this line into strip index of range, laid out as in fillCells, and writes nothing when
	 * colFlag is set. Lines with flag 2048, or type 0 with no levels, put a label in the first
	 * cell; array references and flag 1024 lines put one label at their own level; flag 8192 lines
	 * blank the strip; all other lines write their tokens.
	 */
	protected void writeValues(int index, PivotTable2 table, CellRange2 range, boolean rowPart)
	{
		Worksheet sheet = table.getSheet();
		StyleProvider styleObj = table.getStyleProvider();
		CellStyle style;
		if (!this.isColFlag()) {
			if (this.hasFlag2048() || (this.isZeroType() && this.getCount() == 0)) {
				String text;
				int start1 = range.getRow1() + (rowPart ? 0 : index);
				int last1 = rowPart ? range.getRow2() : start1;
				int start2 = range.getCol1() + (rowPart ? index : 0);
				int last2 = rowPart ? start2 : range.getCol2();
				for (int row = start1; row <= last1; row++) {
					for (int col = start2; col <= last2; col++) {
						if (row <= 65535 && col <= 255) {
							if (rowPart ? row - start1 == 0 : col - start2 == 0) {
								if (this.hasFlag4096()) {
									Summary summary = table.getDataArea().getSummary(this.getFormat());
									// With flag 4096 the label wraps the name of the data summary
									// chosen by format in the summary total format.
									text = ResourceBase.formatString(table.getSummaryTotalFormat(), summary.buildName(true).toString());
								} else if (this.isZeroType())
									text = table.getTotalLabel();
								 else
									text = table.dataName();
								this.charBuffer.init(text);
								style = styleObj.getCellStyle(row, col);
								sheet.setTextAndFormat(row, col, this.charBuffer, style, false);
							} else
								sheet.setTextAndFormat(row, col, null, styleObj.getCellStyle(row, col), false);
						}
					}
				}
			} else if (this.isArrayRef() || this.hasFlag1024()) {
				// The label's level: the last level for flag 1024 lines, the row field for array
				// references.
				int index2 = this.hasFlag1024() ? this.getCount() - 1 : this.getRow();
				PivotItem2 item = this.getToken(index2);
				String text;
				int start1 = range.getRow1() + (rowPart ? 0 : index);
				int last1 = rowPart ? range.getRow2() : start1;
				int start2 = range.getCol1() + (rowPart ? index : 0);
				int last2 = rowPart ? start2 : range.getCol2();
				for (int row = start1; row <= last1; row++) {
					for (int col = start2; col <= last2; col++) {
						if (rowPart ? row - start1 == index2 : col - start2 == index2) {
							if (row <= 65535 && col <= 255) {
								if (this.hasFlag4096()) {
									Summary summary = table.getDataArea().getSummary(this.getFormat());
									// flag records whether a Summary token lies before the label
									// level; it is searched only for array references.
									boolean flag = false;
									if (this.isArrayRef())
										for (int i = 0; i < index2; i++)
											if (this.getToken(i) instanceof Summary) {
												flag = true;
												break;
											}
									if (flag) {
										if (this.getType() == 1) {
											text = ((PivotFieldItem)item).getFields().getSubtotalName();
											if (text == null)
												text = ResourceBase.formatString(table.getTotalFormat(), item.getName().toString());
										} else {
											text = ((PivotFieldItem)item).getFields().getSubtotalName();
											if (text == null)
												text = ResourceBase.formatString(
														table.getItemSummaryFormat(), item.getName().toString()
														, table.getFunctionName(this.getType() - 2));
										}
									} else if (this.getType() == 1)
										text = ResourceBase.formatString(table.getItemSummaryFormat(), item.getName().toString(), summary.buildName(true).toString());
									else {
										// Without an earlier Summary, a function line names the
										// function applied to the summary's sum, then joins it
										// with the item name.
										String s1 = ResourceBase.formatString(table.getFunctionFormat((short)(this.type - 2)), summary.getSum().getName().toString());
										text = ResourceBase.formatString(table.getItemSummaryFormat(), item.getName().toString(), s1);
									}
								} else {
									// Type 1 uses the field's own subtotal name when set, else the
									// total format; other types join the item name with the
									// function name for type minus 2.
									switch (this.getType()) {
										case 1:
											text = ((PivotFieldItem)item).getFields().getSubtotalName();
											if (text == null)
												text = ResourceBase.formatString(table.getTotalFormat(), item.getName().toString());
											break;
										default:
											text = ResourceBase.formatString(table.getSubtotalFormat(), item.getName().toString(), table.getFunctionName(this.getType() - 2));
									}
								}
								this.charBuffer.init(text);
								style = styleObj.getCellStyle(row, col);
								sheet.setTextAndFormat(row, col, this.charBuffer, style, false);
							}
						} else
							sheet.setTextAndFormat(row, col, null, styleObj.getCellStyle(row, col), false);
					}
				}
			} else if (this.hasFlag8192()) {
				int start1 = range.getRow1() + (rowPart ? 0 : index);
				int last1 = rowPart ? range.getRow2() : start1;
				int start2 = range.getCol1() + (rowPart ? index : 0);
				int last2 = rowPart ? start2 : range.getCol2();
				for (int row = start1; row <= last1; row++)
					for (int col = start2; col <= last2; col++) {
						sheet.setTextAndFormat(row, col, null, styleObj.getCellStyle(row, col), false);
					}
			} else {
				// Plain lines write levels from row up to count; with flag 4096 a second pass
				// rewrites the strip with the upper bound raised to the number of tokens, so
				// tokens past count are shown too.
				this.fillCells(index, table, sheet, range, rowPart, this.getRow(), this.getCount());
				if (this.hasFlag4096())
					this.fillCells(index, table, sheet, range, rowPart, this.getRow(), this.getTokenCount());
			}
		}
	}
	
	protected int getTokenCount()
	{
		return tokens.getSize();
	}
	
	protected void addToken(PivotItem2 item)
	{
		tokens.add(item);
	}
	
	protected PivotItem2 getToken(int offset)
	{
		return tokens.getItem2(offset);
	}
	
	/**
	 * Sparse typed array of PivotItem2 slots, with a cast view kept in step by setItems.
	 */
	public static class Record extends SparseArray
	{

		public Record()
		{
			super(PivotItem2.class);
		}
		private PivotItem2[] items;
		public CopyableContainer newInstance(CopyInfo info)
		{
			return new Record();
		}
		protected void setItems(Object[] objects)
		{
			super.setItems(objects);
			items = (PivotItem2[]) objects;
		}
		protected PivotItem2 getItem(int index)
		{
			return items[index];
		}
		protected void copyFrom(Record node)
		{
			// Copies slots from node from the last index down to 0, so this record's own size sets
			// how many are copied.
			for (int i = this.getSize(); --i >= 0;)
				this.setObject(i, node.getObject(i));
		}
	}
	
	protected long getAddress()
	{
		return address;
	}
	
	protected short getType()
	{
		return type;
	}
	
	protected boolean isSimple()
	{
		// True only for type 0 lines that are neither leading nor marked as from the book.
		return isZeroType() && !isLeading() && !isFromBook();
	}
	
	/**
	 * Checks the first count tokens against a layout: where current has an entry, field tokens
	 * must be that entry unless it is null, and other tokens must be given; past current, Summary
	 * tokens must be given and the rest must be null items. Example: count 2, current [A, null]
	 * and tokens [A, B] match.
	 */
	protected boolean matchesLayout(Summary given, PivotFieldItem.Array current,
			boolean flag)
	{
		int i;
		for (i = 0; i < count; i++) {
			PivotItem2 item = getToken(i);
			if (i < current.getSize()?(item instanceof PivotFieldItem?(current.getItemAt(i) != null
								&& item != current.getItemAt(i)):(item != given))
						:(item instanceof Summary ?(item != given):(!item.isNullItem())))
				break;
		}
		// A full match of an array reference is decided further: with flag, by whether the data
		// area summary at format is given, else by the first Summary token at or after count; when
		// none is found the result stays true.
		if (i == count && isArrayRef())
			if (flag)
				return given.getPivotTable().getDataArea().getSummary(getFormat()) == given;
			else
				for (int j = count; j < getTokenCount(); j++)
					if (getToken(j).isSummary())
						return getToken(j) == given;
		return i == count;
	}
}
