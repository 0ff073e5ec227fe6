package chart;

import app.paint.Bounds;
import app.paint.Polygon;

/**
 * Geometry of the chart layouts. Angles are in degrees, clockwise from the x axis, as device y
 * grows downwards.
 */
final class GeometryHelper
{
	private GeometryHelper()
	{
	}

	static double getAdjacent(double radius, double angle)
	{
		return radius * Math.cos(Math.toRadians(angle));
	}

	static double getOpposite(double radius, double angle)
	{
		return radius * Math.sin(Math.toRadians(angle));
	}

	static double getRadius(int x0, int y0, int x1, int y1)
	{
		return Math.hypot(x1 - x0, y1 - y0);
	}

	/**
	 * Places the box beyond the end of the line from (x0, y0) to (x1, y1), on the side the angle
	 * points to.
	 */
	static void positionOutside(Bounds box, int x0, int y0, int x1, int y1, double angle)
	{
		double cos = Math.cos(Math.toRadians(angle));
		double sin = Math.sin(Math.toRadians(angle));
		box.setLocation(x1 - box.width / 2 + (int)(cos * box.width / 2), y1 - box.height / 2 + (int)(sin * box.height / 2));
	}

	static void positionOutside(Bounds box, int x0, int y0, int x1, int y1, int length, double angle)
	{
		positionOutside(box, x0, y0, x1, y1, angle);
	}

	/**
	 * Whether the point lies outside the viewport.
	 */
	static boolean onOutsideOfTangentLine(int x, int y, int xPoint, int yPoint, int left, int top, int right, int bottom)
	{
		return x < left || x > right || y < top || y > bottom;
	}

	/**
	 * Outlines the part of the ellipse in the box from the start angle over the sweep, closed
	 * through the centre when toCenter is set.
	 */
	static void wedge(Polygon polygon, Bounds box, double start, double sweep, boolean toCenter)
	{
		polygon.npoints = 0;
		int steps = Math.max(1, (int)Math.ceil(Math.abs(sweep) / 10.0));
		double rx = box.width / 2.0;
		double ry = box.height / 2.0;
		for (int i = 0; i <= steps; i++)
		{
			double angle = start + sweep * i / steps;
			polygon.addPoint((int)Math.round(box.x + rx + getAdjacent(rx, angle)), (int)Math.round(box.y + ry + getOpposite(ry, angle)));
		}
		if (toCenter)
			polygon.addPoint(box.x + (int)rx, box.y + (int)ry);
	}
}
