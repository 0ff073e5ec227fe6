/*
 * A ChartAnchor that creates and copies instances of itself, and reports that its coordinates are
 * not model coordinates.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class PointListCopy extends ChartAnchor
	{
	public CopyableContainer newInstance( CopyInfo ci )
		{
		return new PointListCopy();
		}
		
	public void copy( CopySource cs, CopyInfo ci )
		{
		// The cast throws ClassCastException unless the copy source is a PointListCopy.
		PointListCopy props = (PointListCopy)cs;
		
		super.copy( props );
		}
		
	public boolean isModelCoordinates()
		{
		return false;
		}
	}
