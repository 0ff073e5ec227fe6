/*
 * Contract for an item belonging to a series, giving its index, type code, format, fill, line
 * style, label, marker and text style, its automatic line width, marker and palette indexes, and
 * value formatting into a FormattedNumberBuffer. setFormat may throw LocalizedException.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.paint.TextStyle;

public interface SeriesItem {
    void delete();

    int getAutoLineWidth();

    int getAutoMarkerIndex();

    int getAutoPaletteIndex();

    int getIndex();

    DataPointFormat getFormat();

    void setFormat(final DataPointFormat p0) throws LocalizedException;

    FillFormat getFill();

    LineFormat3 getLineStyle();

    Label getLabel();

    MarkerFormat2 getMarker();

    TextStyle getTextStyle();

    short getType();

    boolean isKeyLine();

    boolean isKeyWide();

    boolean usesMarkers();

    FormattedNumberBuffer valueToBuffer(final FormattedNumberBuffer p0);
}
