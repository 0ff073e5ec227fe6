/*
 * Holds a grid of CellValue objects as an array of rows whose allocated widths may exceed the
 * logical column count. setSize grows storage in place, keeping existing values and filling new
 * slots with fresh CellValue instances. rowCount and colCount record the logical size used by
 * copy, equals and the getters. copy resizes first and then copies each value into the existing
 * objects, so cells are reused rather than replaced.
 */
package app.binary;

 public class CellMatrix
 {
	
	public CellValue[][] m_rows;
	
	int rowCount;
	int colCount;
	
	
	public void clear() 
	{		
		// Dropping the rows means the next setSize allocates every row fresh.
		this.m_rows = null;
		this.rowCount = (this.colCount = 0);
	}

	public void copy(CellMatrix ns) 
	{
		int i = ns.rowCount;
		int k = ns.colCount;
		
		
		// Resizing first ensures every target row holds at least k allocated values before the
		// in-place copies.
		setSize(i, k);
		for (int b = 0; b < i; b++) 
		{
			CellValue[] arrayOfCellValue1 = ns.getRow(b);
			CellValue[] arrayOfCellValue2 = getRow(b);
			// Values are copied into the existing CellValue objects, so references already held to
			// this matrix's cells keep pointing at them.
			for (int c = 0; c < k; c++)
				arrayOfCellValue2[c].copy(arrayOfCellValue1[c]);
		}
	}

	/**
	 * Compares the sizes and every value of both matrices.
	 */
	public boolean equals(CellMatrix c) 
	{
		// This takes a CellMatrix parameter, so calls through an Object reference reach
		// Object.equals instead.
		if (this.rowCount != c.rowCount || this.colCount != c.colCount) 
		{
			return false;
		}

		int i = this.rowCount;
		// Cells are compared from the last row and column backwards.
		while (--i >= 0) {
			int j = this.colCount;
			while (--j >= 0) {
				if (!getValue(i, j).equals(c.getValue(i, j)))
					return false;
			}
		}

		return true;
	}

	/**
	 * Sets the row and column counts without reallocating the rows.
	 * 
	 * @param rowCount
	 * @param colCount
	 */
	public void fastSetSize(int rowCount, int colCount) {
		// No rows are allocated here, so m_rows must already hold at least rowCount rows of at
		// least colCount values, or getRow and getValue can index past them.
		this.rowCount = rowCount;
		this.colCount = colCount;
	}

	public int getAllocedColLength(int row) 
	{
		// Gives the allocated width, which can exceed getColCount; rows at or past rowCount report
		// 0.
		return row < this.rowCount ? this.m_rows[row].length : 0;
	}


	public int getColCount() 
	{
		return this.colCount;
	}

	public CellValue[] getRow(int row) 
	{
		return this.m_rows[row];
	}

	public int getRowCount() 
	{
		return this.rowCount;
	}

	public CellValue getValue(int r, int c) 
	{
		return this.m_rows[r][c];
		
	}

	public boolean isMultipleLevels() 
	{
		// A single row or a single column counts as one level.
		return (getRowCount() > 1) && (getColCount() > 1);
	}

	/**
	 * Grows the row array or widens existing rows, filling new slots with
	 * fresh values.
	 * 
	 * @param c  row count
	 * @param r  column count
	 */
	public void setSize(int c, int r) 
	{
		// i is the number of allocated rows, which can exceed rowCount after a shrink because rows
		// are never released.
		int i = this.m_rows == null ? 0 : this.m_rows.length;
		int k = c;
		
		// More rows are needed: builds a new row array, fills rows i up to c with r fresh values,
		// then copies the old rows across.
		if (i < c)
		{
			CellValue[][] arrayOfCellValue = new CellValue[c][];
			while (k-- > i)
			{
				CellValue[] arrayOfmCellValue = arrayOfCellValue[k] = new CellValue[
				      r];
				int a1;
				for (a1 = 0; a1 < r; a1++) {
					arrayOfmCellValue[a1] = new CellValue();
				}
			}

			if (this.m_rows != null) 
			{
				System.arraycopy(this.m_rows, 0, arrayOfCellValue, 0, i);
				// After the fill loop k is i - 1; the increment lets the next loop visit old rows
				// i - 1 down to 0.
				k++;
				while (k-- > 0) 
				{
					CellValue[] arrayOfCellValue1x = this.m_rows[k];
					int ab;
					// Widening stops at the first old row, scanning from the last, that is already
					// r wide. Example: growing a 2x3 matrix to 4x5 creates rows 3 and 2 with five
					// values, then widens rows 1 and 0 from 3 to 5, keeping their first three
					// values.
					if ((ab = arrayOfCellValue1x.length) >= r) {
						break;
					}
					CellValue[] arrayOfCellValue2 = arrayOfCellValue[k] = new CellValue[r];
					System.arraycopy(arrayOfCellValue1x, 0, arrayOfCellValue2, 0, ab);
					for (int a = ab; a < r; a++) {
						arrayOfCellValue2[a] = new CellValue();
					}
				}

			}

			this.m_rows = arrayOfCellValue;
		} 
		
		else 
		{
			
			// Enough rows exist: k becomes the first row no wider than r, or i when every row is
			// wider.
			for (k = 0; (i > 0) && (k < i); k++) 
			{
				if (this.m_rows[k].length <= r) 
				{
					break;
				}
			}
			
			// That row and each later row below c are reallocated at width r, keeping their
			// current values and filling the rest fresh.
			for (; k < c; k++) 
			{
				CellValue[] arrayOfCellValue1y;
				int a;
				CellValue[] arrayOfCellValue2y = new CellValue[r];
				System.arraycopy(arrayOfCellValue1y = this.m_rows[k], 0, arrayOfCellValue2y,
				    0, a = arrayOfCellValue1y.length);
				for (int a2 = a; a2 < r; a2++) {
					arrayOfCellValue2y[a2] = new CellValue();
				}

				this.m_rows[k] = arrayOfCellValue2y;
			}

		}

		// Rows at or past c stay allocated but fall outside the logical size.
		this.rowCount = c;
		this.colCount = r;
	}
	
	

	public String toString()
	{
		return super.toString();
	}
	
	

}
