/*
 * Mutable integer point with set, offset and copy helpers; isEmpty treats the origin (0,0) as
 * empty.
 */
package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

public class Point2 extends ChartData implements Cloneable
  {
public Point2() {}

public Point2(final int x, final int y)
    {
  set(x, y);
  }

public int compare(final CopySource orig ) 
    {
  final Point2 src = (Point2)orig; 
  // The OR of the two differences is 0 only when both coordinates match; (3,5) against (3,7) gives
  // 0|2 = 2, so the sign gives no ordering.
  return src.x-this.x | src.y-this.y;
  }

	public void copy(final Point2 src)
		{
	  x = src.x;
		y = src.y;
		}

public void copy( CopySource orig, CopyInfo where) 
    {
  copy((Point2)orig);
  }

public boolean isEmpty()
    {
  return x == 0 && y == 0;
  }

public CopyableContainer newInstance(CopyInfo where)
    {
  // Returns a new zero point and ignores where.
  return new Point2();
  }

public void offset(final int dx, final int dy)
    {
  x += dx;
  y += dy;
  }

	public void set(final int x, final int y)
		{
	  this.x = x;
		this.y = y;
		}
	
	public String toString() {
		 return super.toString();
	  }
	
  public int x, y;
  }
