/*
 * Holds a text, its layout style and the layouts that show it. Every setter below changes the
 * buffer or the style and then calls setDirty(255), which passes those flags to each registered
 * layout so it redraws. Reading through getText or getCharBuffer returns the live buffer, so
 * changing it directly notifies no layout.
 */
package app.paint;

import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

import java.util.ArrayList;

/**
 * A text in several fonts with its layout style, as text boxes and labels hold it. The text
 * layouts that show it are told through setDirty whenever it changes.
 */
public class RichText extends ChartData {
    private final CharBuffer m_text = new CharBuffer();
    private final TextStyle m_style = new TextStyle();
    /**
     * The layouts to notify, in the order they were added.
     */
    private final ArrayList<TextLayout> m_views = new ArrayList<TextLayout>();

    public CopyableContainer newInstance(CopyInfo info) {
        return new RichText();
    }

    public void copy(CopySource src, CopyInfo info) {
        RichText text = (RichText)src;
        // The buffer and style are copied into this object's own instances, so the source can
        // change afterwards without affecting this text.
        m_text.copy(text.m_text);
        m_style.copy(text.m_style, info);
        // After a copy the layouts are told with the same 255 flags as every setter.
        setDirty(255);
    }

    public void addView(TextLayout view) {
        // No check for duplicates is made; a layout added twice receives each setDirty twice.
        m_views.add(view);
    }

    /**
     * Passes the dirty bits on to every layout of the text.
     */
    public void setDirty(int flags) {
        // An unset layout list makes this do nothing, so a change before any addView is not
        // reported to a layout added later.
        for (int i = 0; i < m_views.size(); i++)
            m_views.get(i).setDirty(flags);
    }

    public CharBuffer getCharBuffer() {
        return m_text;
    }

    /**
     * Returns the same buffer as getCharBuffer.
     */
    public CharBuffer getText() {
        return m_text;
    }

    public void setText(CharBuffer text) {
        m_text.copy(text);
        setDirty(255);
    }

    public void setText(String text) {
        m_text.init(text);
        setDirty(255);
    }

    /**
     * Sets the text in one font.
     */
    public void setText(CharBuffer text, Font font) {
        // The text goes in first and the font second; each call sends its own setDirty.
        setText(text);
        setFont(font);
    }

    /**
     * Sets the text with its runs: fonts[i] applies from positions[i] on.
     */
    public void setText(String text, Font[] fonts, int[] positions) {
        // fonts and positions are parallel arrays, so positions needs at least fonts.length
        // entries. For example, fonts {A, B} with positions {0, 5} puts A on chars 0 to 4 and B
        // from char 5 on.
        setText(text);
        FontRun[] runs = new FontRun[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            runs[i] = new FontRun();
            runs[i].m_font = fonts[i];
            runs[i].m_iPos = positions[i];
        }
        // An empty fonts array clears the runs to null rather than storing an empty list.
        setRuns(runs.length != 0 ? new FontRunList(runs) : null);
    }

    public TextStyle getStyle() {
        return m_style;
    }

    public FontRunList getRuns() {
        return m_style.getRuns();
    }

    public void setRuns(FontRunList runs) {
        m_style.setRuns(runs);
        setDirty(255);
    }

    public void setFont(Font font) {
        m_style.setFont(font);
        setDirty(255);
    }

    public int getNumFonts() {
        return m_style.getNumFonts();
    }

    public Font getFont(int run) {
        return m_style.getFont(run);
    }

    public int getFontPos(int run) {
        return m_style.getFontPos(run);
    }

    /**
     * The index of the run that applies at the char position pos.
     */
    public int getFontIndex(int pos) {
        // This needs runs to have been set through setRuns, setFont or a setText call that takes
        // fonts.
        return getRuns().findFontForPos(pos);
    }

    public int getHorizontalAlignment() {
        return m_style.getHorizontalAlignment();
    }

    public void setHorizontalAlignment(int alignment) {
        m_style.setHorizontalAlignment(alignment);
        // The alignment codes are those TextStyle holds, not the codes found in the file records.
        setDirty(255);
    }

    public int getVerticalAlignment() {
        return m_style.getVerticalAlignment();
    }

    public void setVerticalAlignment(int alignment) {
        m_style.setVerticalAlignment(alignment);
        setDirty(255);
    }

    public int getOrientationType() {
        return m_style.getOrientationType();
    }

    public void setOrientationType(int type) {
        m_style.setOrientationType(type);
        setDirty(255);
    }

    public int getOrientationValue() {
        return m_style.getOrientationValue();
    }

    public void setOrientationValue(int value) {
        m_style.setOrientationValue(value);
        setDirty(255);
    }

    public void setReadingOrder(int order) {
        m_style.setReadingOrder(order);
        setDirty(255);
    }

    public boolean isWordWrap() {
        return m_style.isWordWrap();
    }

    public void setWordWrap(boolean wrap) {
        m_style.setWordWrap(wrap);
        setDirty(255);
    }

    public boolean isCharacterWrap() {
        return m_style.isCharacterWrap();
    }

    public void setCharacterWrap(boolean wrap) {
        m_style.setCharacterWrap(wrap);
        setDirty(255);
    }

    public boolean isEllipses() {
        return m_style.isEllipses();
    }

    public void setEllipses(boolean ellipses) {
        m_style.setEllipses(ellipses);
        setDirty(255);
    }

    public boolean isTopLineAdjustment() {
        return m_style.isTopLineAdjustment();
    }

    public void setTopLineAdjustment(boolean adjust) {
        m_style.setTopLineAdjustment(adjust);
        setDirty(255);
    }
}
