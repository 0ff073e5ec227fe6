/*
 * Polygon that also carries a start value, an end value and a range rectangle. newInstance returns
 * a fresh empty instance. copy takes the polygon data from the base class, then the two numbers,
 * and copies the source range into this object's own Bounds.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.Bounds;
import app.paint.Polygon;

public class ValueRange extends Polygon
{
	double start;
	double end;
	Bounds range;

	public ValueRange()
	{
		super();
		range = new Bounds();
	}
	public CopyableContainer newInstance(CopyInfo info)
	{
		return new ValueRange();
	}
	public void copy(CopySource src, CopyInfo info)
	{
		super.copy(src, info);
		ValueRange src2 = (ValueRange) src;
		start = src2.start;
		end = src2.end;
		range.copy(src2.range, info);
	}
}
