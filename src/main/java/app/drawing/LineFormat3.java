/*
 * Holds one line's format (visibility, color, weight, dash style and both arrowheads) and moves it
 * to and from a shape's property bag. Each setter stores its value and marks the matching property
 * defined, and get writes only defined properties into a shape, split into a line group and an
 * arrow group that run only if the shape uses them. put reads every property from one shape and
 * marks it defined; add then compares with further shapes and clears the defined mark on any value
 * that differs, so only values shared by all remain defined.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.paint.StyleBase;

public class LineFormat3 extends StyleBase implements LineFormat2, ControlSource {

	private EDashStyle dashStyle;

	private EArrowheadLength beginLength;

	private EArrowheadStyle beginStyle;

	private EArrowheadWidth beginWidth;

	private EArrowheadLength endLength;

	private EArrowheadStyle endStyle;

	private EArrowheadWidth endWidth;

	private int foreColor;

	private boolean visible;

	private double weight;

	private DrawingGroupHolder holder;

	public LineFormat3(DrawingGroupHolder parent) {
		super(parent);
		this.holder = parent;
	}

	public CopyableContainer newInstance(CopyInfo copyinfo) {
		throw new UnsupportedOperationException();
	}

	public void copy(CopySource copysource, CopyInfo copyinfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Defaults are solid dash, no arrowheads with medium length and width, color 0, hidden, and
	 * weight 0.75, which getLineProperties writes as (int)(0.75 * 12700) = 9525 once weight is
	 * marked defined.
	 */
	public void init() {
		super.init();
		dashStyle = eSolid;
		beginLength = eArrowheadLengthMedium;
		beginStyle = eArrowheadNone;
		beginWidth = eArrowheadWidthMedium;
		endLength = eArrowheadLengthMedium;
		endStyle = eArrowheadNone;
		endWidth = eArrowheadWidthMedium;
		foreColor = 0;
		visible = false;
		weight = 0.75D;
	}

	public EArrowheadLength getBeginArrowheadLength() {
		
		return beginLength;
	}

	public EArrowheadStyle getBeginArrowheadStyle() {
		
		return beginStyle;
	}

	public EArrowheadWidth getBeginArrowheadWidth() {
		
		return beginWidth;
	}

	public EArrowheadLength getEndArrowheadLength() {		
		return endLength;
	}

	public EArrowheadStyle getEndArrowheadStyle() {
		return endStyle;
	}

	public EArrowheadWidth getEndArrowheadWidth() {		
		return endWidth;
	}

	/**
	 * foreColor holds a stored form, not plain RGB: setForeColor stores flipRGB of its argument
	 * and setForeColorIndex maps an index through the palette, so both getters convert back using
	 * the current palette.
	 */
	public int getForeColor() {				
		return ShapeUtils.getRGB(getPalette(), foreColor, 0);
	}

	public int getForeColorIndex() {		
		return ShapeUtils.getPaletteIndex(getPalette(), foreColor, 0);
	}

	public EDashStyle getDashStyle() {
		return dashStyle;
	}

	public double getWeight() {
		return weight;
	}

	public boolean isForeColorIndex() {
		return ShapeUtils.hasPaletteIndex(foreColor);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setBeginArrowheadLength(EArrowheadLength earrowheadlength) {
		beginLength = earrowheadlength;
		setDefineProp(eBeginArrowheadLength, true);
	}

	public void setBeginArrowheadStyle(EArrowheadStyle earrowheadstyle) {
		beginStyle = earrowheadstyle;
		setDefineProp(eBeginArrowheadStyle, true);
	}

	public void setBeginArrowheadWidth(EArrowheadWidth earrowheadwidth) {
		beginWidth = earrowheadwidth;
		setDefineProp(eBeginArrowheadWidth, true);
	}

	public void setEndArrowheadLength(EArrowheadLength earrowheadlength) {
		endLength = earrowheadlength;
		setDefineProp(eEndArrowheadLength, true);
	}

	public void setEndArrowheadStyle(EArrowheadStyle earrowheadstyle) {
		endStyle = earrowheadstyle;
		setDefineProp(eEndArrowheadStyle, true);
	}

	public void setEndArrowheadWidth(EArrowheadWidth earrowheadwidth) {
		endWidth = earrowheadwidth;
		setDefineProp(eEndArrowheadWidth, true);
	}

	public void setForeColor(int i) {
		// Coloring, dashing or weighting a line also makes it visible and marks visibility
		// defined, so get then writes key 508 as true too; the arrowhead setters leave visibility
		// alone.
		setVisible(true);
		foreColor = ShapeUtils.flipRGB(i);
		setDefineProp(eForeColor, true);
	}

	public void setForeColorIndex(int i) {
		setVisible(true);
		foreColor = ShapeUtils.getMsoColor(getPalette(), i);
		setDefineProp(eForeColor, true);
	}

	public void setDashStyle(EDashStyle edashstyle) {
		setVisible(true);
		dashStyle = edashstyle;
		setDefineProp(eDashStyle, true);
	}

	public void setVisible(boolean flag) {
		visible = flag;
		setDefineProp(eVisible, true);
	}

	public void setWeight(double d) {
		setVisible(true);
		weight = d;
		setDefineProp(eWeight, true);
	}

	public void validateProperty(PropertyHolder.EProperty eproperty) throws ErrorDefinitions {		
		if (!(eproperty instanceof LineFormat2.EProperty))
			throw new ErrorDefinitions();
		else
			return;
	}

	public void get(ShapeImpl shapeimpl) {
		if (shapeimpl.usesLineFormat())
			getLineProperties(shapeimpl);
		if (shapeimpl.usesArrowFormat())
			getArrowProperties(shapeimpl);
	}

	public void put(ShapeImpl shapeimpl) {
		if (shapeimpl.usesLineFormat())
			putLineProperties(shapeimpl);
		if (shapeimpl.usesArrowFormat())
			putArrowProperties(shapeimpl);
	}

	public void add(ShapeImpl shapeimpl) {
		if (shapeimpl.usesLineFormat())
			addLineProperties(shapeimpl);
		if (shapeimpl.usesArrowFormat())
			addArrowProperties(shapeimpl);
	}

	/**
	 * Each key is written only for a defined property, so undefined values leave the bag's entries
	 * untouched. Example: after setWeight(1.5), key 508 is written as true and key 459 as 1.5 *
	 * 12700 = 19050, plus keys 461 and 452 if isDefined() holds.
	 */
	public void getLineProperties(PropertyBag propertybag) {
		if (isDefineProp(eVisible))
			propertybag.putBool((short) 508, visible);
		if (isDefineProp(eForeColor))
			propertybag.putInt((short) 448, foreColor);
		if (isDefineProp(eWeight))
			propertybag.putInt((short) 459, (int) (weight * 12700D));
		if (isDefineProp(eDashStyle)) {
			propertybag.putInt((short) 462, dashStyle.getValue());
			// Key 471 is written as 0 for round dot and 2 otherwise; dashStyleOf reads it back to
			// tell round dot from square dot when key 462 is 2.
			propertybag.putInt((short) 471, dashStyle != eRoundDot ? 2 : 0);
		}
		if (isDefined()) {
			propertybag.putInt((short) 461, 0);
			propertybag.putInt((short) 452, 0);
		}
	}

	public void getArrowProperties(PropertyBag propertybag) {

		if (isDefineProp(eBeginArrowheadLength))
			propertybag.putInt((short) 467, beginLength.getValue());
		if (isDefineProp(eBeginArrowheadStyle))
			propertybag.putInt((short) 464, beginStyle.getValue());
		if (isDefineProp(eBeginArrowheadWidth))
			propertybag.putInt((short) 466, beginWidth.getValue());
		if (isDefineProp(eEndArrowheadLength))
			propertybag.putInt((short) 469, endLength.getValue());
		if (isDefineProp(eEndArrowheadStyle))
			propertybag.putInt((short) 465, endStyle.getValue());
		if (isDefineProp(eEndArrowheadWidth))
			propertybag.putInt((short) 468, endWidth.getValue());
	}

	/**
	 * Marks all four line properties defined and overwrites them from the bag, without the
	 * setters' side effect of forcing visibility.
	 */
	public void putLineProperties(PropertyBag propertybag) {
		setDefineProp(eVisible, true);
		setDefineProp(eForeColor, true);
		setDefineProp(eWeight, true);
		setDefineProp(eDashStyle, true);
		visible = propertybag.getBool((short) 508);
		foreColor = propertybag.getInt((short) 448);
		weight = readWeight(propertybag);
		dashStyle = readDashStyle(propertybag);

	}

	/**
	 * Numeric arrowhead codes are mapped back through the helper switches, so an unknown code
	 * reads as the medium or none default.
	 */
	public void putArrowProperties(PropertyBag propertybag) {
		setDefineProp(eBeginArrowheadLength, true);
		setDefineProp(eBeginArrowheadStyle, true);
		setDefineProp(eBeginArrowheadWidth, true);
		setDefineProp(eEndArrowheadLength, true);
		setDefineProp(eEndArrowheadStyle, true);
		setDefineProp(eEndArrowheadWidth, true);
		beginLength = arrowheadLength(propertybag.getInt((short) 467));
		beginStyle = arrowheadStyle(propertybag.getInt((short) 464));
		beginWidth = arrowheadWidth(propertybag.getInt((short) 466));
		endLength = arrowheadLength(propertybag.getInt((short) 469));
		endStyle = arrowheadStyle(propertybag.getInt((short) 465));
		endWidth = arrowheadWidth(propertybag.getInt((short) 468));

	}

	/**
	 * A property stays defined only if it was defined and its value equals the shape's; once
	 * cleared, it is skipped for later shapes. Example: put from a shape with weight 9525 gives
	 * 0.75, then add with a shape holding 12700 reads 1.0, so weight becomes undefined and key 459
	 * is no longer written.
	 */
	public void addLineProperties(PropertyBag propertybag) {
		if (isDefineProp(eVisible))
			setDefineProp(eVisible, visible == propertybag.getBool((short) 508));
		if (isDefineProp(eForeColor))
			setDefineProp(eForeColor, foreColor == propertybag.getInt((short) 448));
		if (isDefineProp(eWeight))
			setDefineProp(eWeight, weight == readWeight(propertybag));
		if (isDefineProp(eDashStyle))
			setDefineProp(eDashStyle, dashStyle == readDashStyle(propertybag));

	}

	/**
	 * Codes are converted to enums before comparing, so two different codes that map to the same
	 * default count as equal, such as length codes 1 and 7, both medium.
	 */
	public void addArrowProperties(PropertyBag propertybag) {
		if (isDefineProp(eBeginArrowheadLength))
			setDefineProp(eBeginArrowheadLength, beginLength == arrowheadLength(propertybag.getInt((short) 467)));
		if (isDefineProp(eBeginArrowheadStyle))
			setDefineProp(eBeginArrowheadStyle, beginStyle == arrowheadStyle(propertybag.getInt((short) 464)));
		if (isDefineProp(eBeginArrowheadWidth))
			setDefineProp(eBeginArrowheadWidth, beginWidth == arrowheadWidth(propertybag.getInt((short) 466)));
		if (isDefineProp(eEndArrowheadLength))
			setDefineProp(eEndArrowheadLength, endLength == arrowheadLength(propertybag.getInt((short) 469)));
		if (isDefineProp(eEndArrowheadStyle))
			setDefineProp(eEndArrowheadStyle, endStyle == arrowheadStyle(propertybag.getInt((short) 465)));
		if (isDefineProp(eEndArrowheadWidth))
			setDefineProp(eEndArrowheadWidth, endWidth == arrowheadWidth(propertybag.getInt((short) 468)));

	}

	// Line weight is stored in EMUs; 12700 EMUs make one point.
	private static double readWeight(PropertyBag propertybag) {
		double d = propertybag.getInt((short) 459);
		double d1 = d / 12700D;
		return (double) d1;
	}

	/**
	 * 0 is short, 2 is long, and every other code, including negatives, is medium.
	 */
	private static EArrowheadLength arrowheadLength(int i) {
		switch (i) {
		case 0:
			return eArrowheadLengthShort;

		case 2:
			return eArrowheadLengthLong;
		}
		return eArrowheadLengthMedium;
	}

	/**
	 * Codes 1 through 5 pick an arrowhead shape; 0 and any code outside that range mean no
	 * arrowhead.
	 */
	private static EArrowheadStyle arrowheadStyle(int i) {
		
		switch (i) {
		case 1:
			return eArrowheadSolid;

		case 2:
			return eArrowheadStealth;

		case 3:
			return eArrowheadDiamond;

		case 4:
			return eArrowheadOval;

		case 5:
			return eArrowheadOpen;
		}	
		return eArrowheadNone;
	}

	/**
	 * 0 is narrow, 2 is wide, and anything else is medium.
	 */
	private static EArrowheadWidth arrowheadWidth(int i) {
		
		switch (i) {
		case 0:
			return eArrowheadWidthNarrow;

		case 2:
			return eArrowheadWidthWide;
		}
		return eArrowheadWidthMedium;
	}

	private static EDashStyle readDashStyle(PropertyBag propertybag) {
		int i = propertybag.getInt((short) 462);
		int j = propertybag.getInt((short) 471);
		return dashStyleOf(i, j);
	}

	/**
	 * Only dash code 2 consults the second value: 0 gives round dot and any other value square
	 * dot. Unlisted codes, such as 0 or 3, fall back to solid.
	 */
	private static EDashStyle dashStyleOf(int i, int j) {
		switch (i) {
		case 2:
			return j == 0 ? eRoundDot : eSquareDot;

		case 6:
			return eDash;

		case 7:
			return eLongDash;

		case 10:
			return eLongDashDotDot;

		case 9:
			return eLongDashDot;

		case 8:
			return eDashDot;
		}
		return eSolid;
	}
}
