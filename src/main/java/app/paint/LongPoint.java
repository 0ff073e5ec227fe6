/*
 * Holds a pair of long coordinates and plugs them into the chart copy framework. newInstance gives
 * a zeroed point, copy takes both fields from the source, and compare reports only whether two
 * points are equal.
 */
package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

public class LongPoint extends ChartData implements Cloneable {
    public long x;
    public long y;

    public LongPoint() {

    }

    public LongPoint(long xx, long yy) {
        set(xx, yy);
    }


    public CopyableContainer newInstance(CopyInfo copyInfo)
    {
        return new LongPoint();
    }

    public int compare(CopySource copySource)
    {

        // A source that is not a LongPoint throws ClassCastException here.
        LongPoint longPoint = (LongPoint) copySource;
        // The OR of the two differences is zero only when both differences are zero, so equal
        // points give 0 and any other pair gives 1. For example, this (3,5) against a source (4,5)
        // gives 1 | 0, which is nonzero, so the result is 1.
        return (longPoint.x - x | longPoint.y - y) == 0 ? 0 : 1;
    }


    public void copy(CopySource copySource, CopyInfo copyInfo)
    {
        copy((LongPoint) copySource);
    }

    public void copy(LongPoint longPoint)
    {
        x = longPoint.x;
        y = longPoint.y;
    }


    public void offset(long longX, long longY)
    {
        x += longX;
        y += longY;

    }

    public void set(long xx, long yy)
    {
        x = xx;
        y = yy;
    }
    
    public String toString()
    {
        return super.toString();
    }


}
