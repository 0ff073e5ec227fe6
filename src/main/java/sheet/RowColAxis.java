/*
 * Lets range and position code be written once and run along either the row or the column axis.
 * ROWS and COLUMNS are the two anonymous subclasses: each abstract method in ROWS forwards to the
 * row variant of a CellReference, CellPosition, CellRange3 or CellRange2 method, and COLUMNS
 * forwards to the matching column variant. other() flips between them, so a caller holding one
 * axis can reach the crossing one without testing isRows(). Read-only queries take CellRange3,
 * while the setters, check and reset take CellRange2.
 */
package sheet;

import app.binary.LocalizedException;

/**
 * Enum-like class
 */
public abstract class RowColAxis
{
	/** The <tt>ROWS</tt> axis **/
	public static final RowColAxis ROWS = new RowColAxis()
	{
		@Override
		public boolean isRows()
		{
			return true;
		}

		@Override
		public RowColAxis other()
		{
			// COLUMNS is read when this method runs, not while ROWS is being built, so this
			// forward reference yields the column axis once class initialization has finished.
			return COLUMNS;
		}

		@Override
		int getIndex(CellReference ref)
		{
			return ref.getRow();
		}

		@Override
		boolean isInvalid(CellReference ref)
		{
			return ref.isRowInvalid();
		}

		@Override
		int advance(CellPosition pos, int n)
		{
			return pos.addRow(n);
		}

		@Override
		int decrement(CellPosition pos)
		{
			return pos.decRow();
		}

		@Override
		int increment(CellPosition pos)
		{
			return pos.incRow();
		}

		@Override
		void setIndex(CellPosition pos, int value)
		{
			pos.setRow(value);
		}

		@Override
		boolean isWithin(CellRange3 range, int row1, int row2)
		{
			return range.isWithinRows(row1, row2);
		}

		@Override
		int getFirst(CellRange3 range)
		{
			return range.getRow1();
		}

		@Override
		int getLast(CellRange3 range)
		{
			return range.getRow2();
		}

		@Override
		int getCount(CellRange3 range)
		{
			return range.getNrRows();
		}

		@Override
		boolean isSingle(CellRange3 range)
		{
			return range.isSingleRow();
		}

		@Override
		boolean isWhole(CellRange3 range)
		{
			return range.isWholeRows();
		}

		@Override
		void check(CellRange2 range, int row1, int row2) throws LocalizedException
		{
			range.checkRows(row1, row2);
		}

		@Override
		void setFirst(CellRange2 range, int row1)
		{
			range.setRow1(row1);
		}

		@Override
		void setLast(CellRange2 range, int row2)
		{
			range.setRow2(row2);
		}

		@Override
		void setRange(CellRange2 range, int row1, int row2)
		{
			range.setRows(row1, row2);
		}

		@Override
		void reset(CellRange2 range)
		{
			// Unlike the setters, this takes no bounds: it delegates to swapRows, and the COLUMNS
			// version delegates to swapCols.
			range.swapRows();
		}
	};

	/** The <tt>COLUMNS</tt> axis **/
	public static final RowColAxis COLUMNS = new RowColAxis()
	{
		@Override
		public boolean isRows()
		{
			return false;
		}

		@Override
		public RowColAxis other()
		{
			// Mirrors ROWS.other(), so a.other().other() == a holds for both axes.
			return ROWS;
		}

		@Override
		int getIndex(CellReference ref)
		{
			return ref.getCol();
		}

		@Override
		boolean isInvalid(CellReference ref)
		{
			return ref.isColInvalid();
		}

		@Override
		int advance(CellPosition pos, int n)
		{
			return pos.addCol(n);
		}

		@Override
		int decrement(CellPosition pos)
		{
			return pos.decCol();
		}

		@Override
		int increment(CellPosition pos)
		{
			return pos.incCol();
		}

		@Override
		void setIndex(CellPosition pos, int value)
		{
			pos.setCol(value);
		}

		@Override
		boolean isWithin(CellRange3 range, int col1, int col2)
		{
			return range.isWithinCols(col1, col2);
		}

		@Override
		int getFirst(CellRange3 range)
		{
			return range.getCol1();
		}

		@Override
		int getLast(CellRange3 range)
		{
			return range.getCol2();
		}

		@Override
		int getCount(CellRange3 range)
		{
			return range.getNrCols();
		}

		@Override
		boolean isSingle(CellRange3 range)
		{
			return range.isSingleCol();
		}

		@Override
		boolean isWhole(CellRange3 range)
		{
			return range.isWholeCols();
		}

		@Override
		void check(CellRange2 range, int col1, int col2) throws LocalizedException
		{
			range.checkCols(col1, col2);
		}

		@Override
		void setFirst(CellRange2 range, int col1)
		{
			range.setCol1(col1);
		}

		@Override
		void setLast(CellRange2 range, int col2)
		{
			range.setCol2(col2);
		}

		@Override
		void setRange(CellRange2 range, int col1, int col2)
		{
			range.setCols(col1, col2);
		}

		@Override
		void reset(CellRange2 range)
		{
			range.swapCols();
		}
	};

	// Only the two public instances are allowed
	private RowColAxis()
	{
		// With the constructor private, no class outside this one can subclass RowColAxis, so
		// comparing against ROWS or COLUMNS by identity is enough to tell the axes apart.
		super();
	}

	// ANALYSIS

	/**
	 * Tell whether this is the <code>ROWS</code> axis
	 * 
	 * @return <code>true</code> if <code>ROWS</code>, else <code>false</code>
	 */
	public abstract boolean isRows();

	/**
	 * Get the other axis
	 * 
	 * @return the other axis (i.e. the other instance)
	 */
	public abstract RowColAxis other();

	// CELL REFERENCE

	abstract int getIndex(CellReference ref);

	// This test is different between the axes!
	abstract boolean isInvalid(CellReference ref);

	// ABSOLUTE (CELL POSITION)

	abstract int advance(CellPosition pos, int delta);

	/**
	 * Both return whatever the CellPosition's decRow/decCol or incRow/incCol call returns; the
	 * axis adds no bounds check of its own.
	 */
	abstract int decrement(CellPosition pos);

	abstract int increment(CellPosition pos);

	abstract void setIndex(CellPosition pos, int value);

	// RELATIVE (CELL RANGE)

	abstract boolean isWithin(CellRange3 range, int first, int last);

	abstract int getFirst(CellRange3 range);

	abstract int getLast(CellRange3 range);

	/**
	 * Delegates to getNrRows or getNrCols, so the count comes from the range itself rather than
	 * from getLast minus getFirst here.
	 */
	abstract int getCount(CellRange3 range);

	abstract boolean isSingle(CellRange3 range);

	abstract boolean isWhole(CellRange3 range);

	// MUTABLE (CELL RANGE)

	abstract void check(CellRange2 range, int first, int last) throws LocalizedException;

	/**
	 * The setters and setRange write straight through to the given CellRange2; within this class,
	 * validation is done only by check, which may throw LocalizedException.
	 */
	abstract void setFirst(CellRange2 range, int first);

	abstract void setLast(CellRange2 range, int last);

	abstract void setRange(CellRange2 range, int first, int last);

	abstract void reset(CellRange2 range);
}
