/*
 * Read and write access to an axis tick's label position and style, and its visibility.
 */
package chart;

import app.binary.LocalizedException;

public interface TickFormat
{
	short getLabelPosition();

	boolean isVisible();

	short getStyle();

	void setLabelPosition( short pos ) throws LocalizedException;

	void setStyle( short nStyle ) throws LocalizedException;
}
