/*
 * Interface extending ShapeFormat with accessors for alignment, font, placement properties and
 * cell protection.
 */
package sheet;

import app.drawing.ShapeFormat;

public abstract interface CellFormat2 extends ShapeFormat {

    public abstract AlignmentProperties align();

    public abstract AccountingUnderlines font();

    public abstract PlacementProperties properties();

    public abstract CellProtection protection();
}
