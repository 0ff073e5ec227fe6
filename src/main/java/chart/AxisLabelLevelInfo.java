package chart;

import app.binary.ObjectArray;
import app.paint.Point2;

/**
 * Stand-in for the label level of an axis in the chart renderer, which is not in this project:
 * it holds the laid out labels of the level, none until the renderer measures them.
 */
class AxisLabelLevelInfo
{
	Point2 levelSize = new Point2();
	private ObjectArray labels = new ObjectArray(AxisLabelInfo.class);

	/**
	 * No labels are laid out, so all the space is free.
	 */
	int getFreeSpace()
	{
		return Integer.MAX_VALUE;
	}

	int getAxisLabelInfoCount()
	{
		return labels.getSize();
	}

	AxisLabelInfo getAxisLabelInfo(int index)
	{
		return (AxisLabelInfo)labels.getObject(index);
	}
}
