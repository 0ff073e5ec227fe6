/*
 * Extends TextArea with operations on the underlying text control: setting text with a font,
 * applying fonts over a range, alignment, margins, input-font attributes and a drawing context.
 * SyncableTextArea forwards to it and measures text through getDC.
 */
package app.listener;

import app.paint.DrawContext;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.ObjectBounds;

public interface 		NativeTextArea
											extends TextArea
{

	public 	boolean				setTxt(String szText, Font fnt);
	public 	boolean				addTxt(String	szText, Font fnt);

	public 	boolean				insertTxt(String	szText, int start, Font fnt);

	/**
	 * SyncableTextArea passes a start and a length, not an end index, and treats the returned flag
	 * as whether anything changed.
	 */
	public 	boolean				setFnt(Font fnt, int start, int length);
	public boolean setHorzAlign(int alignment);
	public String			getTxt();
	public FontRunList			getRuns();
	public int					getHorzAlign();
	public DrawContext		getDC();
	public void setScale(int scale);
	public boolean		setTopMargin(int size);

	public int getTopMargin();
	public ObjectBounds			getBorderMargin();
	public 	String				getSelectedText();

	public Font getInputFont();
	public void		setEmptyBorder();
	public void 		setInputFont(Font fnt);
	public void			setFontName(String name);
	public void					setFontSize(int nPt);
	public void					setFontBold(boolean on);
	public void					setFontItalic(boolean on);
	public void					setFontUnderline(boolean on);
	public void					setFontStrikeout(boolean on);
	public 	void						setFontColor(int Color);

}
