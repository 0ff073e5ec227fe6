/*
 * Stores a parent-kind code: kind 1 resolves to the owner's legend and every other value resolves
 * to the plot area's label. The copy constructor leaves the code unset; sharedCopy then copies it
 * before the base state.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

/**
 * A label whose parent label is either the legend label or the plot area label.
 */
public class LabelWithParent extends LabelBase
{
	private short parentKind;

	LabelWithParent( ChartImpl model, short parentKind )
	{
		super( model );
		this.parentKind = parentKind;
	}
	
	protected LabelWithParent( LabelWithParent label, CopyInfo info )
	{
		super( label, info );
	}
	
    @Override
	public CopyableContainer sharedNewInstance( CopyInfo info )
	{
		return new LabelWithParent( this, info );
	}
	
    @Override
	public void sharedCopy( CopySource src, CopyInfo info )
	{
		LabelWithParent label = (LabelWithParent)src;
		parentKind = label.parentKind;
		super.sharedCopy( label, info );
	}

	LabelBase getParentLabel()
	{
		switch( parentKind )
		{
		  case 1:
			return owner.m_legend;
		  default:
			return owner.m_plot.m_label;
		}
	}
}
