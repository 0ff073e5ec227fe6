/*
 * Declares the line-formatting contract for chart parts: colour by value or palette index, dash
 * style, type (auto, custom or none), weight and shadow, with shared constant keys and values.
 * Style and weight constants wrap short codes in ShortValue subclasses. Every call to
 * getNextPosition on any of these keys advances one counter that all of them share.
 */
package chart;

import app.binary.PropertyHolder;
import app.binary.ShortValue;

public interface LineFormat extends PropertyHolder {
    EProperty eColor = new EProperty();
    EProperty eStyle = new EProperty();
    EProperty eShadow = new EProperty();
    EProperty eType = new EProperty();
    EProperty eWeight = new EProperty();
    EStyle eLineSolid = new EStyle((short)1);
    EStyle eLineDash = new EStyle((short)6);
    EStyle eLineDot = new EStyle((short)3);
    EStyle eLineDashDot = new EStyle((short)7);
    EStyle eLineDashDotDot = new EStyle((short)8);
    EType eAuto = new EType();
    EType eCustom = new EType();
    EType eNone = new EType();
    EWeight eHairline = new EWeight(0);
    EWeight eNarrow = new EWeight(15);
    EWeight eMedium = new EWeight(30);
    EWeight eWide = new EWeight(45);

    int getAutoColorIndex();

    int getColor();

    int getColorIndex();

    EStyle getStyle();

    LineFormat.EType getType();

    EWeight getWeight();

    boolean isAuto();

    boolean isNone();

    boolean isShadow();

    boolean isColorIndex();

    void setAuto();

    void setColor(int color);

    void setColorIndex(int colorIndex);

    void setCustom();

    void setNone();

    void setShadow(boolean shadow);

    void setStyle(EStyle style);

    void setType(EType type);

    void setWeight(EWeight weight);

    public static final class EWeight extends ShortValue {
        public EWeight(int weight) {
            super((short)weight);
        }
    }

    public static final class EType extends ShortValue {
    }

    public static final class EStyle extends ShortValue {
        public EStyle(short style) {
            super(style);
        }
    }

    public static final class EProperty extends PropertyHolder.EProperty {
        /**
         * A static counter, so positions come out in call order across all EProperty instances.
         */
        private static int id = 0;

        /**
         * Returns the current value and then increments it, so the first call anywhere yields 0.
         */
        public int getNextPosition() {
            return id++;
        }
    }
}
