/*
 * Holds a shape's fill settings (visibility, fill kind, two colors, opacity, gradient, texture and
 * pattern image) and moves them to and from a property bag. Setters change fields and mark each
 * changed property as defined. getProperties writes only the defined properties unless asked for
 * all, putProperties reads them back and marks every one defined, and addProperties clears the
 * defined flag of any property on which another bag disagrees. Numeric codes map to patterns,
 * textures or gradients, and pattern fills keep their image in the drawing group's image table
 * under a one-based id.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.paint.FillPatterns;
import app.paint.TextureCodes;
import app.binary.Marker;

public class FillFormat2 extends app.paint.FillFormat implements FillFormatSpec, ControlSource, Marker
{
    
    protected boolean userTexture;
    protected double gradientDegree;
    protected EGradient gradientStyle;
    protected EGradientColor gradientColorType;
    protected ETexture presetTexture;
    protected short gradientVariant;
    protected String pictureName;
    protected String textureName;
    /**
     * Colors are kept in stored form: setters pass an RGB value through ShapeUtils.flipRGB or a
     * palette index through ShapeUtils.getMsoColor, and the getters convert back through the
     * palette.
     */
    protected int foreColor;
    protected int backColor;
    protected double opacity;
    protected DrawingGroupHolder holder;
    /**
     * One-based id of the pattern picture in the drawing group's image table, set by
     * storePatternImage or read from property 390 by loadPatternImage.
     */
    private int blipId;
    
    public FillFormat2(DrawingGroupHolder drawingGroupHolder) {
	super(drawingGroupHolder);
	holder = drawingGroupHolder;
    }

    public EGradientColor getGradientColorType() {
	return gradientColorType;
    }

    public double getGradientDegree() {
	return gradientDegree;
    }

    public EGradient getGradientStyle() {
	return gradientStyle;
    }

    public short getGradientVariant() {
	return gradientVariant;
    }

    public double getOpacity() {
	return opacity;
    }

    /**
     * Null unless the fill is patterned. Otherwise gives the name of the cached pattern at the
     * same index as the current pattern in m_patterns, or null if the pattern is not in
     * m_patterns.
     */
    public String getPatternName() {
	if (fillType != eFillPatterned) {
	    return null;
	}
	for (int i = 0; i < m_patterns.length; i++) {
	    if (pattern == m_patterns[i]) {
		return getCache().getPattern(i).getName();
	    }
	}
	return null;
    }

    public String getPictureName() {
	return pictureName;
    }

    public ETexture getPresetTexture() {
	return presetTexture;
    }

    public String getTextureName() {
	return textureName;
    }

    /**
     * Decided from the fore color alone; the back color is not consulted.
     */
    public boolean isAuto() {
	return ShapeUtils.isAutomaticColor(getPalette(), foreColor);
    }

    public boolean isSolid() {
	return getType() == eFillSolid;
    }

    public boolean isTextureTypeUser() {
	return userTexture;
    }

    /**
     * Turning auto on makes the fill solid with both colors at palette index 1. Turning it off
     * while the fill is auto replaces the palette-based colors with their RGB values. In every
     * case the fill becomes visible and eAuto is marked defined.
     */
    public void setAuto(boolean auto) {
	setVisible(true);
	if (auto) {
	    setSolid();
	    setForeColorIndex(1);
	    setBackColorIndex(1);
	} else if (isAuto()) {
	    setForeColor(getPalette().getRGB(getForeColorIndex()));
	    setBackColor(getPalette().getRGB(getBackColorIndex()));
	}
	setDefineProp(eAuto, true);
    }

    public void setOpacity(double newOpacity) {
	opacity = newOpacity;
	setDefineProp(eOpacity, true);
    }

    /**
     * Also adds the pattern's image to the image table and records its id, so getProperties can
     * write it for a patterned fill.
     */
    public void setPattern(FillPatterns.EPattern newPattern) {
	super.setPattern(newPattern);
	storePatternImage(newPattern);
    }

    public void setPresetTexture(ETexture texture) {
	setVisible(true);
	presetTexture = texture;
	fillType = eFillTextured;
	userTexture = false;
	setDefineProp(eFillType, true);
    }

    public void setTwoColorGradient(EGradient style, short variant) {
	setVisible(true);
	gradientStyle = style;
	gradientVariant = variant;
	fillType = eFillGradient;
	setDefineProp(eFillType, true);
    }

    /**
     * A null name hides the fill and leaves the fill type and the userTexture flag as they were; a
     * non-null name switches the fill to a visible user texture.
     */
    public void setUserTexture(String name) {
	textureName = name;
	if (name == null) {
	    setVisible(false);
	} else {
	    userTexture = true;
	    fillType = eFillTextured;
	    setDefineProp(eFillType, true);
	    setVisible(true);
	}
    }

    public int getBackColor() {
	return ShapeUtils.getRGB(getPalette(), backColor, 16777215);
    }

    public int getBackColorIndex() {
	return ShapeUtils.getPaletteIndex(getPalette(), backColor, 5);
    }

    public int getForeColor() {
	return ShapeUtils.getRGB(getPalette(), foreColor, 16777215);
    }

    public int getForeColorIndex() {
	return ShapeUtils.getPaletteIndex(getPalette(), foreColor, 5);
    }

    public boolean isBackColorIndex() {
	return ShapeUtils.hasPaletteIndex(backColor);
    }

    public boolean isForeColorIndex() {
	return ShapeUtils.hasPaletteIndex(foreColor);
    }

    public boolean isCustomColorAllowed() {
	return true;
    }

    /**
     * Each of these four color setters also makes the fill visible; the NoSetVisible variants
     * below change only the color and its defined flag.
     */
    public void setBackColor(int rgb) {
	setVisible(true);
	setBackColorNoSetVisible(rgb);
    }

    public void setBackColorIndex(int index) {
	setVisible(true);
	setBackColorIndexNoSetVisible(index);
    }

    public void setForeColor(int rgb) {
	setVisible(true);
	setForeColorNoSetVisible(rgb);
    }

    public void setForeColorIndex(int index) {
	setVisible(true);
	setForeColorIndexNoSetVisible(index);
    }

    public void setVisible(boolean shown) {
	visible = shown;
	setDefineProp(eVisible, true);
    }

    public CopyableContainer newInstance(CopyInfo info) {
	return new FillFormat2(holder);
    }

    /**
     * Copies this class's fields after the superclass's fields; source must be a FillFormat2, or
     * the cast throws ClassCastException.
     */
    public void copy(CopySource source, CopyInfo info) {
	super.copy(source, info);
	FillFormat2 other = (FillFormat2) source;
	blipId = other.blipId;
	userTexture = other.userTexture;
	gradientDegree = other.gradientDegree;
	gradientStyle = other.gradientStyle;
	gradientColorType = other.gradientColorType;
	presetTexture = other.presetTexture;
	gradientVariant = other.gradientVariant;
	pictureName = other.pictureName;
	textureName = other.textureName;
	opacity = other.opacity;
	foreColor = other.foreColor;
	backColor = other.backColor;
    }

    public final DrawingGroup getDrawingGroup() {
	return holder.getDrawingGroup();
    }

    /**
     * Dispatches on the code's range. A standard texture code becomes a preset texture, a named
     * texture code hides the fill, a gradient code becomes a two-color gradient, and any other
     * code goes to the superclass. The texture and gradient branches set both colors here by
     * palette index.
     */
    public void addPattern(short code, int foreIndex, int backIndex)
	    throws ErrorDefinitions {
	if (TextureCodes.isStandardTexture(code)) {
	    setPresetTexture(addPattern(code));
	    setForeColorIndex(foreIndex);
	    setBackColorIndex(backIndex);
	} else if (TextureCodes.isNamedTexture(code)) {
	    setUserTexture(null);
	} else if (TextureCodes.isGradient(code)) {
	    setTwoColorGradient(gradientStyleForCode(code), gradientVariantForCode(code));
	    setForeColorIndex(foreIndex);
	    setBackColorIndex(backIndex);
	} else {
	    super.addPattern(code, foreIndex, backIndex);
	}
    }

    /**
     * Worked example: diagonal up with variant 4 gives 57, because variants from 3 up take the
     * high code, and 57 maps back through gradientStyleForCode and gradientVariantForCode to
     * diagonal up, variant 4. Corner variants 1 to 4 give 59, 61, 62 and 60. Any other style or
     * corner variant, including from-center, gives 63.
     */
    public short getCompatGradient() {
	if (gradientStyle == eGradientHorizontal) {
	    return (short) (gradientVariant >= 3 ? 55 : 51);
	}
	if (gradientStyle == eGradientVertical) {
	    return (short) (gradientVariant >= 3 ? 56 : 52);
	}
	if (gradientStyle == eGradientDiagonalUp) {
	    return (short) (gradientVariant >= 3 ? 57 : 53);
	}
	if (gradientStyle == eGradientDiagonalDown) {
	    return (short) (gradientVariant >= 3 ? 58 : 54);
	}
	if (gradientStyle == eGradientFromCorner) {
	    if (gradientVariant == 1) {
		return 59;
	    }
	    if (gradientVariant == 2) {
		return 61;
	    }
	    if (gradientVariant == 3) {
		return 62;
	    }
	    if (gradientVariant == 4) {
		return 60;
	    }
	}
	return 63;
    }

    public void setBackColorNoSetVisible(int rgb) {
	backColor = ShapeUtils.flipRGB(rgb);
	setDefineProp(eBackColor, true);
    }

    public void setBackColorIndexNoSetVisible(int index) {
	backColor = ShapeUtils.getMsoColor(getPalette(), index);
	setDefineProp(eBackColor, true);
    }

    public void setForeColorNoSetVisible(int rgb) {
	foreColor = ShapeUtils.flipRGB(rgb);
	setDefineProp(eForeColor, true);
    }

    public void setForeColorIndexNoSetVisible(int index) {
	foreColor = ShapeUtils.getMsoColor(getPalette(), index);
	setDefineProp(eForeColor, true);
    }

    /**
     * Same dispatch as the three-argument form, but the colors are left unchanged.
     */
    public void setPattern(short code) throws ErrorDefinitions {
	if (TextureCodes.isStandardTexture(code)) {
	    setPresetTexture(addPattern(code));
	} else if (TextureCodes.isNamedTexture(code)) {
	    setUserTexture(null);
	} else if (TextureCodes.isGradient(code)) {
	    setTwoColorGradient(gradientStyleForCode(code), gradientVariantForCode(code));
	} else {
	    super.setPattern(code);
	}
    }

    /**
     * Same dispatch as addPattern(short, int, int).
     */
    public void setPattern(short code, int foreIndex, int backIndex)
	    throws ErrorDefinitions {
	if (TextureCodes.isStandardTexture(code)) {
	    setPresetTexture(addPattern(code));
	    setForeColorIndex(foreIndex);
	    setBackColorIndex(backIndex);
	} else if (TextureCodes.isNamedTexture(code)) {
	    setUserTexture(null);
	} else if (TextureCodes.isGradient(code)) {
	    setTwoColorGradient(gradientStyleForCode(code), gradientVariantForCode(code));
	    setForeColorIndex(foreIndex);
	    setBackColorIndex(backIndex);
	} else {
	    super.setPattern(code, foreIndex, backIndex);
	}
    }

    /**
     * Errors from the superclass are swallowed for FillPatterns properties and rethrown for all
     * others, so pattern properties pass this check.
     */
    public void validateProperty(PropertyHolder.EProperty property)
	    throws ErrorDefinitions {
	try {
	    super.validateProperty(property);
	} catch (ErrorDefinitions e) {
	    if (!(property instanceof FillPatterns.EProperty)) {
		throw e;
	    }
	}
    }

    /**
     * Wraps the cached image for the pattern in a new Picture and adds it to the image table. A
     * pattern not found in m_patterns uses cached image 0, since getPatternImageIndex falls back
     * to 0.
     */
    protected void storePatternImage(FillPatterns.EPattern fillPattern) {
	// blip ids are stored one-based
	blipId = 1 + 
		getDrawingGroup().m_imageTable.makeNewIndex(new Picture(getCache().getPattern(getPatternImageIndex(fillPattern))));
    }

    public static int getPatternImageIndex(FillPatterns.EPattern fillPattern) {
	for (int i = 0; i < m_patterns.length; i++) {
	    if (fillPattern == m_patterns[i]) {
		return i;
	    }
	}
	return 0;
    }

    /**
     * Reverse of storePatternImage: reads the one-based id from property 390, fetches picture id -
     * 1 from the image table, and maps that picture's primary GUID back to a pattern through the
     * cache.
     */
    protected void loadPatternImage(PropertyBag bag) {
	blipId = bag.getInt((short) 390);
	Picture picture = getDrawingGroup().m_imageTable.getImage(blipId - 1);
	pattern = m_patterns[getCache().getPatternIndex(picture.getPrimaryGUID())];
    }

    protected void savePatternImage(PropertyBag bag) {
	bag.putBlipID((short) 390, blipId);
    }

    /**
     * Gradient codes run from 51 to 64; any other code throws ErrorDefinitions here and in
     * gradientVariantForCode.
     */
    protected EGradient gradientStyleForCode(short code)
	    throws ErrorDefinitions {
	switch (code) {
	case 51:
	case 55:
	    return eGradientHorizontal;
	case 52:
	case 56:
	    return eGradientVertical;
	case 53:
	case 57:
	    return eGradientDiagonalUp;
	case 54:
	case 58:
	    return eGradientDiagonalDown;
	case 59:
	case 60:
	case 61:
	case 62:
	    return eGradientFromCorner;
	case 63:
	case 64:
	    return eGradientFromCenter;
	}
	throw new ErrorDefinitions();
    }

    /**
     * Gives the variant that goes with the style from gradientStyleForCode; for example, 60 gives
     * corner variant 4.
     */
    protected short gradientVariantForCode(short code)
	    throws ErrorDefinitions {
	switch (code) {
	case 51:
	case 52:
	case 53:
	case 59:
	    return 1;
	case 61:
	case 63:
	case 64:
	case 54:
	    return 2;
	case 55:
	case 62:
	    return 3;
	case 56:
	case 57:
	case 58:
	case 60:
	    return 4;
	}

	throw new ErrorDefinitions();
    }

    /**
     * Codes 19 to 49 map to this class's extra patterns; other codes are left to the superclass.
     */
    public FillPatterns.EPattern getEPattern(short code)
	    throws ErrorDefinitions {
	switch (code) {
	case 19:
	    return ePattern5Percent;
	case 20:
	    return ePattern40Percent;
	case 21:
	    return ePattern60Percent;
	case 22:
	    return ePattern75Percent;
	case 23:
	    return ePattern80Percent;
	case 24:
	    return ePattern90Percent;
	case 25:
	    return ePatternLargeCheckerBoard;
	case 26:
	    return ePatternLargeGrid;
	case 27:
	    return ePatternDottedGrid;
	case 28:
	    return ePatternHorizontalBrick;
	case 29:
	    return ePatternDiagonalBrick;
	case 30:
	    return ePatternNarrowVertical;
	case 31:
	    return ePatternNarrowHorizontal;
	case 32:
	    return ePatternDashedVertical;
	case 33:
	    return ePatternDashedHorizontal;
	case 34:
	    return ePatternWideDownwardDiagonal;
	case 35:
	    return ePatternWideUpwardDiagonal;
	case 36:
	    return ePatternDashedDownwardDiagonal;
	case 37:
	    return ePatternDashedUpwardDiagonal;
	case 38:
	    return ePatternSolidDiamond;
	case 39:
	    return ePatternOutlinedDiamond;
	case 40:
	    return ePatternDottedDiamond;
	case 41:
	    return ePatternLargeConfetti;
	case 42:
	    return ePatternSmallConfetti;
	case 43:
	    return ePatternZigZag;
	case 44:
	    return ePatternDivot;
	case 45:
	    return ePatternWave;
	case 46:
	    return ePatternShingle;
	case 47:
	    return ePatternWeave;
	case 48:
	    return ePatternPlaid;
	case 49:
	    return ePatternSphere;
	}
	return super.getEPattern(code);
    }

    /**
     * Texture codes 65 to 88 map in order to preset textures; any other code throws
     * ErrorDefinitions.
     */
    protected ETexture addPattern(short code)
	    throws ErrorDefinitions {
	switch (code) {
	case 65:
	    return eTextureNewsprint;
	case 66:
	    return eTextureRecycledPaper;
	case 67:
	    return eTextureParchment;
	case 68:
	    return eTextureStationery;
	case 69:
	    return eTextureGreenMarble;
	case 70:
	    return eTextureWhiteMarble;
	case 71:
	    return eTextureBrownMarble;
	case 72:
	    return eTextureGranite;
	case 73:
	    return eTextureBlueTissuePaper;
	case 74:
	    return eTexturePinkTissuePaper;
	case 75:
	    return eTexturePurpleMesh;
	case 76:
	    return eTextureBouquet;
	case 77:
	    return eTexturePapyrus;
	case 78:
	    return eTextureCanvas;
	case 79:
	    return eTextureDenim;
	case 80:
	    return eTextureWovenMat;
	case 81:
	    return eTextureWaterDroplets;
	case 82:
	    return eTexturePaperBag;
	case 83:
	    return eTextureFishFossil;
	case 84:
	    return eTextureSand;
	case 85:
	    return eTextureCork;
	case 86:
	    return eTextureWalnut;
	case 87:
	    return eTextureOak;
	case 88:
	    return eTextureMediumWood;
	}
	throw new ErrorDefinitions();
    }

    /**
     * get copies this fill out into the shape, put loads this fill from the shape, and add merges
     * the shape's values into this fill. All three do nothing when the shape does not use a fill
     * format.
     */
    public void get(ShapeImpl shape) {
	if (shape.usesFillFormat()) {
	    getProperties(shape);
	}
    }

    public void put(ShapeImpl shape) {
	if (shape.usesFillFormat()) {
	    putProperties(shape);
	}
    }

    public void add(ShapeImpl shape) {
	if (shape.usesFillFormat()) {
	    addProperties(shape);
	}
    }

    public void getProperties(PropertyBag bag) {
	getProperties(bag, false);
    }

    /**
     * With all set, every property is written whether it is defined or not.
     */
    public void getProperties(PropertyBag bag, boolean all) {
	if ((all) || (isDefineProp(eVisible))) {
	    bag.putBool((short) 443, visible);
	}
	if ((all) || (isDefineProp(eFillType))) {
	    if (fillType == eFillSolid) {
		bag.putInt((short) 384, 0);
	    } else if (fillType == eFillPatterned) {
		savePatternImage(bag);
		bag.putInt((short) 384, 1);
		bag.putString((short) 391, getPatternName());
	    } else if (fillType == eFillGradient) {
		bag.putInt((short) 384, 4);
	    } else if (fillType == eFillTextured) {
		bag.putInt((short) 384, 2);
	    } else if (fillType == eFillPicture) {
		bag.putInt((short) 384, 3);
	    } else {
		bag.putInt((short) 384, 0);
	    }
	}
	if ((all) || (isDefineProp(eForeColor))) {
	    bag.putInt((short) 385, foreColor);
	}
	if ((all) || (isDefineProp(eBackColor))) {
	    bag.putInt((short) 387, backColor);
	}
	if ((all) || (isDefineProp(eOpacity))) {
	    // Opacity is written under both 386 and 388, but putProperties and addProperties read back
	    // only 386.
	    bag.putDouble((short) 386, opacity);
	    bag.putDouble((short) 388, opacity);
	}
    }

    public void putProperties(PropertyBag bag) {
	// Every property is marked defined before reading, so a following getProperties writes them
	// all.
	setDefineProp(eVisible, true);
	setDefineProp(eFillType, true);
	setDefineProp(eAuto, true);
	setDefineProp(eBackColor, true);
	setDefineProp(eForeColor, true);
	setDefineProp(eOpacity, true);
	visible = bag.getBool((short) 443);
	foreColor = bag.getInt((short) 385);
	backColor = bag.getInt((short) 387);
	// Types 4 and 7 both load as a gradient, and an unknown type leaves fillType unchanged. The
	// pattern image is loaded only for type 1.
	switch (bag.getInt((short) 384)) {
	case 0:
	    fillType = eFillSolid;
	    break;
	case 1:
	    loadPatternImage(bag);
	    fillType = eFillPatterned;
	    break;
	case 2:
	    fillType = eFillTextured;
	    break;
	case 3:
	    fillType = eFillPicture;
	    break;
	case 4:
	case 7:
	    fillType = eFillGradient;
	    break;
	default:
	    break;
	}

	opacity = bag.getDouble((short) 386);
    }

    /**
     * Merges another shape's bag into this one. A property stays defined only while every merged
     * shape agrees on it, and once cleared it stays cleared. Fill type is compared only when the
     * bag's type is known.
     */
    public void addProperties(PropertyBag bag) {
	boolean same;
	if (isDefineProp(eVisible)) {
	    same = visible == bag.getBool((short) 443);
	    setDefineProp(eVisible, same);
	}
	int bagForeColor = bag.getInt((short) 385);
	int bagBackColor = bag.getInt((short) 387);
	if (isDefineProp(eAuto)) {
	    // The bag counts as automatic if its fore color is automatic.
	    same = isAuto() == ShapeUtils.isAutomaticColor(getPalette(), bagForeColor);
	    setDefineProp(eAuto, same);
	}
	if (isDefineProp(eForeColor)) {
	    same = foreColor == bagForeColor;
	    setDefineProp(eForeColor, same);
	}
	if (isDefineProp(eBackColor)) {
	    same = backColor == bagBackColor;
	    setDefineProp(eBackColor, same);
	}
	switch (bag.getInt((short) 384)) {
	case 0:
	    if (isDefineProp(eFillType)) {
		same = fillType == eFillSolid;
		setDefineProp(eFillType, same);
	    }
	    break;
	case 1:
	    if (isDefineProp(eFillType)) {
		same = fillType == eFillPatterned;
		setDefineProp(eFillType, same);
	    }
	    break;
	case 2:
	    if (isDefineProp(eFillType)) {
		same = fillType == eFillTextured;
		setDefineProp(eFillType, same);
	    }
	    break;
	case 3:
	    if (isDefineProp(eFillType)) {
		same = fillType == eFillPicture;
		setDefineProp(eFillType, same);
	    }
	    break;
	case 4:
	case 7:
	    if (isDefineProp(eFillType)) {
		same = fillType == eFillGradient;
		setDefineProp(eFillType, same);
	    }
	    break;
	}

	if (isDefineProp(eOpacity)) {
	    same = opacity == bag.getDouble((short) 386);
	    setDefineProp(eOpacity, same);
	}
    }

    public void updateMSOColors(PropertyBag bag) {
	// An automatic fill first gets fore color 0, which also makes the fill visible. Both colors
	// are then written as resolved RGB values passed through flipRGB.
	if (isAuto()) {
	    setForeColor(0);
	}
	bag.putInt((short) 385, ShapeUtils.flipRGB(getForeColor()));
	bag.putInt((short) 387, ShapeUtils.flipRGB(getBackColor()));
    }

    /**
     * Pattern images and names come from the drawing group's shared cache.
     */
    protected DataTransferable getCache() {
	return getDrawingGroup().m_cache;
    }
}
