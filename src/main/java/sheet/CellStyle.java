/*
 * Holds every formatting attribute of one cell format and implements the copy contract of
 * CopyableIndexedObject: sharedNewInstance makes a blank instance, compare decides whether an
 * existing format already matches a source, and sharedCopy fills a new one from it. Within one
 * book, references and palette indexes are compared and copied as they are. Across books, fonts,
 * value formats, validation rules, and parent and followed-hyperlink formats are mapped into the
 * destination book's collections, and colours are matched by RGB. The m_bUse flags mark which
 * attribute groups a style supplies, and mergeFrom(CellStyle) relies on them to overlay one style
 * on another.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.FormatFlag;
import app.paint.CellBorder;
import app.paint.Font;
import app.paint.Palette;

/**
 * This class represents the style of a cell.
 */
public class CellStyle extends CopyableIndexedObject {
	
	/**
	 * Set, cleared and read only through setIndexFlag(), clearIndexFlag() and isIndexFlag(); the
	 * int overload of setIndexFlag writes extraFlags instead.
	 */
	boolean 		   indexFlag;
	boolean 		   usedFlag;

	/**
	 * textRotation and rotationType are copied by sharedCopy but take no part in compare.
	 */
	short			   textRotation;
	short			   rotationType;		
	/**
	 * Compared only for copies within one book; setProperties resets it to 0, and
	 * mergeFrom(CellStyle) takes it over with the format group.
	 */
	short			   formatIndex;
	public byte 	   m_nFillPattern;
	/**
	 * m_nFGColor and m_nBGColor are palette indexes, not RGB values; across books they are
	 * resolved through each book's palette.
	 */
	public byte 	   m_nFGColor;
	public byte 	   m_nBGColor;
	/**
	 * horizontalAlignment and indent are kept consistent by their setters: an indent other than 0
	 * goes only with alignment 1 or 3.
	 */
	private short 	   horizontalAlignment;
	private int		   indent;

	public short	   m_eVAlignment;
	public short	   m_eOrientation;
	public short	   m_eReadingOrder;
	public boolean 	   m_bMergeCells;
	
	/**
	 * sharedCopy and mergeFrom copy into this border and setProperties sets it in place, so none
	 * of them replaces the instance.
	 */
	public CellBorder  m_border = new CellBorder();
	public boolean 	   m_bLocked;
	public boolean 	   m_bHidden;

	boolean 		   isStyle;
	short			   extraFlags;
	private boolean    copyFlag;
	public boolean 	   m_bWrap;

	/**
	 * Each m_bUse flag says whether this style supplies its group of attributes;
	 * mergeFrom(CellStyle) takes a group from its argument only when the argument's flag is set.
	 */
	public boolean 	   m_isPivotRangeButton;
	public boolean 	   m_bUseFormat;
	public boolean 	   m_bUseFont;
	public boolean 	   m_bUseAlignmentAndWrap;
	public boolean 	   m_bUseBorder;
	public boolean 	   m_bUsePattern;
	public boolean 	   m_bUseLockedAndHidden;

	public Font 	   m_font;
	/**
	 * setUsedIndexFlag also marks this format as used; it may be this style itself, which that
	 * method skips.
	 */
	public CellStyle   m_hyperlinkFollowedFormat;
	public FormatFlag  m_valueFormat;
	/**
	 * The transient fields are left out of Java serialization; sharedCopy clears dstCopy and
	 * dstValueCache at its end, so a new copy starts with neither.
	 */
	transient FormulaValue 	   validationRule;
	/**
	 * In sharedCopy it is first mapped through getDstCopy; across books, if that mapping leaves it
	 * unchanged, it is replaced by an interned clone in the destination book.
	 */
	CellStyle 		   parentStyle;
	transient CellStyle 	   dstCopy;
	transient CellStyle 	   dstValueCache;

	/**
	 * The package-private constructor leaves every field at its default, apart from a fresh
	 * CellBorder; sharedCopy then fills it in.
	 */
	public CopyableContainer sharedNewInstance(CopyInfo info) {
		return new CellStyle();
	}

	/**
	 * This returns 0 when the styles match and 1 otherwise. It is not an ordering. A null copyinfo
	 * is treated as a copy within one book.
	 */
	public int compare(CopySource copysource, CopyInfo copyinfo) {
		
		// A null copyinfo leaves wb null, so between stays 0 and none of the cross-book branches
		// dereferences it.
		CopyOptions wb = (CopyOptions) copyinfo;
		CellStyle 	cs = (CellStyle) copysource;
		int 	between = 0;
		
		if (wb != null && wb.isCopyBetweenBooks())
			between = 1;
		
		int followedSame = 0;
		
		// followedSame is only computed across books; within one book the followed format is
		// compared by reference further down.
		if (between != 0 && (m_hyperlinkFollowedFormat == null && cs.m_hyperlinkFollowedFormat == null || m_hyperlinkFollowedFormat != null && cs.m_hyperlinkFollowedFormat != null && m_hyperlinkFollowedFormat.equals(cs.m_hyperlinkFollowedFormat))) {
			followedSame = 1;
		}
		
		int font = 0;
		
		// Across books, shared attributes are compared with equals and formatIndex is ignored;
		// within one book they must be the very same instances and formatIndex must match.
		if (between != 0) {
			font = m_font.equals(cs.m_font) && followedSame != 0 && m_valueFormat.equals(cs.m_valueFormat)
				   && (validationRule == null ? cs.validationRule == null : validationRule.equals(cs.validationRule)) ? 1 : 0;
		} else {
			font = m_font == cs.m_font && m_hyperlinkFollowedFormat == cs.m_hyperlinkFollowedFormat 
				   && m_valueFormat == cs.m_valueFormat && validationRule == cs.validationRule 
			  	   && formatIndex == cs.formatIndex ? 1 : 0;
		}
		

		int color = 0;
		
		// Across books, indexes are compared by the colour they name: this style's index in the
		// destination palette against the source style's index in the source palette. Example:
		// index 8 in one and 12 in the other still match if both give the same RGB.
		if (between != 0) {
			color = wb.getDstBook().getPalette().getRGB(m_nFGColor) == wb.getSrcBook().getPalette().getRGB(cs.m_nFGColor)
					&& wb.getDstBook().getPalette().getRGB(m_nBGColor) == wb.getSrcBook().getPalette().getRGB(cs.m_nBGColor) ? 1 : 0;

		} else {
			color = m_nFGColor == cs.m_nFGColor && m_nBGColor == cs.m_nBGColor ? 1 : 0;

		}
		
		// cmp is 0 only when every term holds; any single difference gives 1. The parent is
		// compared against what SheetRefs.getDstCopy yields for the other style's parent under the
		// same copyinfo. usedFlag, indexFlag, extraFlags, textRotation and rotationType are not
		// compared.
		int cmp = !(font != 0 && m_bLocked == cs.m_bLocked && m_bHidden == cs.m_bHidden 
				 && isStyle == cs.isStyle && copyFlag == cs.copyFlag 
				 && parentStyle == SheetRefs.getDstCopy(cs.parentStyle, copyinfo) 
				 && m_bWrap == cs.m_bWrap && m_isPivotRangeButton == cs.m_isPivotRangeButton 
			 	 && horizontalAlignment == cs.horizontalAlignment && indent == cs.indent && m_eVAlignment == cs.m_eVAlignment 
			 	 && m_eOrientation == cs.m_eOrientation 
			 	 && m_eReadingOrder == cs.m_eReadingOrder && m_bMergeCells == cs.m_bMergeCells 
				 && m_bUseFormat == cs.m_bUseFormat && m_bUseFont == cs.m_bUseFont 
				 && m_bUseAlignmentAndWrap == cs.m_bUseAlignmentAndWrap && m_bUseBorder == cs.m_bUseBorder 
				 && m_bUsePattern == cs.m_bUsePattern && m_bUseLockedAndHidden == cs.m_bUseLockedAndHidden 
				 && m_nFillPattern == cs.m_nFillPattern && color != 0 && m_border.equals(cs.m_border)) ? 1 : 0;
		return cmp;
	}

	/**
	 * Unlike compare, this needs copyinfo to be a non-null CopyOptions, since wb is dereferenced
	 * at the cross-book check.
	 */
	public void sharedCopy(CopySource copysource, CopyInfo copyinfo) {
		CellStyle cs = (CellStyle) copysource;
		CopyOptions wb = (CopyOptions) copyinfo;
		m_font = cs.m_font;
		m_hyperlinkFollowedFormat = cs.m_hyperlinkFollowedFormat;
		m_valueFormat = cs.m_valueFormat;
		validationRule = cs.validationRule;
		formatIndex = cs.formatIndex;
		m_nFillPattern = cs.m_nFillPattern;
		m_nFGColor = cs.m_nFGColor;
		m_nBGColor = cs.m_nBGColor;
		horizontalAlignment = cs.horizontalAlignment;
		indent = cs.indent;
		m_eVAlignment = cs.m_eVAlignment;
		m_eOrientation = cs.m_eOrientation;
		m_eReadingOrder = cs.m_eReadingOrder;
		m_bMergeCells = cs.m_bMergeCells;
		m_border.copy(cs.m_border);
		textRotation = cs.textRotation;
		m_bLocked = cs.m_bLocked;
		m_bHidden = cs.m_bHidden;
		isStyle = cs.isStyle;
		copyFlag = cs.copyFlag;
		rotationType = cs.rotationType;
		parentStyle = cs.parentStyle != null ? (CellStyle) cs.parentStyle.getDstCopy(copyinfo) : null;
		m_bWrap = cs.m_bWrap;
		m_isPivotRangeButton = cs.m_isPivotRangeButton;
		m_bUseFormat = cs.m_bUseFormat;
		m_bUseFont = cs.m_bUseFont;
		m_bUseAlignmentAndWrap = cs.m_bUseAlignmentAndWrap;
		m_bUseBorder = cs.m_bUseBorder;
		m_bUsePattern = cs.m_bUsePattern;
		m_bUseLockedAndHidden = cs.m_bUseLockedAndHidden;
		// Across books, each shared object is swapped for its counterpart in the destination
		// book's matching collection through getCopy.
		if (wb.isCopyBetweenBooks()) {
			m_font = (Font) wb.getDstBook().m_fonts.getCopy(wb.getSrcBook().m_fonts, m_font, wb);
			m_valueFormat = (FormatFlag) wb.getDstBook().m_valFormats.getCopy(wb.getSrcBook().m_valFormats,
					m_valueFormat, wb);
			validationRule = (FormulaValue) wb.getDstBook().m_validationRules.getCopy(wb.getSrcBook().m_validationRules,
					validationRule, wb);
			// Only when getDstCopy returned the source's own parent is that parent interned into
			// the destination book through copyTo.
			if (parentStyle == cs.parentStyle)
				parentStyle = copyTo(wb.getDstBook(), wb.getSrcBook(), parentStyle);
			m_hyperlinkFollowedFormat = copyTo(wb.getDstBook(), wb.getSrcBook(), m_hyperlinkFollowedFormat);
			Palette palette = wb.getDstBook().getPalette();
			Palette palette1 = wb.getSrcBook().getPalette();
			// A colour index is kept when the destination palette holds the same RGB at that
			// index; otherwise the nearest destination index is looked up, with second argument 1
			// for the foreground and 0 for the background.
			int rgb = palette1.getRGB(m_nFGColor);
			if (palette.getRGB(m_nFGColor) != rgb) 
				m_nFGColor = (byte) palette.getNearestPaletteIndex(rgb, 1);
			int rgba = palette1.getRGB(m_nBGColor);
			if (palette.getRGB(m_nBGColor) != rgba) 
				m_nBGColor = (byte) palette.getNearestPaletteIndex(rgba, 0);
		}
		// The transient copy links are cleared so that the new style carries none of them over
		// from its source.
		dstCopy = null;
		dstValueCache = null;
	}

	/**
	 * The format of dst equal to style, a format of src, which is added when there is none. The
	 * copy is made under copy options of its own, so that it maps no other copy to a format that
	 * is then not kept.
	 */
	static CellStyle copyTo(Book dst, Book src, CellStyle style) {
		return style != null ? dst.m_formats.intern((CellStyle) style.clone(new CopyOptions(dst, src))) : null;
	}

	public boolean isUseLockedAndHidden() {
		return m_bUseLockedAndHidden;
	}

	public FormatFlag getValueFormat() {
		return m_valueFormat;
	}

	public Font getFont() {
		return m_font;
	}

	public boolean isLocked() {
		return m_bLocked;
	}

	public short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public int getIndent() {
		return indent;
	}

	public void setUsed() {
		setUsedIndexFlag();
	}

	/**
	 * Marks this style and then its followed-hyperlink format; the check against this stops a
	 * style that is its own followed format from recursing forever.
	 */
	public void setUsedIndexFlag() {
		super.setUsedIndexFlag();
		if (m_hyperlinkFollowedFormat != null && m_hyperlinkFollowedFormat != this) 
			m_hyperlinkFollowedFormat.setUsedIndexFlag();
	}

	CellStyle() {
	}

	/**
	 * Sets every attribute at once and resets others: the followed-hyperlink format becomes null,
	 * formatIndex 0 and the border all zeros, while textRotation is untouched. Ints are narrowed
	 * by casts, so a fillPattern of 200 is stored as the byte -56.
	 */
	void setProperties(Font font, FormatFlag valueFormat, FormulaValue validationRule, boolean isLocked, boolean isHidden,
			boolean isStyle, boolean copyFlag, int rotationType, CellStyle parentStyle, short horizontalAlignment, int indent,
			boolean isWrap, short vAlignment, short orientation, boolean isMergeCells, short readingOrder,
			boolean useFormat, boolean useFont, boolean useAlignmentAndWrap, boolean useBorder, boolean usePattern,
			boolean useLockedAndHidden, int fillPattern, int fgColor, int bgColor, boolean isPivotRangeButton) {
		m_font = font;
		m_hyperlinkFollowedFormat = null;
		m_valueFormat = valueFormat;
		this.validationRule = validationRule;
		formatIndex = 0;
		m_bLocked = isLocked;
		m_bHidden = isHidden;
		this.isStyle = isStyle;
		this.copyFlag = copyFlag;
		this.rotationType = (short) rotationType;
		this.parentStyle = parentStyle;
		this.horizontalAlignment = horizontalAlignment;
		this.indent = indent;
		m_bWrap = isWrap;
		m_isPivotRangeButton = isPivotRangeButton;
		m_eVAlignment = vAlignment;
		m_eOrientation = orientation;
		m_bMergeCells = isMergeCells;
		m_eReadingOrder = readingOrder;
		m_bUseFormat = useFormat;
		m_bUseFont = useFont;
		m_bUseAlignmentAndWrap = useAlignmentAndWrap;
		m_bUseBorder = useBorder;
		m_bUsePattern = usePattern;
		m_bUseLockedAndHidden = useLockedAndHidden;
		m_nFillPattern = (byte) fillPattern;
		m_nFGColor = (byte) fgColor;
		m_nBGColor = (byte) bgColor;
		m_border.set(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
	}

	/**
	 * The properties as a read record gives them; the same as setProperties.
	 */
	void mergeFrom(Font font, FormatFlag valueFormat, FormulaValue validationRule, boolean isLocked, boolean isHidden,
			boolean isStyle, boolean copyFlag, int rotationType, CellStyle parentStyle, short horizontalAlignment, int indent,
			boolean isWrap, short vAlignment, short orientation, boolean isMergeCells, short readingOrder,
			boolean useFormat, boolean useFont, boolean useAlignmentAndWrap, boolean useBorder, boolean usePattern,
			boolean useLockedAndHidden, int fillPattern, int fgColor, int bgColor, boolean isPivotRangeButton) {
		setProperties(font, valueFormat, validationRule, isLocked, isHidden, isStyle, copyFlag, rotationType, parentStyle,
				horizontalAlignment, indent, isWrap, vAlignment, orientation, isMergeCells, readingOrder, useFormat, useFont,
				useAlignmentAndWrap, useBorder, usePattern, useLockedAndHidden, fillPattern, fgColor, bgColor, isPivotRangeButton);
	}

	/**
	 * Returns horizontalAlignment, except that alignment 0 with a non-zero orientation is resolved
	 * from the orientation: 91 gives 2, any negative gives 3, any other value gives 1. Example:
	 * orientation -45 with alignment 0 gives 3, while alignment 4 is returned unchanged whatever
	 * the orientation.
	 */
	short getResolvedAlignment() {
		short alignment = horizontalAlignment;
		if (alignment == 0 && m_eOrientation != 0) {
			if (m_eOrientation == 91) 
				alignment = 2;
			else if (m_eOrientation < 0)
				alignment = 3;
			else 
				alignment = 1;
		}
		return alignment;
	}

	boolean isSimpleAlignment() {
		// True only with no wrap, orientation 0 and a stored alignment of at most 2 or exactly 6;
		// getResolvedAlignment is not consulted.
		return !m_bWrap && m_eOrientation == 0 && (horizontalAlignment <= 2 || horizontalAlignment == 6);
	}

	boolean isCenteredAlignment() {
		// Same preconditions as isSimpleAlignment, but only alignments 2, 3 and 6 qualify.
		return !m_bWrap && m_eOrientation == 0 && (horizontalAlignment == 2 || horizontalAlignment == 3 || horizontalAlignment == 6);
	}

	/**
	 * Overlays the groups of cellstyle whose use flags are set; groups it does not supply keep
	 * this style's values. A use flag set here is never cleared by this method.
	 */
	void mergeFrom(CellStyle cellstyle) {
		if (cellstyle.m_bUseFormat) {
			m_bUseFormat = true;
			m_valueFormat = cellstyle.m_valueFormat;
			validationRule = cellstyle.validationRule;
			formatIndex = cellstyle.formatIndex;
		}
		if (cellstyle.m_bUseFont) {
			m_bUseFont = true;
			m_font = cellstyle.m_font;
		}
		if (cellstyle.m_bUseAlignmentAndWrap) {
			m_bUseAlignmentAndWrap = true;
			m_bWrap = cellstyle.m_bWrap;
			horizontalAlignment = cellstyle.horizontalAlignment;
			indent = cellstyle.indent;
			m_eVAlignment = cellstyle.m_eVAlignment;
			m_eOrientation = cellstyle.m_eOrientation;
			m_bMergeCells = cellstyle.m_bMergeCells;
			m_eReadingOrder = cellstyle.m_eReadingOrder;
		}
		if (cellstyle.m_bUseBorder) {
			m_bUseBorder = true;
			m_border.copy(cellstyle.m_border);
		}
		if (cellstyle.m_bUsePattern) {
			m_bUsePattern = true;
			m_nFillPattern = cellstyle.m_nFillPattern;
			m_nFGColor = cellstyle.m_nFGColor;
			m_nBGColor = cellstyle.m_nBGColor;
		}
		if (cellstyle.m_bUseLockedAndHidden) {
			m_bUseLockedAndHidden = true;
			m_bLocked = cellstyle.m_bLocked;
			m_bHidden = cellstyle.m_bHidden;
		}
	}

	public void setFont(Font font) {
		m_font = font;
	}

	/**
	 * Example: alignment 1 with indent 2, then setHorizontalAlignment(2), leaves indent 0; setting
	 * 3 instead keeps indent 2.
	 */
	public void setHorizontalAlignment(short alignment) {
		horizontalAlignment = alignment;
		if (horizontalAlignment != 1 && horizontalAlignment != 3) 
			indent = 0;
	}

	/**
	 * Example: setIndent(2) on alignment 2 switches the alignment to 1, while setIndent(0) leaves
	 * the alignment unchanged.
	 */
	public void setIndent(int indent) {
		this.indent = indent;
		if (this.indent != 0 && horizontalAlignment != 1 && horizontalAlignment != 3) 
			horizontalAlignment = 1;
	}

	public void setValidationRule(FormulaValue validationrule) {
		validationRule = validationrule;
	}

	/**
	 * The index is narrowed to a short, so values above 32767 wrap to negatives.
	 */
	void setFormatIndex(int index) {
		formatIndex = (short) index;
	}

	public void setValueFormat(FormatFlag format) {
		m_valueFormat = format;
	}

	public FormulaValue getValidationRule() {
		return validationRule;
	}

	void clearIndexFlag() {
		indexFlag = false;
	}

	final boolean isIndexFlag() {
		return indexFlag;
	}

	void setIndexFlag() {
		indexFlag = true;
	}

	/**
	 * The extra flags word of a style read from a file, kept to be written back.
	 */
	void setIndexFlag(int flags) {
		extraFlags = (short) flags;
	}

	void clearUsedFlag() {
		usedFlag = false;
	}

	final boolean isUsedFlag() {
		return usedFlag;
	}

	void setUsedFlag() {
		usedFlag = true;
	}

	boolean isCopyFlag() {
		return copyFlag;
	}

	void setCopyFlag(boolean value) {
		copyFlag = value;
	}
	
}
