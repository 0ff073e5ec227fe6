/*
 * Cell format style for a pivot table area that adds inside horizontal and vertical border
 * settings, a DataItem link, and flags for visibility and for copying formats. getCellFormat
 * builds the base style's format and overlays the inside borders while holding the book lock. The
 * border colours are resolved through the book palette. applyAreaFormats either writes that format
 * onto a RangeCopy or, when copying is off, clears the pivot cells in each of its areas.
 */
package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormatFlag;
import app.binary.LocalizedException;
import app.paint.Palette;

import sheet.Book;
import sheet.BorderFormat;
import sheet.BorderProperties;
import sheet.CellFormat;
import sheet.CellFormatStyle;
import sheet.RangeCopy;

public class PivotAreaFormat extends CellFormatStyle implements DataItem.Data
{
   	private DataItem formatData;
	private boolean copyFlag;
	// Whether the format has cell formats of its own, which follow it in the file
	private boolean visible = true;
	private boolean horizontalInsideBorderDefined;
	private byte horizontalInsideStyle;
	private byte horizontalInsideColor;
	private boolean verticalInsideBorderDefined;
	private byte verticalInsideStyle;
	private byte verticalInsideColor;
	
	/**
	 * The owning table is fixed at construction, and newInstance maps it to its destination copy.
	 */
	private final PivotTable2 pivotTable;

	//---------------------------------------------------------------------
	
	public PivotAreaFormat(PivotTable2 table)
		{
		super(table.getSheet());
		pivotTable=table;
		copyFlag=true;  // default value -- copy cell formats by default
		}
	
	//-----------------------------------------------------------------------
	
	public CopyableContainer newInstance(CopyInfo map)
		{
		// This only links the new object to the copied table; copy fills in every other field.
		return new PivotAreaFormat((PivotTable2)pivotTable.getDstCopy(map));
		}
	
	public void copy(CopySource source,CopyInfo map)
		{
		PivotAreaFormat src=(PivotAreaFormat)source;
		
		// The source must have formatData set, since getDstCopy is called on it.
		formatData=(DataItem)src.formatData.getDstCopy(map);

		copyFlag=src.copyFlag;
		visible=src.visible;
		horizontalInsideBorderDefined=src.horizontalInsideBorderDefined;
		horizontalInsideStyle=src.horizontalInsideStyle;
		horizontalInsideColor=src.horizontalInsideColor;
		verticalInsideBorderDefined=src.verticalInsideBorderDefined;
		verticalInsideStyle=src.verticalInsideStyle;
		verticalInsideColor=src.verticalInsideColor;

		// Own fields go first, then the base style's state is copied.
		super.copy(source,map);
		}
	
	//-----------------------------------------------------------------------
	
	protected DataItem getFormatData()
		{
		return formatData;
		}

	protected void setFormatData(DataItem d)
			throws PivotError
		{
		formatData=d;
		}

	protected boolean isVisible()
		{
		return visible;
		}

	protected void setVisible(boolean visible)
		{
		this.visible = visible;
		}

	protected boolean isCopyFlag()
		{
		return copyFlag;
		}

	protected void setCopyFlag(boolean cf)
		{
		copyFlag=cf;
		}

	protected void setHorizontalInsideBorderDefined(boolean flag)
		{
		horizontalInsideBorderDefined=flag;
		}
	
	public boolean isHorizontalInsideBorderDefined() { return horizontalInsideBorderDefined; }

	protected void setHorizontalInsideStyle(byte style)
		{
		horizontalInsideStyle=style;
		}

	protected byte getHorizontalInsideStyle()
		{
		return horizontalInsideStyle;
		}

	protected void setHorizontalInsideColor(byte color)
		{
		horizontalInsideColor=color;
		}

	protected byte getHorizontalInsideColor()
		{
		return horizontalInsideColor;
		}

	public void setIsVerticalInsideBorderDefined(boolean flag)
		{
		verticalInsideBorderDefined=flag;
		}
	
	public boolean isVerticalInsideBorderDefined() { return verticalInsideBorderDefined; }

	protected void setVerticalInsideStyle(byte style)
		{
		verticalInsideStyle=style;
		}

	protected byte getVerticalInsideStyle()
		{
		return verticalInsideStyle;
		}

	protected void setVerticalInsideColor(byte color)
		{
		verticalInsideColor=color;
		}

	protected byte getVerticalInsideColor()
		{
		return verticalInsideColor;
		}

	//-----------------------------------------------------------------------

	public CellFormat getCellFormat()
		{
		Book book=getBook();
		// The lock is held from before super.getCellFormat until just before the return.
		book.getLock();
		
		CellFormat format=super.getCellFormat();
		
		format.useAllFormats();
		
		try
			{
			// Inside borders are applied only when the style has a border defined, and each
			// direction has its own defined flag. A Throwable from the border or palette calls is
			// swallowed, leaving the format as built so far, and the lock is still released.
			if (isBorderDefined())
				{
				BorderFormat borders=format.getBorderFormat();
				Palette palette=book.getPalette();
				
				if (isHorizontalInsideBorderDefined())
					{
					borders.setStyle(BorderProperties.eBorderInsideHoriz,getHorizontalInsideStyle());
					// The stored byte colour is passed to palette.getRGB to get the colour to set.
					borders.setColor(BorderProperties.eBorderInsideHoriz,
								  palette.getRGB(getHorizontalInsideColor()));
					}
				if (isVerticalInsideBorderDefined())
					{
					borders.setStyle(BorderProperties.eBorderInsideVert,getVerticalInsideStyle());
					borders.setColor(BorderProperties.eBorderInsideVert,
								  palette.getRGB(getVerticalInsideColor()));
					}
				}
			}
		catch (Throwable e) {}
		
		book.releaseLock();
		
		return format;
		}

	
	//-----------------------------------------------------------------------

	protected void markValueFormatUsed()
		{
		// Only a defined value format whose flag is non-null is marked used.
		if (isValueFormatDefined())
			{
			FormatFlag flag = getValueFormat();
			
			if (flag != null) flag.setUsed();
			}
		}
	
	
	//-----------------------------------------------------------------------
	
	protected void applyAreaFormats(RangeCopy rangeCopy)
			throws LocalizedException
		{
		// Local variables
		int numAreas;
		int areaIndex;
		
		// Get the cell format for this object and apply it to the range copy passed to this
		// function
		if(isCopyFlag()) getCellFormat().setCellFormats(rangeCopy);
		else
			{
			// Get the number of areas in the range and iterate the indices
			numAreas=rangeCopy.getAreaCount();
			// When copyFlag is off, no format is written; instead each area of the range copy is
			// cleared through the pivot table.
			for(areaIndex=0;areaIndex<numAreas;areaIndex++)
				{
				pivotTable.clearPivotCells(rangeCopy.getAreaConst(areaIndex));
				}
			}
		}
}
