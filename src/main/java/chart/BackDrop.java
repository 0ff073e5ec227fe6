package chart;

import app.binary.LocalizedException;

/**
 * The line and fill behind a chart element.
 */
public interface BackDrop
{
	LineFormat3 getLineStyle();

	FillFormat getFill();

	void delete();

	DataPointFormat getFormat() throws LocalizedException;

	void setFormat(DataPointFormat format) throws LocalizedException;
}
