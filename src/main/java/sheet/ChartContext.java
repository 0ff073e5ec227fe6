/*
 * Gathers one chart's source, plot model and palette, resolved once in the constructor from
 * chartImpl.chart, together with three helper objects that are reused on each request.
 */
package sheet;

import chart.AutoBounds;
import chart.ChartImpl2;
import chart.DataLabelImpl;
import app.paint.Bounds;
import app.paint.Palette;

/**
 * Holds a chart together with its plot, palette and reusable helper objects.
 */
class ChartContext implements ObjectMarker {
	
	ChartImpl       source;
	ChartImpl2      model;
	chart.ChartImpl sheetData;
	Palette         palette;
	boolean         dirty;
	boolean         ready;
	boolean         modelOnly;

	private DataLabelImpl rangeInfo;
	private AutoBounds    autoBounds;
	private Bounds        bounds;

	static final byte[] SEED = new byte[] { 0, 6, 32, 0, 107, 18, -52, 7 };

	
	ChartContext(ChartImpl chartImpl, boolean modelOnly) {
		source = chartImpl;
		this.modelOnly = modelOnly;
		// sheetData has to be read first, because the plot and the palette are both taken from it.
		sheetData = source.chart;
		model = sheetData.m_plot;
		palette = sheetData.getModelSource().getPalette();
		rangeInfo = new DataLabelImpl(sheetData);
		autoBounds = new AutoBounds();
		bounds = new Bounds();
	}

	/**
	 * Each helper getter resets and returns the same instance, so a result stays valid only until
	 * the next call of that getter.
	 */
	DataLabelImpl getRangeInfo() {
		rangeInfo.init();
		return rangeInfo;
	}

	/**
	 * True only when ready and dirty are both set.
	 */
	boolean isReady() {
		return ready && dirty;
	}

	AutoBounds loadModelSource() {
		autoBounds.init(false);
		return autoBounds;
	}

	Bounds getPaletteBuffer() {
		bounds.setBounds(0, 0, 0, 0);
		return bounds;
	}
}
