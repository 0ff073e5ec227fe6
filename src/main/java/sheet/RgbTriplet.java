/*
 * ChartData subtype holding three int components, set only by its constructor.
 */
package sheet;

import app.binary.ChartData;

public class RgbTriplet extends ChartData
{
	private int red, green, blue;

	public RgbTriplet(int r, int g, int b)
	{
		red = r;
		green = g;
		blue = b;
	}
}
