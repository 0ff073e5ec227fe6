package app.paint;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;

/**
 * The fill of a format: whether it shows, solid or patterned, and its two colours. Subclasses
 * keep the colours; a fill code is 0 for no fill, 1 for solid, else the pattern's code.
 */
public abstract class FillFormat extends StyleBase implements FillPatterns {
    protected boolean visible;
    protected EType fillType;
    protected EPattern pattern;

    protected FillFormat(FillFormat src, CopyInfo info) {
        super(src, info);
    }

    public FillFormat(DocumentContext context) {
        super(context);
    }

    public abstract int getForeColor();

    public abstract int getForeColorIndex();

    public abstract int getBackColor();

    public abstract int getBackColorIndex();

    public abstract void setForeColor(int rgb);

    public abstract void setForeColorIndex(int index);

    public abstract void setBackColor(int rgb);

    public abstract void setBackColorIndex(int index);

    public abstract void setForeColorNoSetVisible(int rgb);

    public abstract void setForeColorIndexNoSetVisible(int index);

    public abstract void setBackColorNoSetVisible(int rgb);

    public abstract void setBackColorIndexNoSetVisible(int index);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean shown) {
        visible = shown;
        setDefineProp(eVisible, true);
    }

    public EType getType() {
        return fillType;
    }

    public EPattern getPattern() {
        return pattern;
    }

    public void setSolid() {
        fillType = eFillSolid;
        setDefineProp(eFillType, true);
    }

    public void setPattern(EPattern newPattern) {
        pattern = newPattern;
        fillType = eFillPatterned;
        setDefineProp(eFillType, true);
    }

    /**
     * The pattern of a code from 2 to 18.
     */
    public EPattern getEPattern(short code) throws ErrorDefinitions {
        switch (code) {
        case 2: return ePattern50Percent;
        case 3: return ePattern70Percent;
        case 4: return ePattern25Percent;
        case 5: return ePatternDarkHorizontal;
        case 6: return ePatternDarkVertical;
        case 7: return ePatternDarkDownwardDiagonal;
        case 8: return ePatternDarkUpwardDiagonal;
        case 9: return ePatternSmallCheckerBoard;
        case 10: return ePatternTrellis;
        case 11: return ePatternLightHorizontal;
        case 12: return ePatternLightVertical;
        case 13: return ePatternLightDownwardDiagonal;
        case 14: return ePatternLightUpwardDiagonal;
        case 15: return ePatternSmallGrid;
        case 16: return ePattern30Percent;
        case 17: return ePattern20Percent;
        case 18: return ePattern10Percent;
        }
        throw new ErrorDefinitions();
    }

    /**
     * Sets the fill by its code: 0 hides it, 1 makes it solid, a pattern code patterns it.
     */
    public void setPattern(short code) throws ErrorDefinitions {
        if (code == 0) {
            setVisible(false);
            return;
        }
        if (code == 1)
            setSolid();
        else
            setPattern(getEPattern(code));
        setVisible(true);
    }

    /**
     * Sets the fill by its code together with its two colours (RGB values).
     */
    public void setPattern(short code, int foreColor, int backColor) throws ErrorDefinitions {
        setPattern(code);
        setForeColorNoSetVisible(foreColor);
        setBackColorNoSetVisible(backColor);
    }

    /**
     * Folds another fill into this one: the first one sets the values, and after that each
     * property stays defined only while every fill agrees.
     */
    public void addPattern(short code, int foreColor, int backColor) throws ErrorDefinitions {
        if (!isUseProp(eFillType)) {
            setPattern(code, foreColor, backColor);
            setDefineProp(eFillType, true);
            return;
        }
        setDefineProp(eFillType, isDefineProp(eFillType) && getPatternCode() == code);
        setDefineProp(eForeColor, isDefineProp(eForeColor) && getForeColor() == foreColor);
        setDefineProp(eBackColor, isDefineProp(eBackColor) && getBackColor() == backColor);
    }

    private int getPatternCode() {
        return !visible ? 0 : fillType == eFillSolid ? 1 : pattern != null ? pattern.getValue() : 0;
    }

    public void validateProperty(PropertyHolder.EProperty property) throws ErrorDefinitions {
        if (!(property instanceof FillPatterns.EProperty))
            throw new ErrorDefinitions();
    }

    public void copy(CopySource src, CopyInfo info) {
        FillFormat fill = (FillFormat)src;
        visible = fill.visible;
        fillType = fill.fillType;
        pattern = fill.pattern;
        super.copy(src, info);
    }

    /**
     * Returns 0 when the fills match, comparing the colours by RGB; 1 otherwise.
     */
    public int compare(CopySource src, CopyInfo info) {
        int result = super.compare(src, info);
        if (result != 0)
            return result;
        FillFormat fill = (FillFormat)src;
        return visible == fill.visible && fillType == fill.fillType && pattern == fill.pattern
            && getForeColor() == fill.getForeColor() && getBackColor() == fill.getBackColor() ? 0 : 1;
    }
}
