/*
 * Read side of a text label, extending BackDrop: location, font and font reduction, visibility,
 * wrapping switches, and formatting of its value into a caller-supplied buffer.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.paint.Font;
import app.paint.TextStyle;

public interface Label extends BackDrop
{
	AutoBounds getLocation();

	boolean doReduceFont();

	int getFontColorIndex();

	Font getFont();

	boolean isVisible();

	FormattedNumberBuffer valueToBuffer( FormattedNumberBuffer dst );

	int getFontHeightMinReduce();

	void setLocation( AutoBounds ab );

	TextStyle getTextStyle();

	boolean isAutoWordWrap();

	boolean isAllowCharacterWrap();

}
