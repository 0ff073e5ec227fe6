/*
 * Adds a public reverse-layout flag to the data point selection built for a series.
 */
package chart;

public class ReverseLayoutBase extends DataPointSelection {
	public boolean m_bReverseLayout;
	
	public ReverseLayoutBase(SeriesPoints plotSeriesBase) {
		super(plotSeriesBase);
	}	
}
