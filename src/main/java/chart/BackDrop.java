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

	DataPointFormat getFormat();

	void setFormat(DataPointFormat format) throws LocalizedException;
}
