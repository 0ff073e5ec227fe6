/*
 * Keeps a cell fill's foreground and background colours, each stored either as a palette index or
 * as an RGB value tagged by a set top byte, and resolves them against the document's palette when
 * read. The plain setters also make the fill visible. The NoSetVisible variants only store the
 * colour and mark that property defined, which is what FillFormat's fill-code setters call.
 * combine merges another fill property by property.
 */
package app.paint;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * The fill of cells. Each colour is held as a palette index or as a true colour with its top
 * byte set.
 */
public class CellFill extends FillFormat {
    private int foreColor;
    private int backColor;

    protected CellFill(CellFill src, CopyInfo info) {
        super(src, info);
    }

    public CellFill(DocumentContext context) {
        super(context);
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new CellFill(this, info);
    }

    public void copy(CopySource src, CopyInfo info) {
        // The colour fields belong to this class, so they are copied here and the visibility, type
        // and pattern are left to FillFormat's copy.
        CellFill fill = (CellFill)src;
        foreColor = fill.foreColor;
        backColor = fill.backColor;
        super.copy(src, info);
    }

    public int getForeColor() {
        return getRGB(foreColor);
    }

    public int getForeColorIndex() {
        return getPalette().asPaletteIndex(foreColor);
    }

    public int getBackColor() {
        return getRGB(backColor);
    }

    public int getBackColorIndex() {
        return getPalette().asPaletteIndex(backColor);
    }

    public void setForeColor(int rgb) {
        setVisible(true);
        setForeColorNoSetVisible(rgb);
    }

    public void setForeColorIndex(int index) {
        setVisible(true);
        setForeColorIndexNoSetVisible(index);
    }

    public void setBackColor(int rgb) {
        setVisible(true);
        setBackColorNoSetVisible(rgb);
    }

    public void setBackColorIndex(int index) {
        setVisible(true);
        setBackColorIndexNoSetVisible(index);
    }

    public void setForeColorNoSetVisible(int rgb) {
        // Setting the top byte marks the value as a true colour, so 0x00FF00 is stored as
        // 0xFF00FF00.
        foreColor = rgb | 0xFF000000;
        setDefineProp(eForeColor, true);
    }

    public void setForeColorIndexNoSetVisible(int index) {
        // The index is stored as given, with no top-byte tag.
        foreColor = index;
        setDefineProp(eForeColor, true);
    }

    public void setBackColorNoSetVisible(int rgb) {
        backColor = rgb | 0xFF000000;
        setDefineProp(eBackColor, true);
    }

    public void setBackColorIndexNoSetVisible(int index) {
        backColor = index;
        setDefineProp(eBackColor, true);
    }

    /**
     * Rewrites both colours in place with what the palette's asPaletteIndex returns for them.
     */
    public void values2Indexes() {
        foreColor = getPalette().asPaletteIndex(foreColor, 0);
        backColor = getPalette().asPaletteIndex(backColor, 0);
    }

    /**
     * Copies the defined properties of fill to this fill.
     */
    public void combine(CellFill fill) {
        if (fill.isDefined(eVisible))
            setVisible(fill.visible);
        // The pattern goes with the fill type because both fall under the one eFillType property.
        if (fill.isDefined(eFillType)) {
            fillType = fill.fillType;
            pattern = fill.pattern;
            setDefineProp(eFillType, true);
        }
        if (fill.isDefined(eForeColor)) {
            foreColor = fill.foreColor;
            setDefineProp(eForeColor, true);
        }
        if (fill.isDefined(eBackColor)) {
            backColor = fill.backColor;
            setDefineProp(eBackColor, true);
        }
    }
}
