/*
 * Holds an immutable pair of short frame ids, new and old, on a ChartData; copy passes straight to
 * the base class and leaves both fields as the constructor set them.
 */
package app.drawing;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;

public class FrameChange extends ChartData
{
	public final short m_fridNew;
	public final short m_fridOld;

	public FrameChange(short fridNew, short fridOld)
	{
		m_fridNew = fridNew;
		m_fridOld = fridOld;
	}
	
	public void copy(CopySource source, CopyInfo info)
	{
		super.copy(source, info);
	}
}
