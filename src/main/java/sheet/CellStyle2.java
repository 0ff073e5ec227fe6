/*
 * Read-only view of a cell style as alignment, fill, font and number format.
 */
package sheet;

import app.binary.NumberFormat;
import app.paint.FillFormat;
import app.paint.FontFormat;
import app.paint.TextAlignment;

public interface CellStyle2
{
	public TextAlignment align();
	public FillFormat fill();
	public FontFormat font();
	public NumberFormat number();
}
