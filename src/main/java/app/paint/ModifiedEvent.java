/*
 * Reusable record of which palette row and column changed; set overwrites the source, row and
 * column together.
 */
package app.paint;

public class ModifiedEvent {
private Palette source;
private int row; // Row that was modified.
private int column; // Column that was modified.

public void set(Palette source, int row, int column)
    {
  this.source = source;
  this.row = row;
  this.column = column;
  }

public Palette getSource()
    {
  return source;
  }

public int getRow()
    {
  return row;
  }

public int getColumn()
    {
  return column;
  }
}
