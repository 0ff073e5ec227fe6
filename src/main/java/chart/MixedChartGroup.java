/*
 * A 2D plot group for chart types 6, 7 and 10 that makes one renderer per type and hands tiling to
 * a PlotLayout. layout tiles first and lays out the plot only when the tiles are paintable.
 * drawElements draws the backdrop, series, series lines, data labels and then extra labels; a null
 * DrawContext means a selection pass instead of drawing. Extra labels exist only for type 10,
 * whose series are Formulas.
 */
package chart;

import app.paint.DrawContext;

class MixedChartGroup extends PainterData {

	MixedChartGroup(ChartContext2 painter) {
		super(painter);
		tileHelper = new PlotLayout(this);
	}

	public boolean checkType(short s) {
		// Types 6, 7 and 10 are accepted only when the chart is not drawn in 3D.
		return (s == 6 || s == 7 || s == 10) && !do3Dimensional();
	}

	public SeriesPoints createSeriesInfo(short chartType) {
		SeriesPoints series = null;

		switch (chartType) {
		case 6:
			series = new SeriesRenderer(this.m_painter);
			break;
		case 7:
			series = new DoughnutRenderer(this.m_painter);
			break;
		case 10:
			series = new Formulas(this.m_painter);
			break;
		}

		// Any other type yields null.
		return series;
	}

	public void drawElements(DrawContext dc, SelectionState selectionState) {
		if (dc != null) {
			drawBackDrop(dc);
		}

		drawSeries(dc, selectionState);
		drawSeriesLines(dc, selectionState);
		drawDataLabels(dc, selectionState);
		drawExtraLabels(dc, selectionState);
	}

	public void init() {
		super.init();
		this.tileHelper.init();
	}

	public boolean isPaintable() {
		return this.tileHelper.isPaintable();
	}

	public void layout(DrawContext dc) {
		this.tileHelper.tile();
		if (isPaintable()) {
			layoutPlot(dc);
		}
	}

	public void preLayoutAutoLast(DrawContext dc) {
		this.tileHelper.preLayoutAutoLast();
	}

	void drawExtraLabels(DrawContext dc, SelectionState selectionState) {
		super.drawExtraLabels(dc, selectionState);
		if (hasExtraLabels()) {
			// With no DrawContext this is a selection pass: API mode checks data point labels,
			// otherwise each series' extra label info checks selection when paintable.
			if (dc == null) {
				if (selectionState.isAPIMode()) {
					checkDataPointLabelsSelectionAPI(selectionState);
				} else {
					int count = getSize();

					for (int i = 0; i < count; ++i) {
						// The cast holds because extra labels exist only for type 10, for which
						// createSeriesInfo makes Formulas.
						Formulas rs = (Formulas) (getSeriesInfo(i));
						ExtraSeriesInfo infos = rs.getExtraSeriesInfo();

						if (infos.isPaintable()) {
							// do selection of the container with respect to
							// container elements
							infos.checkSelection(selectionState);
						}
					}
				}
			} else {
				int count = getSize();

				for (int i = 0; i < count; ++i) {
					Formulas rs = (Formulas) (getSeriesInfo(i));
					ExtraSeriesInfo infos = rs.getExtraSeriesInfo();
					int size = infos.getSize();

					for (int j = 0; j < size; ++j)
						infos.getPointLabelInfo(j).draw(dc);
				}
			}
		}
	}

	private boolean hasExtraLabels() {
		return getChartType() == 10;
	}

	/**
	 * Created in the constructor and reset in init.
	 */
	PlotLayout tileHelper;
}
