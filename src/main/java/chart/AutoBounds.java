/*
 * Bounds that record whether location and size are still automatic, together with an optional
 * offset point. An explicit setLocation or setSize call turns the matching flag off, and init
 * restores zero bounds with both flags on. The offset exists only after init(true) or setOffset,
 * and isUseOffset reports whether it does.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.Bounds;
import app.paint.Point2;

public class AutoBounds extends Bounds
{
	private boolean autoLocation;
	private boolean autoSize;
	private Point2 offset;

	/**
	 * Constructor
	 */
	public AutoBounds()
	{
		init(false);
	}

	/**
	 * Constructor
	 */
	protected AutoBounds(AutoBounds boundsimpl, CopyInfo ci)
	{
		super(boundsimpl, ci);
	}

	public CopyableContainer newInstance(CopyInfo ci)
	{
		return new AutoBounds(this, ci);
	}

	public void copy(CopySource obj, CopyInfo ci)
	{
		AutoBounds boundsimpl = (AutoBounds) obj;
		autoLocation = boundsimpl.autoLocation;
		autoSize = boundsimpl.autoSize;
		offset = (Point2) CopyUtil.clone(boundsimpl.offset, ci);
		super.copy(boundsimpl, ci);
	}

	public boolean isAutoLocation()
	{
		return autoLocation;
	}

	public boolean isAutoSize()
	{
		return autoSize;
	}

	public void setAutoLocation(boolean flag)
	{
		autoLocation = flag;
	}

	public void setAutoSize(boolean flag)
	{
		autoSize = flag;
	}

	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		autoLocation = false;
	}

	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		autoSize = false;
	}

	public Point2 getOffset()
	{
		return offset;
	}

	public void init(boolean createOffset)
	{
		if (createOffset)
			setOffset(0, 0);
		else
			offset = null;
		// The flags are set after setBounds, so they end up true whatever that call did to them.
		setBounds(0, 0, 0, 0);
		autoSize = true;
		autoLocation = true;
	}

	public void init(AutoBounds boundsimpl)
	{
		copy(boundsimpl, (CopyInfo) null);
	}

	public boolean isUseOffset()
	{
		return offset != null;
	}

	public void setOffset(int i, int j)
	{
		// The offset is created lazily, so isUseOffset becomes true on the first call.
		if (offset == null)
			offset = new Point2();
		offset.set(i, j);
	}

	public String toString()
	{
		return super.toString();
	}

	boolean isAutoBounds()
	{
		return autoLocation && autoSize;
	}

	void setAutoBounds(boolean flag)
	{
		autoSize = flag;
		autoLocation = flag;
	}
	void resetAutoBounds()
	{
		// Collapses the two flags to their combined state: autoLocation true with autoSize false
		// leaves both false, and only two true flags stay true.
		setAutoBounds(isAutoBounds());
	}

}
