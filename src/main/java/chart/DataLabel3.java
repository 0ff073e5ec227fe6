package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;

/**
 * The data label of a series or of one data point.
 */
public interface DataLabel3
{
	boolean isVisible();

	void delete();

	short getSeriesType();

	DataLabelOwner getStyle();

	DataLabelOwner createStyle();

	Label getLabel();

	Label createLabel();

	FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buffer);

	DataPointFormat getFormat();

	void setFormat(DataPointFormat format) throws LocalizedException;
}
