package sheet;

import app.binary.ChartData;

/**
 * Chart data holding one text string that setText replaces.
 */
class TextHolder extends ChartData
{
	String text;
	
	void setText(String value )
	{
		text = value;
	}
}
