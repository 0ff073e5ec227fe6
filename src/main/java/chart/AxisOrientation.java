/*
 * Extends TextAlignment with one shared EOrientation constant, eOrientationAuto.
 */
package chart;

import app.paint.TextAlignment;

public interface AxisOrientation extends TextAlignment
{
	final TextAlignment.EOrientation eOrientationAuto = new TextAlignment.EOrientation( (short)92 );
}
