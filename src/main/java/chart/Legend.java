/*
 * Holds the chart legend's visibility, placement, orientation and twips bounds, plus the list of
 * visible legend items. The list is rebuilt lazily: validate rebuilds it only while the validated
 * flag is false, asking the plot area's series and axes to call back into addItem, which keeps
 * only visible items. Changes to visibility, placement or location end in reset, which notifies
 * the owning chart through fireLegendChanged. Hiding the legend, or removing its last item, clears
 * both this list and the plot area's legend items.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FormattedNumberBuffer;
import app.binary.SparseArray;
import app.paint.Bounds;

/**
 * Chart legend: keeps the visible legend items together with the legend's
 * placement and layout state.
 */
public class Legend extends LabelBase implements LegendEntryGroup {

    /**
     * Set to false both by setVisible(false) and by removeItem when the last item goes.
     */
    public boolean m_bVisible;

    /*
     * TRUE: stack vertically, FALSE: stack horizontally
     */
    public boolean m_bVertical;

    /**
     * Placement code; updateVertical makes 0 and 2 horizontal and every other value vertical.
     */
    public short m_sPlacement;

    /*
     * 0: one item per series, 1: one item per data point
     */
    private short type;

    /*
     * Does any visible legend item have a wide key area
     */
    private boolean hasWideKey;

    /**
     * While false, the next validate call discards and rebuilds the items; invalidate and
     * resetToDefaults clear it.
     */
    private boolean validated;

    /**
     * Assigned only by resetToDefaults, from defaultKeyPlacement, and by sharedCopy.
     */
    private short keyPlacement;

    public Bounds m_twipsCoordinates = new Bounds();

    /*
     * The visible legend items
     */
    SparseArray items = new SparseArray(LegendItem.class);

    Legend(ChartImpl chart) {
	super(chart);
    }

    public CopyableContainer sharedNewInstance(CopyInfo ci) {
	throw new UnsupportedOperationException();
    }

    /**
     * Copies the layout and placement fields but neither the item list nor the validated flag, so
     * this legend keeps its own items until it is next validated.
     */
    public void sharedCopy(CopySource cs, CopyInfo ci) {
	Legend x = (Legend) cs;

	m_twipsCoordinates.copy(x.m_twipsCoordinates, ci);

	m_bVisible = x.m_bVisible;
	m_bVertical = x.m_bVertical;
	m_sPlacement = x.m_sPlacement;
	keyPlacement = x.keyPlacement;
	type = x.type;
	hasWideKey = x.hasWideKey;

	super.sharedCopy(cs, ci);
    }

    /*
     * Deleting the legend just hides it
     */
    public void delete() {
	setVisible(false);
    }

    public int getItemCount() {
	return items.getSize();
    }

    public SeriesItem getItem(int index) {
	return getItemImpl(index);
    }

    public LegendItem getItemImpl(int Index) {
	return (LegendItem) items.getObject(Index);
    }

    /**
     * Each item's value is formatted into the owner's label buffer and turned into a String at
     * once, because the same buffer r is passed for every item.
     */
    public String[] getNames() {
	int items = getItemCount();
	String[] ret = new String[items];
	FormattedNumberBuffer r = owner.getLabelBuffer();

	for (int x = 0; x < items; x++) {
	    ret[x] = getItemImpl(x).valueToBuffer(r).toString();
	}

	return ret;
    }

    public short getPlacement() {
	return m_sPlacement;
    }

    public short getKeyPlacement() {
	return keyPlacement;
    }

    public Bounds getTwipsCoordinates() {
	return m_twipsCoordinates;
    }

    public short getType() {
	return type;
    }

    public boolean isKeyAreaWide() {
	return hasWideKey;
    }

    public boolean isVertical() {
	return m_bVertical;
    }

    public boolean isVisible() {
	return m_bVisible;
    }

    public void setLocation(AutoBounds a) {
	m_location.init(a);
	reset();
    }

    /**
     * An invalid code is replaced by defaultPlacement; orientation is recomputed and the chart
     * notified only when the stored placement actually changes, so setting 0 on a legend at 3
     * makes it horizontal.
     */
    public void setPlacement(short sPlace) {
	/*
	 * Try just setting the placement to defaultPlacement if invalid
	 */
	if (!CopyUtil.checkLegendPlacement(sPlace)) {
	    sPlace = defaultPlacement();
	}

	if (m_sPlacement != sPlace) {
	    m_sPlacement = sPlace;

	    updateVertical();
	    reset();
	}
    }

    public void setTwipsDimensions(int x, int y) {
	m_twipsCoordinates.setSize(x, y);
    }

    /*
     * NOTE: Only changes will apply
     */
    public void setVisible(boolean bVis) {
	// Showing the legend replaces any earlier placement with defaultPlacement; hiding it empties
	// the items. Either way the list is marked stale, so the next validate rebuilds it.
	if (m_bVisible != bVis) {
	    m_bVisible = bVis;

	    if (m_bVisible) {
		m_sPlacement = defaultPlacement();
	    } else {
		clearLegend();
	    }

	    invalidate();
	    reset();
	}
    }

    /**
     * Forces horizontal stacking and turns off automatic sizing before each item adjusts to a
     * manual size.
     */
    public void updateForManualSizeFromLayout() {
	m_bVertical = false;

	m_location.setAutoSize(false);

	int items = getItemCount();

	for (int i = 0; i < items; i++) {
	    getItemImpl(i).updateForManualSize();
	}
    }

    /*
     * Rebuilds the item list if it is out of date
     */
    public void validate() {
	// Resets type and hasWideKey first, because addItem only ever ORs into hasWideKey.
	if (!validated) {
	    /*
	     * Remove all old stuff
	     */
	    items.setSize(0, false);

	    /*
	     * Figure out our type
	     */
	    ChartImpl2 plotArea = getPlotArea();
	    int iPlottableSeries = plotArea.getPlottableSeriesCount();
	    int iTrendLines = plotArea.getTrendLineCountTotal();

	    type = 0;
	    hasWideKey = false;

	    // With no plottable series, the item list stays empty and type stays 0.
	    if (iPlottableSeries > 0) {
		/*
		 * Use one item per data point for a single series or varied colors
		 */
		legendTypeCheck: {
		    // On charts with axes, a per-point legend requires exactly one series and no trend
		    // lines (their total must be 1), the extended feature must allow it, and either the
		    // series varies colors or some point has a unique backdrop, marker or data label type.
		    // Without axes, a single series or a first series with varied colors is enough.
		    if (owner.usesAxes()) {
			if ((iPlottableSeries + iTrendLines) == 1 && owner.getExtendedFeatures().isAllowLegendTypeDataPointSingleSeries()) {
			    SeriesImpl series = plotArea.getFirstSeries();

			    if (series.getPlotGroupImpl().m_bVaryColors) {
				type = 1;
			    } else {
				// If interesting attributes are set, a point legend is better than a
				// series one.
				int iPoints = series.getDataPointCount();

				for (int i = 0; i < iPoints; i++) {
				    SeriesPoint pt = series.getDataPointImpl(i);

				    if (pt.hasUniqueBackDrop() || pt.hasUniqueMarker() || pt.hasUniqueDataLabelType()) {
					type = 1;
					// Leaves the whole labelled block as soon as one point qualifies, skipping the
					// remaining points.
					break legendTypeCheck;
				    }
				}
			    }
			}
		    } else {
			if (iPlottableSeries == 1 || plotArea.getFirstSeries().getPlotGroupImpl().m_bVaryColors) {
			    type = 1;
			}
		    }
		}

		// For type 0, items are added in three passes (all series, then all trend lines, then all
		// axes), which fixes their order in the list.
		switch (type) {
		case 0: {
		    /*
		     * Reset all series
		     */
		    SparseArray sers = plotArea.getPlottableSeries(true);

		    for (int i = 0; i < iPlottableSeries; i++) {
			((SeriesImpl) sers.getObject(i)).addLegendItems(this);
		    }

		    if (iTrendLines > 0) {
			for (int i = 0; i < iPlottableSeries; i++) {
			    ((SeriesImpl) sers.getObject(i)).addTrendLineLegendItems(this);
			}
		    }

		    int iAxes = plotArea.getAxesCount();

		    for (int i = 0; i < iAxes; i++) {
			plotArea.getAxesImpl(i).addAxisLegendItems(this);
		    }
		}; break;
		case 1: {
		    plotArea.getFirstSeries().addPointLegendItems(this);
		}; break;
		}
	    }

	    validated = true;
	}
    }

    /**
     * Hidden items are dropped; one wide visible key keeps hasWideKey true until the next rebuild.
     */
    void addItem(LegendItem _li) {
	if (_li.isVisible()) {
	    hasWideKey |= _li.isKeyWide();

	    items.add(_li);
	}
    }

    void updateVertical() {
	// Placement 0 or 2 gives horizontal stacking; 3 or 4 gives vertical.
	m_bVertical = (m_sPlacement != 2) && (m_sPlacement != 0);
    }

    void clearLegend() {
	getPlotArea().resetLegendItems();

	/*
	 * Clear the list
	 */
	items.clear();
    }

    /*
     * The placement depends on the chart's CJK setting
     */
    short defaultPlacement() {
	// CJK charts default to 4 and others to 3; defaultKeyPlacement uses the same two values the
	// other way round.
	return owner.isCjkFamily() ? (short) 4 : (short) 3;
    }

    short defaultKeyPlacement() {
	return owner.isCjkFamily() ? (short) 3 : (short) 4;
    }

    void applyAll(SeriesFormat2 f2) {
	super.applyAll(f2);

	int iItems = getItemCount();

	// Visits items from last to first.
	while (iItems-- > 0) {
	    LegendItem li = getItemImpl(iItems);

	    if (li.hasLabel()) {
		li.getLabelImpl().applyText(f2);
	    }
	}
    }

    /*
     * Return the parent label, if any
     */
    LabelBase getParentLabel() {
	return owner.m_label;
    }

    /**
     * Leaves the legend hidden, with an empty list marked stale, at placement defaults that depend
     * on the CJK setting.
     */
    void resetToDefaults() {
	super.init(false, false);

	m_textStyle.setHorizontalAlignment(1);
	m_textStyle.setVerticalAlignment(0);
	m_textStyle.setOrientationType(0);
	m_textStyle.setWordWrap(true);
	m_textStyle.setCharacterWrap(true);
	m_textStyle.setTopLineAdjustment(true);
	m_textStyle.setTextWidthKludge(false);

	m_location.setBounds(3000, 2000, 1000, 1000);

	items.clear();

	m_sPlacement = defaultPlacement();
	keyPlacement = defaultKeyPlacement();
	m_bVertical = true;
	m_bVisible = false;
	validated = false;
    }

    /*
     * Notify the chart that the legend changed
     */
    void reset() {
	owner.fireLegendChanged(1536);
    }

    void invalidate() {
	validated = false;
    }

    /**
     * Removing the last item hides the legend directly, without the invalidate and reset that
     * setVisible would do.
     */
    void removeItem(LegendItem item) {
	items.remove(item);

	if (getItemCount() == 0) {
	    m_bVisible = false;

	    clearLegend();
	}
    }

    void updateLayout(boolean bKeepSize) {
	m_location.setAutoBounds(bKeepSize);

	updateVertical();
    }

    void writeTo(SeriesFormat2 f2) {
	super.writeTo(f2);

	// Walks items from last to first, as applyAll does.
	for (int i = getItemCount(); i-- > 0;) {
	    LegendItem li = getItemImpl(i);

	    if (li.hasLabel()) {
		li.getLabelImpl().writeLabel(f2);
	    }
	}
    }

    void invalidateAll() {
	invalidate();
    }
}
