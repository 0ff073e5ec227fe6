package chart;

import app.binary.FormatSource;
import app.drawing.FillFormatSpec;
import app.binary.LocalizedException;
import app.paint.Palette;

/**
 * Declares the formatting surface of a chart data point: fill, line, font, alignment, number
 * format, marker and data-label settings, plus the palette, together with the FormatSource and
 * Selectable2 contracts. Setters whose values are range-checked declare LocalizedException; the
 * boolean, color and separator setters do not.
 */
public interface DataPointFormat extends FormatSource, Selectable2
{

	public abstract AxisOrientation align();

	public abstract DataLabelInfo dataLabel();

	public abstract FillFormatSpec fill();

	public abstract AutoScalable font();

	public abstract short getDataLabelPosition();

	public abstract String getDataLabelSeparator();

	public abstract short getDataLabelType();

	public abstract int getDataLabelTypes();

	/**
	 * Marker colors are plain ints, read here and written through setMarkerBackground and
	 * setMarkerForeground.
	 */
	public abstract int getMarkerBackground();

	public abstract int getMarkerForeground();

	public abstract int getMarkerSize();

	public abstract short getMarkerStyle();

	public abstract boolean isFillShadow();

	public abstract boolean isMarkerAuto();

	public abstract boolean isValueFormatLinkedToDataSource();

	public abstract LineFormat line();

	public abstract MarkerFormat marker();

	public abstract DataSourceLinked number();

	public abstract void setDataLabelPosition(short position) throws LocalizedException;

	public abstract void setDataLabelSeparator(String newVal);

	public abstract void setDataLabelType(short type) throws LocalizedException;

	public abstract void setDataLabelTypes(int types) throws LocalizedException;

	/**
	 * The marker auto flag is set independently of the explicit marker style, color and size
	 * setters.
	 */
	public abstract void setMarkerAuto(boolean newVal);

	public abstract void setMarkerBackground(int background);

	public abstract void setMarkerForeground(int foreground);

	public abstract void setMarkerSize(int size) throws LocalizedException;

	public abstract void setMarkerStyle(short style) throws LocalizedException;

	public abstract void setFillShadow(boolean newVal);

	public abstract void setValueFormatLinkedToDataSource(boolean newVal);

	public abstract Palette getPalette();
}
