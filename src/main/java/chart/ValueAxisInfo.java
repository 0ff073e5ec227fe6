/*
 * Extends Axis3 with a value scale, a length ratio and a show-adjacent flag. Range limits, the
 * index and plot-group emptiness come from the owning PlotGroupContainer, and orientation comes
 * from the model. sharedCopy carries both fields before delegating to the superclass. The setters
 * change a field only when the value differs, then invalidate the axis; resetLine restores
 * adjacent shown and ratio 1.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;

/**
 * Layout and formatting information for a value axis.
**/
public class ValueAxisInfo extends Axis3
{
    // Length ratio of the axis.
	public int m_iLengthRatio;
	// Whether to show adjacent cell on chart axis.
	// if true, show Adjacent cell.
	// if false, do not show Adjacent cell.
	public boolean m_bShowAdjacent;

	ValueAxisInfo(PlotGroupContainer owner)
	{
		super(owner);
	}

	
	protected ValueAxisInfo(ValueAxisInfo src, CopyInfo info)
	{
		super(src, info);
	}

	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return (new ValueAxisInfo(this, info));
	}

	public void sharedCopy(CopySource src, CopyInfo info)
	{
		ValueAxisInfo it = (ValueAxisInfo)src;
		m_bShowAdjacent = it.m_bShowAdjacent;
		m_iLengthRatio = it.m_iLengthRatio;
		super.sharedCopy(src, info);
	}

    public void createDefaultScale()
    {
        // Keeps an existing value scale and replaces a missing or non-value one with a new
        // ValueAxis.
        if( m_scale == null || isValueScale() == false )
        {
            m_scale = new ValueAxis(this);
        }
    }

    
    public boolean getDefaultScaleReverseOrder()
    {
    	// Reverses by default only for a horizontal axis in a right-to-left chart.
    	return !isVertical() && getChart().isRightToLeft();
    }

	public int getIndex()
	{
		return owner.getIndex();
	}
	
	public int getLengthRatio() throws LocalizedException
	{
	    return m_iLengthRatio;
	}

    public int getLengthRatioForLayout() 
    {       
    	return m_iLengthRatio;
    }

    public short getType()
    {
        return 1;
    }

    public double getValueMax(boolean bSecondary)
    {
    	// Maximum and minimum share one owner call and differ only in the first flag: false here,
    	// true for the minimum.
    	return owner.getPlotGroupCheckedLimit(false, bSecondary);
    }        

	public double getValueMin(boolean bSecondary)
	{
		return owner.getPlotGroupCheckedLimit(true, bSecondary);
	}


    public boolean isShowAdjacent() throws LocalizedException
    {
    	return m_bShowAdjacent;
    }

    public boolean isShowAdjacentForLayout()
    {
    	return m_bShowAdjacent;
    }
    
	public boolean isVertical()
	{
		return getModel().isVertical();
	}

    
    public boolean isVisible()
    {
    	// Only the axis at index 1 is hidden when its plot groups are empty.
    	return super.isVisible() && (getIndex()!=1 || !owner.isPlotGroupsEmpty());
    }


    public void setLengthRatio(int val) throws LocalizedException
    {
        // A ratio that fails CopyUtil.checkAxisLengthRatio raises throwF1BadArgument before
        // anything changes.
        if( !CopyUtil.checkAxisLengthRatio(val) )
            throwF1BadArgument();
        if( m_iLengthRatio != val )
        {
        	m_iLengthRatio = val;
            // Passes false to invalidateAxis here, whereas setShowAdjacent passes true.
            invalidateAxis(false);
        }
    }
	    
    public void setShowAdjacent(boolean val) throws LocalizedException
    {
    	if (m_bShowAdjacent!=val)
    	{
    		m_bShowAdjacent = val;
            invalidateAxis(true);
    	}
    }

    void resetLine()
    {
        super.resetLine();
        m_bShowAdjacent = true;
    	m_iLengthRatio = 1;
    }
}
