package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.Font;

//Text box label that is to be used for title.
public class ChartTitleLabel extends LabelBase {

	ChartTitleLabel(ChartImpl model) {
		super(model);
	}

	public CopyableContainer sharedNewInstance(CopyInfo context) {
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(CopySource src, CopyInfo context) {
		super.sharedCopy(src, context);
	}

	Font createDefaultFont() {
		Font font = copyFont(getModel().getDefaultFont());
		// Works on the result of copyFont, not on getDefaultFont directly.
		font.createFontBasis();
		return createFont(font);
	}

	/**
	 * The chart label is the root that the other labels inherit from.
	 */
	LabelBase getParentLabel() {
		return null;
	}

	int getDefaultFontColorIndex() {
		return 0;
	}

	short getFontScale() {
		return 0;
	}

	//Apply all of formatting in format2 to the title label.
	void applyAll(SeriesFormat2 format2) {
		applyFormat(format2);
		saveFont(format2);
	}

	/**
	 * Only invalidates the chart; label state is kept.
	 */
	void reset() {
		owner.invalidate(false);
	}

	//If the font is defined, legend, title and plot fonts are refreshed too.
	void readFontProps(SeriesFormat2 format2) {
		super.readFontProps(format2);
		if (format2.isFontDefined()) {
			owner.m_legend.initFont();
			owner.m_title.initFont();
			owner.m_plot.updateLayout();
		}
	}

	void writeTo(SeriesFormat2 format2) {
		// Reading the font back after writing triggers the legend, title and plot refresh when a
		// font is defined.
		writeFormat(format2);
		readFontProps(format2);
	}

}//ChartTitleLabel
