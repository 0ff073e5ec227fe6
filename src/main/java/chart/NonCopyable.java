/*
 * Bounds with copying disabled: both copy entry points are final and always throw
 * UnsupportedOperationException, so no subclass can restore them.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.Bounds;

/**
 * Non-copyable bounds
 */
public class NonCopyable extends Bounds
{
	public final CopyableContainer newInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}
	public final void copy(CopySource src, CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}
}
