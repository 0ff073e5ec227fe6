/*
 * Declares what a legend entry group offers beyond Label: validation, deletion, visibility,
 * placement, sizing and coordinates in twips, key placement, and read access to its entry names
 * and items.
 */
package chart;

import app.paint.Bounds;

public interface LegendEntryGroup extends Label {

	public void validate();
	public void delete();
	public void setVisible(boolean fVisible);
	public boolean isVisible();
	public void updateForManualSizeFromLayout();
	public void setTwipsDimensions(int width, int height);
	public void setPlacement(short loc);

	public short getType();
	public short getPlacement();
	public short getKeyPlacement();
	public boolean isKeyAreaWide();
	public boolean isVertical();
	public Bounds getTwipsCoordinates();
	public String[] getNames();
	public int getItemCount();
	public SeriesItem getItem(int index);
}
