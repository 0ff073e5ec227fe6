/*
 * Property keys and accessors for four text margins plus an auto-margin flag; the nested EProperty
 * hands out positions from one counter.
 */
package app.drawing;

import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;

public interface MarginProperties extends PropertyHolder {
    static final EProperty eAutoMargins = new EProperty();
    static final EProperty eMarginBottom = new EProperty();
    static final EProperty eMarginLeft = new EProperty();
    static final EProperty eMarginRight = new EProperty();
    static final EProperty eMarginTop = new EProperty();

    double getMarginBottom();
    double getMarginLeft();
    double getMarginRight();
    double getMarginTop();
    boolean isAutoMargins();
    void setAutoMargins( boolean value );
    void setMarginBottom( double value ) throws ErrorDefinitions;
    void setMarginLeft( double value ) throws ErrorDefinitions;
    void setMarginRight( double value ) throws ErrorDefinitions;
    void setMarginTop( double value ) throws ErrorDefinitions;

    static final class EProperty extends PropertyHolder.EProperty {
        /**
         * Static, so it counts across all MarginProperties.EProperty objects, not per object.
         */
        private static int positionCounter = 0;

        public int getNextPosition() {
            // Returns the value before incrementing: the first call yields 0, the next 1.
            return positionCounter++;
        }
    }
}
