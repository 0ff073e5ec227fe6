package app.drawing;

import app.binary.PropertyHolder;
import app.binary.TypedValue;

/**
 * Line formatting properties. Fore color is held either as a direct RGB value or as a palette
 * index, and isForeColorIndex tells which getter applies.
 */
public interface LineFormat2 extends PropertyHolder
{
    /**
     * A DashStyle.
     */
    public final class EDashStyle extends TypedValue
    {
         /**
          * The int argument is narrowed to short by the cast, so values outside the short range
          * wrap.
          */
         public EDashStyle(int val )
         { super((short)val); }
    }
    /**
     * An ArrowheadLength.
     */
    public final class EArrowheadLength extends TypedValue
    {
         public EArrowheadLength(int val )
         { super((short)val); }
    }
    /**
     * An ArrowheadStyle.
     */
    public final class EArrowheadStyle extends TypedValue
    {
         public EArrowheadStyle(int val )
         { super((short)val); }
    }
    /**
     * An ArrowheadWidth.
     */
    public final class EArrowheadWidth extends TypedValue
    {
         public EArrowheadWidth(int val )
         { super((short)val); }
    }
    static final class EProperty extends PropertyHolder.EProperty
    {
        /**
         * The counter is static, so all EProperty instances share it. Each call returns the next
         * value, starting at 0.
         */
        private static int positionCounter = 0;
        /**
         * @see app.binary.PropertyHolder.EProperty#getNextPosition()
         */
        public int getNextPosition()
        {
            // Post-increment: the first call returns 0, the second 1, and so on.
            return positionCounter++;
        }
    }
    /**
     * These are declared in alphabetical order. Reordering them may change any positions assigned
     * from the shared counter.
     */
    public final static EProperty eBeginArrowheadLength = new EProperty();
    public final static EProperty eBeginArrowheadStyle = new EProperty();
    public final static EProperty eBeginArrowheadWidth = new EProperty();
    public final static EProperty eDashStyle = new EProperty();
    public final static EProperty eEndArrowheadLength = new EProperty();
    public final static EProperty eEndArrowheadStyle = new EProperty();
    public final static EProperty eEndArrowheadWidth = new EProperty();
    public final static EProperty eForeColor = new EProperty();
    public final static EProperty eVisible = new EProperty();
    public final static EProperty eWeight = new EProperty();
    /**
     * Default constant for DashStyle
     */
    public final static EDashStyle eDash = new EDashStyle(0x06);
    /**
     * Default constant for DashStyle
     */
    public final static EDashStyle eSolid = new EDashStyle(0x00);
    public final static EDashStyle eSquareDot = new EDashStyle(0x02);
    public final static EDashStyle eLongDash = new EDashStyle(0x07);
    public final static EDashStyle eRoundDot = new EDashStyle(0x02);
    public final static EDashStyle eDashDot = new EDashStyle(0x08);
    public final static EDashStyle eLongDashDot = new EDashStyle(0x09);
    public final static EDashStyle eLongDashDotDot = new EDashStyle(0x0A);
    /**
     * Default constant for ArrowheadStyle
     */
    public final static EArrowheadStyle eArrowheadNone = new EArrowheadStyle(0x00);
    /**
     * Default constant for ArrowheadStyle
     */
    public final static EArrowheadStyle eArrowheadStealth = new EArrowheadStyle(0x02);
    /**
     * Default constant for ArrowheadStyle
     */
    public final static EArrowheadStyle eArrowheadDiamond = new EArrowheadStyle(0x03);
    /**
     * Default constant for ArrowheadStyle
     */
    public final static EArrowheadStyle eArrowheadOpen = new EArrowheadStyle(0x05);
    /**
     * Default constant for ArrowheadStyle
     */
    public final static EArrowheadStyle eArrowheadOval = new EArrowheadStyle(0x04);
    /**
     * Default constant for ArrowheadStyle
     */
    public final static EArrowheadStyle eArrowheadSolid = new EArrowheadStyle(0x01);
    /**
     * Default constant for ArrowheadLength
     */
    public final static EArrowheadLength eArrowheadLengthShort = new EArrowheadLength(0x00);
    /**
     * Default constant for ArrowheadLength
     */
    public final static EArrowheadLength eArrowheadLengthMedium = new EArrowheadLength(0x01);
    /**
     * Default constant for ArrowheadLength
     */
    public final static EArrowheadLength eArrowheadLengthLong = new EArrowheadLength(0x02);
    /**
     * Widths run from 0 for narrow to 2 for wide, matching the length codes.
     */
    public final static EArrowheadWidth eArrowheadWidthNarrow = new EArrowheadWidth(0x00);
    public final static EArrowheadWidth eArrowheadWidthMedium = new EArrowheadWidth(0x01);
    public final static EArrowheadWidth eArrowheadWidthWide = new EArrowheadWidth(0x02);
    /**
     * Returns the ArrowheadLength property for the begin of the line 
     * @return the ArrowheadLength property
     */
    public EArrowheadLength getBeginArrowheadLength();
    /**
     * Returns the ArrowheadStyle property for the begin of the line 
     * @return the ArrowheadStyle property
     */
    public EArrowheadStyle getBeginArrowheadStyle();
    /**
     * Returns the ArrowheadWidth property for the begin of the line 
     * @return the ArrowheadWidth property
     */
    public EArrowheadWidth getBeginArrowheadWidth();
    
    /**
     * Returns the DashStyle property of this object
     * @return the DashStyle property
     */
    public EDashStyle getDashStyle();
    /**
     * Returns the ArrowheadLength property for the end of the line 
     * @return the ArrowheadLength property
     */
    public EArrowheadLength getEndArrowheadLength();
    /**
     * Returns the ArrowheadStyle property for the end of the line 
     * @return the ArrowheadStyle property
     */
    public EArrowheadStyle getEndArrowheadStyle();
    /**
     * Returns the ArrowheadWidth property for the end of the line 
     * @return the ArrowheadWidth property
     */
    public EArrowheadWidth getEndArrowheadWidth();
    /**
     * Returns the ForeColor property for the line.
     * @return the RGB value if direct color has been set
     */
    public int getForeColor();
    /**
     * Returns the palette index containing the fore color of this line
     * @return palette index if indexed color has been set
     */
    public int getForeColorIndex();
    /**
     * Returns the weight of this line
     * @return the weight
     */
    public double getWeight();
    /**
     * Returns true if this line uses a palette color index to reference it, instead of
     * a direct RGB value
     * @return true if the forecolor is specified as an index into a palette
     */
    public boolean isForeColorIndex();
    /**
     * Returns the Visible property for the line 
     * @return the Visible property
     */
    public boolean isVisible();
    /**
     * Sets the ArrowheadLength property for the begin of the line
     * @param h the new value
     */
    public void setBeginArrowheadLength(EArrowheadLength h);
    /**
     * Sets the ArrowheadStyle property for the begin of the line
     * @param h the new value
     */
    public void setBeginArrowheadStyle(EArrowheadStyle h);
    /**
     * Sets the ArrowheadWidth property for the begin of the line
     * @param w the new value
     */
    public void setBeginArrowheadWidth(EArrowheadWidth w);
    /**
     * Sets the DashStyle property
     * @param newValue the new value.
     */
    public void setDashStyle(EDashStyle newValue);
    /**
     * Sets the EndArrowheadLength property
     * @param h the new value
     */
    public void setEndArrowheadLength(EArrowheadLength h);
    /**
     * Sets the EndArrowheadStyle property
     * @param h the new value
     */
    public void setEndArrowheadStyle(EArrowheadStyle h);
    /**
     * Sets the EndArrowheadWidth property
     * @param w the new value
     */
    public void setEndArrowheadWidth(EArrowheadWidth w);
    /**
     * Sets the fore color to the direct value of the int given
     * @param color the RGB value
     */
    public void setForeColor(int color);
    /**
     * Sets the palette index of this line's color to the value given
     * @param nValue the new value.
     */
    public void setForeColorIndex(int nValue);
    /**
     * Sets the visible indicator to the value specified
     * @param visible the new value
     */
    public void setVisible(boolean visible);
    /**
     * Sets the weight of this line
     * @param weight the new value
     */
    public void setWeight(double weight);
}
