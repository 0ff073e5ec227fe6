/*
 * Series label settings: the default font is a copy of the model default font, there is no parent
 * label, the font color index is 23, and init sets a fixed line style and turns wrapping off.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.Font;

public class SeriesLabel extends LabelBase {

	SeriesLabel(ChartImpl model) {
		super(model);
	}

	/**
	 * Shared copying cannot create a new instance of this label, because this always throws.
	 */
	public CopyableContainer sharedNewInstance(CopyInfo context) {
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(CopySource src, CopyInfo context) {
		super.sharedCopy(src, context);
	}

	public void init(boolean userSpecified, boolean bInit3D) {
		super.init(userSpecified, bInit3D);
		m_line.set(1, (short) 12, 30, false);
		//Wordwrap is off for series labels.
		m_textStyle.setWordWrap(false);
		m_textStyle.setCharacterWrap(false);
	}

	Font createDefaultFont() {
		return copyFont(getModel().getDefaultFont());
	}

	int getDefaultFontColorIndex() {
		return 23;
	}

	LabelBase getParentLabel() {
		return null;
	}

}//SeriesLabel
