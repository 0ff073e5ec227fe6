/*
 * Legend entry that shows a chart series as a wide line key with no markers and no fill. It takes
 * its line style, automatic line width, palette index, legend and value formatting from the owning
 * ChartSeries. Both newInstance and copy throw UnsupportedOperationException, so any attempt to
 * copy an instance fails.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

public class LegendKeyFormat extends LegendItem {
    private ChartSeries owner;

    LegendKeyFormat(final ChartSeries owner) {
        this.owner = owner;
    }

    @Override
    public CopyableContainer newInstance(final CopyInfo copyDst) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(final CopySource src, final CopyInfo copyDst) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAutoLineWidth() {
        return this.owner.getAutoLineWidth();
    }

    @Override
    public int getAutoMarkerIndex() {
        return -1;
    }

    @Override
    public int getAutoPaletteIndex() {
        return this.owner.getAutoPaletteIndex();
    }

    @Override
    public int getIndexForFile() {
        return -1;
    }

    /**
     * getFill and getMarker both return null here, so callers drawing this key must handle a
     * missing fill and a missing marker.
     */
    @Override
    public FillFormat getFill() {
        return null;
    }

    @Override
    public Legend getLegend() {
        return this.owner.getLegend();
    }

    @Override
    public MarkerFormat2 getMarker() {
        return null;
    }

    @Override
    public LineFormat3 getLineStyle() {
        // Returns the owner's own line format object, so changes made through it affect the
        // series.
        return this.owner.m_line;
    }

    @Override
    public short getType() {
        return 4;
    }

    @Override
    public boolean isKeyLine() {
        return true;
    }

    @Override
    public boolean isKeyWide() {
        return true;
    }

    @Override
    public boolean usesMarkers() {
        return false;
    }

    @Override
    public FormattedNumberBuffer valueToBuffer(final FormattedNumberBuffer buff) {
        return this.owner.applyChart(buff);
    }
}
