package sheet;

import app.binary.PropertyHolder;
import app.binary.ShortEnum;

/**
 * The borders of a cell range: a style and a color for each side, the inside lines and the
 * diagonal. The value of a side is its slot; both diagonals share the last one.
 */
public interface BorderProperties extends PropertyHolder
{
    public static final EProperty eBorderLeft = new EProperty(0), eBorderRight = new EProperty(1),
        eBorderTop = new EProperty(2), eBorderBottom = new EProperty(3), eBorderInsideHoriz = new EProperty(4),
        eBorderInsideVert = new EProperty(5), eBorderDiagDown = new EProperty(6), eBorderDiagUp = new EProperty(6);

    /**
     * The line styles by their file codes 0 to 13.
     */
    public static final EStyle eBorderNone = new EStyle((short)0), eBorderThin = new EStyle((short)1),
        eBorderMedium = new EStyle((short)2), eBorderDashed = new EStyle((short)3), eBorderDotted = new EStyle((short)4),
        eBorderThick = new EStyle((short)5), eBorderDouble = new EStyle((short)6), eBorderHair = new EStyle((short)7),
        eBorderMediumDashed = new EStyle((short)8), eBorderDashDot = new EStyle((short)9),
        eBorderMediumDashDot = new EStyle((short)10), eBorderDashDotDot = new EStyle((short)11),
        eBorderMediumDashDotDot = new EStyle((short)12), eBorderSlantedDashDot = new EStyle((short)13);

    public final static class EStyle extends ShortEnum
    {
        public EStyle(short value)
        {
            super(value);
        }
    }

    /**
     * A side of the border. Its position in the holder's masks comes from a counter of this class.
     */
    public final static class EProperty extends PropertyHolder.EProperty
    {
        private static int nextIndex = 0;
        private final int value;

        EProperty(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public int getNextPosition()
        {
            return nextIndex++;
        }
    }
}
