package app.listener;

import app.paint.Bounds;

import java.awt.Dimension;

/**
 * A component placed in a view: its bounds, size, focus and visibility, and data the view keeps on
 * it.
 */
public interface MouseComponent
{
	public void destroy();

	public void getBounds(Bounds rc);

	public void setBounds(int x, int y, int width, int height);

	/**
	 * The first four values are the bounds; the last four the clip rectangle.
	 */
	public void setBoundsWithClip(int left, int top, int width, int height,
			int clipLeft, int clipTop, int clipWidth, int clipHeight);

	public Dimension getPreferredSize();

	public void requestFocus();

	public boolean isFocus();

	public void setVisible(boolean visible);

	public boolean isShowing();

	public void setViewData(Object viewData);

	public Object getViewData();
}
