/*
 * Holds text margins for shapes with a client textbox and moves them between this object and a
 * ShapeImpl. put loads all five values from one shape and marks them defined. add then clears the
 * defined flag of any value another shape disagrees with, and get writes back only the defined
 * values. Margin setters validate their input and switch auto margins off, so setting an explicit
 * margin leaves eAutoMargins defined and false. Shape values are integers scaled by 12700 per
 * margin unit.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.PropertyState;

public class MarginedShape extends PropertyState implements
        MarginProperties, ControlSource {
    private boolean autoMargins;
    private double marginBottom;
    private double marginLeft;
    private double marginRight;
    private double marginTop;

    public MarginedShape(DrawingGroupHolder h) {
        super(h);
    }

    /**
     * Copying is not supported: both copy entry points throw UnsupportedOperationException.
     */
    public CopyableContainer newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    public void copy(CopySource source, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public boolean isAutoMargins() {
        return autoMargins;
    }

    public void setAutoMargins(boolean value) {
        autoMargins = value;
        setDefineProp(eAutoMargins, true);
    }

    /**
     * Validation comes first, so an invalid value throws ErrorDefinitions before auto margins or
     * the stored margin change.
     */
    public void setMarginBottom(double value) throws ErrorDefinitions {
        validateMargin(value);
        setAutoMargins(false);
        marginBottom = value;
        setDefineProp(eMarginBottom, true);
    }

    public void setMarginLeft(double value) throws ErrorDefinitions {
        validateMargin(value);
        setAutoMargins(false);
        marginLeft = value;
        setDefineProp(eMarginLeft, true);
    }

    public void setMarginRight(double value) throws ErrorDefinitions {
        validateMargin(value);
        setAutoMargins(false);
        marginRight = value;
        setDefineProp(eMarginRight, true);
    }

    public void setMarginTop(double value) throws ErrorDefinitions {
        validateMargin(value);
        setAutoMargins(false);
        marginTop = value;
        setDefineProp(eMarginTop, true);
    }

    public void validateProperty(PropertyHolder.EProperty property)
            throws ErrorDefinitions {
        // Only keys of MarginProperties.EProperty pass; any other PropertyHolder key, including
        // null, throws ErrorDefinitions.
        if (!(property instanceof MarginProperties.EProperty)) throw new ErrorDefinitions();
    }

    /**
     * Sets textbox, autoshape-text-specific margin properties to a particular
     * shape.
     */
    public void get(ShapeImpl s) {
        if (!s.hasClientTextbox()) return;
        // Values that are not defined are left untouched in the shape, so after add has cleared a
        // mixed value, the shape keeps its own.
        if (isDefineProp(eAutoMargins)) s.putBool((short) 188, autoMargins);
        if (isDefineProp(eMarginBottom)) s.putInt((short) 132, toTwips(marginBottom));
        if (isDefineProp(eMarginLeft)) s.putInt((short) 129, toTwips(marginLeft));
        if (isDefineProp(eMarginRight)) s.putInt((short) 131, toTwips(marginRight));
        if (isDefineProp(eMarginTop)) s.putInt((short) 130, toTwips(marginTop));
    }

    /**
     * Retrieves textbox, autoshape-text-specific margin properties from a
     * particular shape.
     */
    public void put(ShapeImpl s) {
        if (!s.hasClientTextbox()) return;
        // All five become defined regardless of their prior state, which resets any flags cleared
        // by earlier add calls.
        setDefineProp(eAutoMargins, true);
        setDefineProp(eMarginBottom, true);
        setDefineProp(eMarginLeft, true);
        setDefineProp(eMarginRight, true);
        setDefineProp(eMarginTop, true);

        autoMargins = s.getBool((short) 188);
        marginBottom = readMargin(s, (short) 132);
        marginLeft = readMargin(s, (short) 129);
        marginRight = readMargin(s, (short) 131);
        marginTop = readMargin(s, (short) 130);
    }

    public void add(ShapeImpl s) {
        if (!s.hasClientTextbox()) return;
        // A flag can only stay set or be cleared here: once a value has disagreed with one shape,
        // it stays undefined for the rest.
        if (isDefineProp(eAutoMargins)) setDefineProp(eAutoMargins, autoMargins == s.getBool((short) 188));
        if (isDefineProp(eMarginBottom)) setDefineProp(eMarginBottom, marginBottom == readMargin(s, (short) 132));
        if (isDefineProp(eMarginLeft)) setDefineProp(eMarginLeft, marginLeft == readMargin(s, (short) 129));
        if (isDefineProp(eMarginRight)) setDefineProp(eMarginRight, marginRight == readMargin(s, (short) 131));
        if (isDefineProp(eMarginTop)) setDefineProp(eMarginTop, marginTop == readMargin(s, (short) 130));
    }

    /**
     * Throws an exception if a value is not a valid margin value.
     * @throws ErrorDefinitions
     */
    private void validateMargin(double value) throws ErrorDefinitions {
        if (!ShapeUtils.checkTextMargin(value)) throw new ErrorDefinitions();
    }

    private double readMargin(ShapeImpl s, short prop) {
        // Converts the stored integer to margin units; for example, 6350 becomes 0.5.
        return s.getInt(prop) / 12700.0;
    }

    private int toTwips(double value) {
        // Adds 0.5 before truncating, rounding non-negative values to the nearest integer: 0.5
        // gives 6350.5 and becomes 6350.
        return (int) (value * 12700.0 + 0.5);
    }
}
