/*
 * Contract for a selected chart element: its identity, type, tooltip, API parameters, selection
 * region, data-point format, deletion, and whether it can be painted or dragged.
 */
package chart;

import app.binary.LocalizedException;
import app.paint.Region;

public interface ChartSelection
{
	void delete();

	Object getSelectedItem();
	
	short getSelectedType();

	String getSelectedTip();

	/**
	 * 
	 * @param array
	 */
	void getAPISelectionParams( int[] array );

	void getSelectionRgn( Region region );

	DataPointFormat getSelectedFormat() throws LocalizedException;
	
	/**
	 * 
	 * @param newFormat
	 */
	void setSelectedFormat( DataPointFormat newFormat ) throws LocalizedException;
	
	Draggable createSelectionDraggable( Selection selection );
	
	boolean isSelectionPaintable();

	boolean isSelectionDraggable();
}
