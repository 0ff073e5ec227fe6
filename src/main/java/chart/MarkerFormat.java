/*
 * Declares property access for a chart marker: fore and back colors set as a value, a palette
 * index or none; size in points or twips; one of eleven styles; and a type of automatic, custom or
 * none. The static EProperty, EStyle and EType constants are shared keys and values that
 * implementations and callers compare against. Size setters and getEStyle declare ErrorDefinitions
 * and LocalizedException.
 */
package chart;

import app.binary.EnumValue;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;

public interface MarkerFormat extends PropertyHolder {

    static final EProperty eStyle = new EProperty();

    static final EProperty eForeColor = new EProperty();

    static final EProperty eBackColor = new EProperty();

    static final EProperty eSize = new EProperty();

    static final EProperty eType = new EProperty();

    static final EStyle eSquare = new EStyle((short) 1);

    static final EStyle eDiamond = new EStyle((short) 2);

    static final EStyle eTriangle = new EStyle((short) 3);

    static final EStyle eX = new EStyle((short) 4);

    static final EStyle eStar = new EStyle((short) 5);

    static final EStyle eDowJonesClose = new EStyle((short) 6);

    static final EStyle eStdDeviation = new EStyle((short) 7);

    static final EStyle eCircle = new EStyle((short) 8);

    static final EStyle ePlus = new EStyle((short) 9);

    static final EStyle eDownTriangle = new EStyle((short) 10);

    static final EStyle eDowJonesOpen = new EStyle((short) 11);

    static final EType eAuto = new EType();

    static final EType eCustom = new EType();

    static final EType eNone = new EType();

    int getAutoColorIndex();

    int getBackColor();

    int getBackColorIndex();

    int getForeColor();

    int getForeColorIndex();

    double getSizePoints();

    int getSizeTwips();

    EStyle getStyle();

    EType getType();

    boolean isAuto();

    boolean isNone();

    boolean isBackColorIndex();

    boolean isBackColorNone();

    boolean isForeColorIndex();

    boolean isForeColorNone();

    void setAuto();

    void setBackColor(int i);

    void setBackColorIndex(int i);

    void setBackColorNone();

    void setCustom();

    void setForeColor(int i);

    void setForeColorIndex(int i);

    void setForeColorNone();

    void setNone();

    void setSizePoints(double d)
	throws ErrorDefinitions, LocalizedException;

    void setSizeTwips(int i)
	throws ErrorDefinitions, LocalizedException;

    void setStyle(EStyle i);

    void setType(EType i);

    EStyle getEStyle(short s)
	throws ErrorDefinitions, LocalizedException;

    /**
     * Property key type for this interface.
     */
    public static final class EProperty extends app.binary.PropertyHolder.EProperty {

	/**
	 * A single static counter shared by every EProperty; it is not reset.
	 */
	private static int nextIndex = 0;

	/**
	 * Returns the counter's value and then increments it, so successive calls yield 0, 1, 2 and so
	 * on across all instances.
	 */
	public int getNextPosition() {
	    return nextIndex++;
	}

    }

    public static final class EStyle extends EnumValue {
	/**
	 * Wraps a short style code; the constants above use codes 1 through 11.
	 */
	public EStyle(short u) {
	    super(u);
	}

    }

    /**
     * Unlike EStyle, passes no code to EnumValue; eAuto, eCustom and eNone are its only instances
     * declared here.
     */
    public static final class EType extends EnumValue {
    }

}
