package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * A cell coordinate, indicating an individual cell in the spreadsheet. Note
 * that the object is mutable.
 *
 */
public class CellPosition extends CellReference implements CopyableContainer
{
  int row;
  int col;

  public CellPosition()
  {
  }

  public CellPosition(CellPosition other)
  {
    this.row = other.row;
    this.col = other.col;
  }

  public CellPosition(int row, int col)
  {
    this.row = row;
    this.col = col;
  }

  /**
   * Adds the specified number of columns to the column coordinate of this
   * cell position. The column value is changed by the parameter value, so
   * a negative number means subtract abs(<code>delta</code>) from col.
   * 
   * @param delta        The amount to add (possibly negative).
   * @return             The new column coordinate of this cell position.
   */
  public int addCol(int delta)
  {
    // The compound assignment both updates the field and returns the new value. The result may
    // become negative.
    return col += delta;
  }

  /**
   * Adds the specified number of rows to the row coordinate of this cell
   * position. The row value is changed by the parameter value, so a negative
   * number means subtract abs(<code>delta</code>) from row.
   * 
   * @param delta        The amount to add (possibly negative).
   * @return             The new row coordinate of this cell position.
   */
  public int addRow(int delta)
  {
    return row += delta;
  }

  /**
   * Bring this cell position inside the specified range.
   *
   * @param range        The range to clamp this cell position to.
   */
  public void bringInside(CellRange3 range)
  {
    // Each coordinate is clamped separately: row 3 in rows 5..10 becomes 5, and col 20 in cols
    // 0..9 becomes 9. min is applied last, so an inverted range yields row2 and col2.
    row = Math.min(Math.max(row, range.getRow1()), range.getRow2());
    col = Math.min(Math.max(col, range.getCol1()), range.getCol2());
  }

  /**
   * Returns a new <code>CellPosition</code> object with the same value
   *
   * @return             A new <code>CellPosition</code> object with the same value.
   */
  public CellPosition cloneTCell()
  {
    return new CellPosition(row, col);
  }

  /**
   * Any CellReference that is not a CellPosition throws ClassCastException.
   */
  public int compare(CellReference cr)
  {
    return compare((CellPosition) cr);
  }

  /**
   * Compare two <code>CellPosition</code> objects. Row comes first in the
   * ordering. Return -1 if 'this < other', 0 if 'this == other', and 1 if
   * 'this > other'.
   *
   * @param other        The <code>CellPosition</code> to compare against.
   * @return             -1 if 'this < other', 0 if 'this == other', and  1 if
   *                     'this > other'.
   */
  public int compare(CellPosition other)
  {
    // Row-major order: (2, 9) sorts before (3, 0). Only -1, 0 or 1 is returned.
    if(row < other.row)
      return -1;
    if(row == other.row)
    {
      if(col < other.col)
        return -1;
      else if(col == other.col)
      {
        return 0;
      }
    }

    return 1;
  }

  /**
   * The copy info is ignored; only row and col are copied.
   */
  public void copy(CopySource src,
      CopyInfo info)
  {
    copy((CellPosition) src);
  }

  public void copy(CellReference ref)
  {
    copy((CellPosition) ref);
  }

  public void copy(CellPosition cell)
  {
    this.row = cell.row;
    this.col = cell.col;
  }

  /**
   * Decrement the column coordinate of this cell position, and return the
   * new value.
   *
   * @return             The new column coordinate of this cell position.
   */
  public int decCol()
  {
    return --col;
  }

  /**
   * Decrement the row coordinate of this cell position, and return the new value.
   *
   * @return             The new row coordinate of this cell position.
   */
  public int decRow()
  {
    return --row;
  }

  /**
   * Neither this overload nor equals(CellPosition) takes an Object, so they overload rather than
   * override equals(Object).
   */
  public boolean equals(CopySource other)
  {
    return equals((CellPosition) other);
  }

  /**
   * Compare two <code>CellPosition</code> objects for equality.
   *
   * @param other        The <code>CellPosition</code> to compare against.
   * @return             <code>true</code> if the two <code>CellPosition</code>
   *                     objects represent the same cell.
   */
  public boolean equals(CellPosition other)
  {
    return row == other.row && col == other.col;
  }

  /**
   * Compare the cell referenced by this CellPosition object with the specified
   * coordinate for equality. If their coordinates are the same, this method
   * will return true, otherwise it returns false.
   *
   * @param row          The row to compare against.
   * @param col          The column to compare against.
   * @return             <code>true</code> if the specified row/col coordinate
   *                     is the same as the row/col encoded in this
   *                     <code>CellPosition</code> object.
   */
  public boolean equals(int row, int col)
  {
    return this.row == row && this.col == col;
  }


  public int getCol()
  {
    return col;
  }

  public int getRow()
  {
    return row;
  }

  /**
   * Increment the column coordinate of this cell position value, and return
   * the new value.
   *
   * @return             The new column coordinate of this cell position.
   */
  public int incCol()
  {
    return ++col;
  }

  /**
   * Increment the row coordinate of this cell position, and return the new value.
   *
   * @return             The new row coordinate of this cell position.
   */
  public int incRow()
  {
    return ++row;
  }

  public boolean isColInvalid()
  {
    // Valid columns are 0..32767 (Short.MAX_VALUE) and valid rows are 0..1073741823 (2^30 - 1),
    // both inclusive.
    return col < 0 || col > 32767;
  }

  public boolean isInvalid()
  {
    return isColInvalid() || isRowInvalid();
  }

  public boolean isRowInvalid()
  {
    return row < 0 || row > 1073741823;
  }

  /**
   * The new instance starts at (0, 0) and gets its coordinates from copy.
   */
  public CopyableContainer newInstance(CopyInfo info)
  {
    return new CellPosition();
  }

  /**
   * Set this cell position.
   *
   * @param row          The row to set to.
   * @param col          The column to set to.
   */
  public void set(int row, int col)
  {
    this.row = row;
    this.col = col;
  }

  /**
   * Set col coordinate of this cell position.
   *
   * @param col          The column to set to.
   */
  public void setCol(int col)
  {
    this.col = col;
  }

  /**
   * Set row coordinate of this cell position.
   *
   * @param row          The row to set to.
   */
  public void setRow(int row)
  {
    this.row = row;
  }

  /**
   * clear and shrink do nothing; in particular, clear leaves row and col unchanged.
   */
  public void clear()
  {
  }

  public void shrink()
  {
  }
}
