/*
 * Declares a font-formatted chart part whose automatic scaling can be read and switched, with the
 * property key for that setting.
 */
package chart;

import app.paint.FontFormat;

public interface AutoScalable extends FontFormat {
    EProperty eAutoScale = new EProperty();

    boolean isAutoScale();

    void setAutoScale(boolean autoScale);
}
