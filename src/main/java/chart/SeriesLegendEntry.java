/*
 * A legend entry that takes its look and text from a series: line width, palette and marker index,
 * fill, line, marker and legend text all come from the referenced series. Copying maps that
 * reference to the copied series, so a duplicated legend points at duplicated series.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

public class SeriesLegendEntry extends LegendItem {

    /**
     * Every delegating getter dereferences this. It is set by the package constructor or by copy.
     */
    private SeriesImpl m_series;

    SeriesLegendEntry(SeriesImpl series) {
        m_series = series;
    }
    public SeriesLegendEntry(SeriesLegendEntry entry, CopyInfo copyInfo) {
        super(entry, copyInfo);
    }

    @Override
    public CopyableContainer newInstance(CopyInfo copyInfo) {
        return new SeriesLegendEntry(this, copyInfo);
    }

    @Override
    public void copy(CopySource copyInfo, CopyInfo ci) {
        SeriesLegendEntry sle = (SeriesLegendEntry)copyInfo;
        super.copy(copyInfo, ci);
        // The source's series is resolved to its destination copy through CopyInfo, rather than
        // shared with the original.
        m_series = ((SeriesImpl) CopyUtil.getDstCopy(sle.m_series, ci));
    }

    @Override
    public int getAutoLineWidth() {
        return m_series.getAutoLineWidth();
    }
    @Override
    public int getAutoMarkerIndex() {
        // The series index doubles as the automatic marker index, giving each series a distinct
        // default marker.
        return m_series.getIndex();
    }
    @Override
    public int getAutoPaletteIndex() {
        return m_series.getAutoPaletteIndex();
    }
    @Override
    public int getIndexForFile() {
        // The value -1 is returned as the file index for series entries.
        return -1;
    }

    public FillFormat getFill() {
        return m_series.m_backDrop.m_fill;
    }
    public Legend getLegend() {
        return m_series.findLegend();
    }
    public MarkerFormat2 getMarker() {
        return m_series.m_marker;
    }
    public LineFormat3 getLineStyle() {
        return m_series.m_backDrop.m_line;
    }
    @Override
    public short getType() {
        return 0;
    }
    @Override
    public boolean isKeyLine() {
        return m_series.usesLineDisplay();
    }
    @Override
    public boolean isKeyWide() {
        // The key is drawn wide only for line-display series whose line style is not null.
        return isKeyLine() && !getLineStyle().isNull();
    }
    @Override
    public boolean usesMarkers() {
        return true;
    }
    @Override
    public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buffer) {
        return m_series.getLegendBuffer(buffer);
    }
}
