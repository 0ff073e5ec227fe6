/*
 * Represents a rectangle of cells with inclusive bounds m_row1..m_row2 and m_col1..m_col2. It
 * supports the CellRange3 operations, which cast their arguments to CellRange2, and copy/clone for
 * CopyableContainer. Most operations change the bounds in place: set, add, intersect, union,
 * transpose and clamping. Others test containment and overlap, or split one range around another
 * into pieces that do not overlap. For the spatial index, the bounds become long edges through
 * AnchorSet, and the rt* methods measure areas and overlaps of those edges.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.paint.LongPoint;
import app.paint.LongRect;
import app.paint.SpatialIndex;

public class CellRange2 extends CellRange3 implements CopyableContainer, AnchorSet.Item{
	/**
	 * No setter enforces row1 <= row2 or the upper bounds. isInvalid reports when a rule is
	 * broken, and normalize or constrain repair it.
	 */
	private int m_row1;
	private int m_row2;
	private int m_col1;
	private int m_col2;
	
	/**
	 * A range that spans every row keeps its rows, and one that spans every column keeps its
	 * columns. Example: rows 0..1073741823, cols 2..3 with add(5, 1) gives cols 3..4 and leaves
	 * the rows unchanged.
	 */
	public void add(int deltaRows, int deltaCols)
	{
		if (!isWholeCols()) {
			m_row1 += deltaRows;
			m_row2 += deltaRows;
		}
		
		if (!isWholeRows()) {
			m_col1 += deltaCols;
			m_col2 += deltaCols;
		}
	}
	
	/**
	 * A col1 of -1 selects all columns 0..32767. Other input is checked against 0 <= col1 <= col2
	 * <= 32767, and throwF1Exception is called with code 7 before the values are stored.
	 */
	public void checkCols(int col1, int col2)
	throws LocalizedException
	{
		if (col1 == -1) {
			col1 = 0;
			col2 = 32767;
		}
		if (col1 < 0 || col1 > col2 || col2 > 32767) {
			throwF1Exception((short) 7);
		}
		setCols(col1, col2);
	}

	/**
	 * Follows the same rules as checkCols, with -1 meaning rows 0..1073741823.
	 */
	public void checkRows(int row1, int row2)
	throws LocalizedException
	{
		if (row1 == -1) {
			row1 = 0;
			row2 = 1073741823;
		}
		if (row1 < 0 || row1 > row2 || row2 > 1073741823) {
			throwF1Exception((short) 7);
		}
		
		setRows(row1, row2);
	}
	
	/**
	 * An argument that is not a CellRange2 throws ClassCastException. The same holds for every
	 * CellRange3 overload below.
	 */
	public boolean equals(CellRange3 other)
	{
		return equals((CellRange2)other);
	}
	
	public boolean equals(CellRange2 other)
	{
		return m_row1 == other.m_row1 && m_col1 == other.m_col1 &&
			m_row2 == other.m_row2 && m_col2 == other.m_col2;
	}

	public boolean equals(int row1, int col1, int row2, int col2)
	{
		return m_row1 == row1 && m_col1 == col1 &&
			m_row2 == row2 && m_col2 == col2;
	}

	public void clear()
	{
		
	}

	public void shrink()
	{
		
	}

	protected CopySource cloneWith(
		CopyInfo createFlags)
	{
		CopyableContainer clone = newInstance(createFlags);
		clone.copy(this, createFlags);
		return clone;
	}

	public final CopySource clone(
		CopyInfo createFlags)
	{
		return cloneWith(createFlags);
	}

	public CopyableContainer newInstance(
		CopyInfo createFlags)
	{
		return new CellRange2();
	}

	public void copy(
		CopySource source,
		CopyInfo createFlags)
	{
		CellRange2 other = (CellRange2)source;
		m_row1 = other.m_row1;
		m_col1 = other.m_col1;
		m_row2 = other.m_row2;
		m_col2 = other.m_col2;
	}

	/**
	 * Returns 0 for identical bounds and 1 otherwise. It gives no ordering.
	 */
	public int compare(
		CopySource other,
		CopyInfo createFlags)
	{
		CellRange2 otherRange = (CellRange2)other;
		return (m_row1 == otherRange.m_row1 && m_col1 == otherRange.m_col1 &&
			m_row2 == otherRange.m_row2 && m_col2 == otherRange.m_col2) ? 0 : 1;
	}

	/**
	 * Clamps each bound on its own and does not reorder them. Example: rows -5..2000000000 become
	 * 0..1073741823. Rows 9..3 stay inverted.
	 */
	public void constrain()
	{
		if (m_row1 < 0) {
			m_row1 = 0;
		} else if (m_row1 > 1073741823) {
			m_row1 = 1073741823;
		}
		if (m_row2 < 0) {
			m_row2 = 0;
		} else if (m_row2 > 1073741823) {
			m_row2 = 1073741823;
		}
		if (m_col1 < 0) {
			m_col1 = 0;
		} else if (m_col1 > 32767) {
			m_col1 = 32767;
		}
		if (m_col2 < 0) {
			m_col2 = 0;
		} else if (m_col2 > 32767) {
			m_col2 = 32767;
		}
	}
	
	/**
	 * Needs every area inside this range. An empty list returns false, not true.
	 */
	public boolean contains(AreaList areas)
	{
		int areaCount = areas.getAreaCount();
		for (int i = 0; i < areaCount; ++i) {
			if (!contains(areas.getAreaConst(i))) {
				return false;
			}
		}
		return areaCount > 0;
	}
	
	public boolean contains(CellRange3 other)
	{
		return contains((CellRange2)other);
	}
	
	public boolean contains(CellRange2 other)
	{
		return contains(other.m_row1, other.m_col1, other.m_row2, other.m_col2);
	}

	public boolean contains(
		CellPosition cellPos)
	{
		return contains(cellPos.row, cellPos.col);
	}

	/**
	 * Checking the two corners is enough when the other rectangle is normalized, because both of
	 * its corners inside means all of it is inside.
	 */
	public boolean contains(
		int row1, int col1, int row2, int col2)
	{
		return contains(row1, col1) && contains(row2, col2);
	}

	public boolean contains(
		int row, int col)
	{
		return contains(m_row1, m_col1, m_row2, m_col2, row, col);
	}

	public static boolean contains(
		int r1, int c1,
		int r2, int c2, 
		int r, int c)
	{
		return r >= r1 && r <= r2 && c >= c1 && c <= c2;
	}

	public boolean isContainedBy(int row1, int col1, int row2, int col2)
	{
		return m_row1 >= row1 && m_col1 >= col1 &&
			m_row2 <= row2 && m_col2 <= col2;
	}
	
	public boolean isContainedBy(
		CellRange3 other)
	{
		return isContainedBy((CellRange2)other);
	}
	
	public boolean isContainedBy(
		CellRange2 other)
	{
		return m_row1 >= other.m_row1 && m_col1 >= other.m_col1 &&
			m_row2 <= other.m_row2 && m_col2 <= other.m_col2;
	}

	public boolean isWithinRows(int row1, int row2)
	{
		return m_row1 >= row1 && m_row2 <= row2;
	}

	public boolean isWithinCols(int col1, int col2)
	{
		return m_col1 >= col1 && m_col2 <= col2;
	}

	public void copy(CellRange3 other)
	{
		copy((CellRange2)other);
	}
	
	public void copy(CellRange2 other)
	{
		m_row1 = other.m_row1;
		m_col1 = other.m_col1;
		m_row2 = other.m_row2;
		m_col2 = other.m_col2;
	}

	/**
	 * True only when this is a single-cell range at that exact position.
	 */
	public boolean equals(CellPosition cellPos)
	{
		return cellPos.row == m_row1 && m_row1 == m_row2 &&
			cellPos.col == m_col1 && m_col1 == m_col2;
	}
	
	public final int getCol1() { return m_col1; }
	public final int getCol2() { return m_col2; }
	/**
	 * Bounds are inclusive, so columns 3..5 give 3.
	 */
	public int getNrCols() { return m_col2 - m_col1 + 1; }
	public int getNrRows() { return m_row2 - m_row1 + 1; }
	public final int getRow1() { return m_row1; }
	public final int getRow2() { return m_row2; }

	public boolean intersect(CellRange3 other)
	{
		return intersect(this, (CellRange2)other);
	}

	public boolean intersect(CellRange2 other)
	{
		return intersect(this, other);
	}
	
	public boolean intersect(
		CellRange3 op1, 
		CellRange3 op2)
	{
		return intersect((CellRange2)op1, (CellRange2)op2);
	}
	
	public boolean intersect(
		CellRange2 op1, 
		CellRange2 op2)
	{
		return intersect(op1, 
			op2.m_row1, op2.m_col1, op2.m_row2, op2.m_col2);
	}
	
	/**
	 * Writes the overlap into this range: the larger of the two starts and the smaller of the two
	 * ends. Example: rows 2..10 with rows 5..20 give 5..10. When there is no overlap, the bounds
	 * are left inverted and the result is false. op1 may be this, because each line reads only the
	 * fields it then overwrites.
	 */
	public boolean intersect(
		CellRange2 op1, 
		int other_row1, int other_col1, int other_row2, int other_col2)
	{
		m_col1 = op1.m_col1 <= other_col1 ? other_col1 : op1.m_col1;
		m_col2 = op1.m_col2 >= other_col2 ? other_col2 : op1.m_col2;
		m_row1 = op1.m_row1 <= other_row1 ? other_row1 : op1.m_row1;
		m_row2 = op1.m_row2 >= other_row2 ? other_row2 : op1.m_row2;
		return !isInvalid();
	}
	
	/**
	 * Overlap test for inclusive intervals on both axes. Ranges that share one row or column count
	 * as overlapping.
	 */
	public static boolean intersects(
		int row1, int col1, int row2, int col2, 
		int other_row1, int other_col1, int other_row2, int other_col2)
	{
		return (row1 <= other_row2 && row2 >= other_row1) && 
			(col1 <= other_col2 && col2 >= other_col1);
	}
	
	public boolean intersects(
		int other_row1, int other_col1, int other_row2, int other_col2)
	{
		return intersects(m_row1, m_col1, m_row2, m_col2, 
			other_row1, other_col1, other_row2, other_col2);
	}
	
	public boolean intersects(
		CellRange3 other)
	{
		return intersects((CellRange2)other);
	}
	
	public boolean intersects(
		CellRange2 other)
	{
		return intersects(other.getRow1(), other.getCol1(), other.getRow2(), other.getCol2());
	}
	
	public boolean isInvalid()
	{
		return m_row1 < 0 || m_row1 > m_row2 || m_row2 > 1073741823 || 
			m_col1 < 0 || m_col1 > m_col2 || m_col2 > 32767; 
	}
	
	/**
	 * True when the range has more than one row and more than one column.
	 */
	public boolean isMultipleLevels()
	{
		return getNrRows() > 1 && getNrCols() > 1; 
	}

	public boolean isSingleCell()
	{
		return m_row1 == m_row2 && m_col1 == m_col2;
	}
	
	public boolean isSingleCol()
	{
		return m_col1 == m_col2;
	}
	
	public boolean isSingleRow()
	{
		return m_row1 == m_row2;
	}
	
	/**
	 * True when all 1073741824 rows are covered, from 0 to 1073741823. isWholeRows tests all 32768
	 * columns in the same way.
	 */
	public boolean isWholeCols()
	{
		return getNrRows() == 1073741824;
	}
	
	public boolean isWholeRows()
	{
		return getNrCols() == 32768;
	}

	public boolean isWholeSheet()
	{
		return (isWholeCols() & isWholeRows()) == true;
	}
	
	/**
	 * Swaps each inverted pair, so 9..3 becomes 3..9.
	 */
	public void normalize()
	{
		if (m_row1 > m_row2) {
			swapRows();
		}
		
		if (m_col1 > m_col2) {
			swapCols();
		}
	}
	
	public void set(int row, int col)
	{
		m_row2 = m_row1 = row;
		m_col2 = m_col1 = col;
	}
	
	public void set(int row1, int col1, int row2, int col2)
	{
		m_row1 = row1;
		m_col1 = col1;
		m_row2 = row2;
		m_col2 = col2;
	}

	public void set(CellPosition cellPos1, CellPosition cellPos2)
	{
		m_row1 = cellPos1.row;
		m_col1 = cellPos1.col;
		m_row2 = cellPos2.row;
		m_col2 = cellPos2.col;
	}

	public void set(CellReference cell)
	{
		m_row2 = m_row1 = cell.getRow();
		m_col2 = m_col1 = cell.getCol();
	}

	public void setCol1(int col1) { m_col1 = col1; }
	public void setCol2(int col2) { m_col2 = col2; }
	public void setCols(int col1, int col2)
	{
		m_col1 = col1;
		m_col2 = col2;
	}
	
	public final void setRow1(int row1) { m_row1 = row1; }
	public final void setRow2(int row2) { m_row2 = row2; }
	public void setRows(int row1, int row2)
	{
		m_row1 = row1;
		m_row2 = row2;
	}
	
	public CellRange2[] subtract(CellRange3 other)
	{
		return subtract((CellRange2)other);
	}
	
	/**
	 * The static scratchRanges are shared between all callers. The lock stops concurrent callers
	 * from overwriting them before they are copied into fresh ranges.
	 */
	public CellRange2[] subtract(CellRange2 other)
	{
		CellRange2[] result;
		synchronized (scratchRanges) {
			int count = subtract(other, scratchRanges);
			result = new CellRange2[count];
			for (int i = 0; i < count; ++i) {
				result[i] = new CellRange2(scratchRanges[i]);
			}
		}
		return result;
	}
	
	public int subtract(CellRange3 other, CellRange3[] result)
	{
		return subtract((CellRange2)other, (CellRange2[])result);
	}
	
	// Writes the pieces of this range outside other into result (up to four) and returns their count.
	public int subtract(CellRange2 other, CellRange2[] result)
	{
		// result must hold four ranges that already exist. The order of the pieces is: the top
		// band across the full width, then the left and right strips within the overlap rows, then
		// the bottom band across the full width. Example: this 0..9 x 0..9 minus rows 3..5, cols
		// 4..20 has overlap 3..5 x 4..9. That gives top 0..2 x 0..9, left 3..5 x 0..3 and bottom
		// 6..9 x 0..9, which is 3 pieces. With no overlap, the count is 1, which is the whole
		// range. Full cover gives 0.
		int count = 1;
		CellRange2 tmp = new CellRange2(this);
		// Seeds the top band. It is then cut short at the overlap, or dropped by resetting count
		// to 0 when the overlap begins on the first row.
		result[0].copy(this);
		CellRange2 tmp2 = new CellRange2();
		if (tmp2.intersect(tmp, other)) {
			if (tmp.getRow1() < tmp2.getRow1()) {
				result[0].setRow2(tmp2.getRow1() - 1);
			} else {
				count = 0;
			}
			if (tmp.getCol1() < tmp2.getCol1()) {
				result[count++].set(tmp2.getRow1(), tmp.getCol1(), tmp2.getRow2(), tmp2.getCol1() - 1);
			}
			if (tmp.getCol2() > tmp2.getCol2()) {
				result[count++].set(tmp2.getRow1(), tmp2.getCol2() + 1, tmp2.getRow2(), tmp.getCol2());
			}
			if (tmp.getRow2() > tmp2.getRow2()) {
				result[count++].set(tmp2.getRow2() + 1, tmp.getCol1(), tmp.getRow2(), tmp.getCol2());
			}
		}
		return count;
	}
	
	/**
	 * Mirrors add with the offset negated, with the same exceptions for whole rows and whole
	 * columns.
	 */
	public void subtract(CellPosition offset)
	{
		if (!isWholeCols()) {
			m_row1 -= offset.row;
			m_row2 -= offset.row;
		}
		
		if (!isWholeRows()) {
			m_col1 -= offset.col;
			m_col2 -= offset.col;
		}
	}

	public CellRange2(int row, int col)
	{
		m_row2 = m_row1 = row;
		m_col2 = m_col1 = col;
	}

	public CellRange2(CellPosition pos)
	{
		m_row2 = m_row1 = pos.row;
		m_col2 = m_col1 = pos.col;
	}

	public CellRange2()
	{
		
	}

	protected CellRange2(
		CellRange2 clone, 
		CopyInfo createFlags)
	{
		super(clone, createFlags);
	}
	
	public CellRange2(CellRange3 other)
	{
		this((CellRange2)other);
	}
	
	public CellRange2(CellRange2 other)
	{
		m_row1 = other.m_row1;
		m_col1 = other.m_col1;
		m_row2 = other.m_row2;
		m_col2 = other.m_col2;
	}
	
	public CellRange2(int row1, int col1, int row2, int col2)
	{
		m_row1 = row1;
		m_col1 = col1;
		m_row2 = row2;
		m_col2 = col2;
	}

	/**
	 * Swaps the row and column bounds without clamping. A row above 32767 becomes a column that
	 * isInvalid rejects.
	 */
	public void transpose()
	{
		int tmp = m_row1;
		m_row1 = m_col1;
		m_col1 = tmp;
		
		tmp = m_row2;
		m_row2 = m_col2;
		m_col2 = tmp;
	}
	
	public void union(
		CellRange3 other)
	{
		union(this, other);
	}
	
	public void union(
		int row1, int col1, int row2, int col2)
	{
		union(this, row1, col1, row2, col2);
	}
	
	public void union(
		CellRange3 op1, CellRange3 op2)
	{
		union((CellRange2)op1, (CellRange2)op2);
	}
	
	public void union(
		CellRange2 op1, CellRange2 op2)
	{
		union(op1, op2.getRow1(), op2.getCol1(), op2.getRow2(), op2.getCol2());
	}
	
	/**
	 * Stores the bounding box: the smaller of the two starts and the larger of the two ends. op1
	 * may be this, for the same reason as in intersect.
	 */
	public void union(
		CellRange2 op1, 
		int other_row1, int other_col1, int other_row2, int other_col2)
	{
		m_col1 = op1.getCol1() >= other_col1 ? other_col1 : op1.getCol1();
		m_col2 = op1.getCol2() <= other_col2 ? other_col2 : op1.getCol2();
		m_row1 = op1.getRow1() >= other_row1 ? other_row1 : op1.getRow1();
		m_row2 = op1.getRow2() <= other_row2 ? other_row2 : op1.getRow2();
	}

	void swapRows()
	{
		int tmp = m_row1;
		m_row1 = m_row2;
		m_row2 = tmp;
	}
	
	void swapCols()
	{
		int tmp = m_col1;
		m_col1 = m_col2;
		m_col2 = tmp;
	}
	
	/**
	 * Moves the position onto the nearest edge when it lies outside the range. nearestInRange does
	 * the same with min and max.
	 */
	public void putCellInRange(CellPosition cell)
	{
		int row = cell.getRow();
		if (row < m_row1) {
			cell.setRow(m_row1);
		} else if (row > m_row2) {
			cell.setRow(m_row2);
		}
		
		int col = cell.getCol();
		if (col < m_col1) {
			cell.setCol(m_col1);
		} else if (col > m_col2) {
			cell.setCol(m_col2);
		}
	}
	
	public String toString()
	{
		CharBuffer textBuffer = new CharBuffer();
		SheetRefs.formatArea(m_row1, m_col1, m_row2, m_col2, false, false, false, false, false, textBuffer);
		return textBuffer.toString();
	}
	
	public void rtOnAdd(SpatialIndex rtree)
	{
			
	}

	public void rtOnRemove(SpatialIndex rtree)
	{
			
	}

	/**
	 * The four edges are the long coordinates that the rt* methods compare and multiply.
	 */
	protected long leftEdge()
	{
		return AnchorSet.makeLeft(m_col1);
	}
	
	protected long topEdge()
	{
		return AnchorSet.makeTop(m_row1);
	}
	
	protected long rightEdge()
	{
		return AnchorSet.makeRight(m_col2);
	}
	
	protected long bottomEdge()
	{
		return AnchorSet.makeBottom(m_row2);
	}
	
	public SpatialIndex.Node rtGetNode()
	{
	    return null;
	}

	public SpatialIndex.Item.EType rtGetType()
	{
	    return null;
	}

	/**
	 * Area of the bounding box of both ranges. other must be an AnchorSet.Item.
	 */
	public long rtGetUnionArea(
		SpatialIndex.Item other)
	{
		CellRange2 range = ((AnchorSet.Item)other).getRangeDirect();
		long left = Math.min(leftEdge(), range.leftEdge());
		long top = Math.min(topEdge(), range.topEdge());
		long right = Math.max(rightEdge(), range.rightEdge());
		long bottom = Math.max(bottomEdge(), range.bottomEdge());
		return (right - left) * (bottom - top);
	}

	/**
	 * Returns 0 when the edges do not overlap. Edges that only touch give a product of 0 as well.
	 */
	public long rtGetIntersectionArea(
		SpatialIndex.Item other)
	{
		CellRange2 range = ((AnchorSet.Item)other).getRangeDirect();
		long left = Math.max(leftEdge(), range.leftEdge());
		long top = Math.max(topEdge(), range.topEdge());
		long right = Math.min(rightEdge(), range.rightEdge());
		long bottom = Math.min(bottomEdge(), range.bottomEdge());
		return right < left || bottom < top ? 
			0 : (right - left) * (bottom - top);
	}

	public long rtGetArea()
	{
		return (rightEdge() - leftEdge()) * (bottomEdge() - topEdge());
	}

	public void rtGetRect(LongRect result)
	{
		result.left = leftEdge();
		result.top = topEdge();
		result.right = rightEdge();
		result.bottom = bottomEdge();
	}

	public long rtGetUnionArea(LongRect other)
	{
		long left = Math.min(leftEdge(), other.left);
		long top = Math.min(topEdge(), other.top);
		long right = Math.max(rightEdge(), other.right);
		long bottom = Math.max(bottomEdge(), other.bottom);
		return (right - left) * (bottom - top);
	}

	public void rtUnion(LongRect result)
	{
		result.left = Math.min(result.left, leftEdge());
		result.top = Math.min(result.top, topEdge());
		result.right = Math.max(result.right, rightEdge());
		result.bottom = Math.max(result.bottom, bottomEdge());
	}

	/**
	 * Uses strict comparisons, so rectangles that only share an edge do not intersect.
	 */
	public boolean rtIntersects(LongRect other)
	{
		return other.left < rightEdge() && other.top < bottomEdge() && 
			other.right > leftEdge() && other.bottom > topEdge();
	}

	public boolean rtIsContainedBy(LongRect other)
	{
		return other.left <= leftEdge() && other.top <= topEdge() && 
			other.right >= rightEdge() && other.bottom >= bottomEdge();
	}

	/**
	 * Half-open: a point on the left or top edge is inside, and one on the right or bottom edge is
	 * outside.
	 */
	public boolean rtContains(LongPoint point)
	{
		return point.x >= leftEdge() && point.x < rightEdge() && point.y >= topEdge() && point.y < bottomEdge();
	}

	public final void nearestInRange(CellPosition pos)
	{
		pos.row = Math.max(m_row1, Math.min(m_row2, pos.row));
		pos.col = Math.max(m_col1, Math.min(m_col2, pos.col));
	}
	
	public CellRange2 getRangeDirect()
	{
		return this;
	}
	
	/**
	 * Splits this range around its overlap with the given rectangle. The left and right strips
	 * span the full height of this range. The top and bottom pieces span only the overlap columns.
	 * Last comes the overlap itself. Example: this 0..9 x 0..9 and rect 2..3 x 4..5 give 0..9 x
	 * 0..3, 0..9 x 6..9, 0..1 x 4..5, 4..9 x 4..5 and 2..3 x 4..5. With no overlap, the Array is
	 * empty.
	 */
	public Array fragment(
		int row1, int col1, int row2, int col2)
	{
		Array fragments = new Array();
		CellRange2 other = new CellRange2(row1, col1, row2, col2);
		if (other.intersect(this)) {
			if (other.getCol1() > getCol1() && other.getCol1() <= getCol2()) {
				fragments.add(new CellRange2(getRow1(), getCol1(), getRow2(), other.getCol1() - 1));
			}
			if (other.getCol2() >= getCol1() && other.getCol2() < getCol2()) {
				fragments.add(new CellRange2(getRow1(), other.getCol2() + 1, getRow2(), getCol2()));
			}
			if (other.getRow1() > getRow1() && other.getRow1() <= getRow2()) {
				fragments.add(new CellRange2(getRow1(), other.getCol1(), other.getRow1() - 1, other.getCol2()));
			}
			if (other.getRow2() >= getRow1() && other.getRow2() < getRow2()) {
				fragments.add(new CellRange2(other.getRow2() + 1, other.getCol1(), getRow2(), other.getCol2()));
			}
			if (contains(other)) {
				fragments.add(new CellRange2(other));
			}
		}
		return fragments;
	}
	
	/**
	 * Four ranges, which is the most pieces subtract can write. They are only used under the lock
	 * in subtract(CellRange2).
	 */
	private static CellRange2[] scratchRanges =
		{ new CellRange2(), new CellRange2(), new CellRange2(), new CellRange2() };
		
	public static class Array extends SparseArray
	{
		public CopyableContainer newInstance(
			CopyInfo createFlags)
		{
			return new Array();
		}
		
		/**
		 * Keeps m_ranges as a typed view of the backing array. Every replacement of the array goes
		 * through here, so get needs no cast.
		 */
		protected void setArray(
			Object[] array)
		{
			super.setArray(array);
			m_ranges = (CellRange2[])array;
		}
		
		public CellRange2 get(
			int index)
		{
			return m_ranges[index];
		}
		
		/**
		 * The index of the first range with the same bounds, or -1.
		 */
		public int findEquals(
			CellRange3 range)
		{
			for (int i = 0; i < getSize(); i++)
				if (m_ranges[i].equals(range))
					return i;
			return -1;
		}
		
		private CellRange2[] m_ranges;
		
		public Array()
		{
			super(CellRange2.class);
		}
	}

}
