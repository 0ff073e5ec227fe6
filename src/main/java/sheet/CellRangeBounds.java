package sheet;

/**
 * An "internal" class used to pass around numbers describing
 * a range of cells.
 */
class CellRangeBounds
	{
	int firstRow, lastRow, firstCol, lastCol;
	short flags;
	boolean enabled;

	/**
	 * Bounds are inclusive: rows 3 to 5 give a height of 3.
	 */
	int getHeight() {return lastRow-firstRow+1;}
	void copyFrom(CellRangeBounds arg)
		{
		firstRow = arg.firstRow;
		firstCol = arg.firstCol;
		lastRow = arg.lastRow;
		lastCol = arg.lastCol;
		flags = arg.flags;
		enabled = arg.enabled;
		}
	}
