/*
 * Holds four LegendLayout blocks, created up front for one context, and runs passes over all of
 * them in index order. Painting autosizes every block. paintOrSelect first repositions every block
 * when the owner's legendDirty flag is set, but only when it has a context to paint with, and then
 * updates every block's size. getDefaultBlock returns block 0 for legend type 1 and block 3 for
 * any other type.
 */
package chart;

import app.binary.ObjectArray;
import app.binary.SparseArray;
import app.paint.DrawContext;

public class SeriesCollection
{
	private ChartContext2 owner;
	private ObjectArray blocks;
	
	static Class pivotFieldsInfoClass;
		
	SeriesCollection( ChartContext2 cursor )
	{
		owner = cursor;
		// A sparse array typed with the LegendLayout class, which is cached after the first
		// lookup.
		blocks = new SparseArray( pivotFieldsInfoClass == null ? ( pivotFieldsInfoClass = classForName( "chart.LegendLayout" ) ) : pivotFieldsInfoClass );

		blocks.setSize( 4, true );
		for( int i = 0; i < 4; i++ )
		{
			LegendLayout block = new LegendLayout( cursor );
			blocks.setObject( i, block );
		}
	}
	
	void paint( DrawContext drawingContext )
	{
		int count = getBlockCount();
		for( int i = 0; i < count; i++ )
		{
			getBlock( i ).autoSize( drawingContext );
		}
	}
	
	void refreshIfDirty( DrawContext g )
	{
		// The flag is cleared after refreshing, so blocks are repositioned once per dirty marking.
		if( owner.legendDirty == true )
		{
			refreshAllBlocks( g );
			owner.legendDirty = false;
		}
	}

	void paintOrSelect( DrawContext drawingContext, SelectionState selection )
	{
		if( drawingContext != null )
		{
			// only refresh when painting, not on hit test
			refreshIfDirty( drawingContext );
		}
		
		int count = getBlockCount();
		for( int i = 0; i < count; i++ )
		{
			getBlock( i ).updateSize( drawingContext, selection );
		}
	}
	
	ObjectArray getBlocks()
	{
		return blocks;
	}
	
	int getBlockCount()
	{
		return blocks.getSize();
	}
	
	LegendLayout getBlock( int nIndex )
	{
		return (LegendLayout)blocks.getObject( nIndex );
	}
	
	LegendLayout getDefaultBlock()
	{
		LegendEntryGroup legend = owner.getLegendGroup();
		// The legend group is validated before its type is read.
		legend.validate();
		short valuePos = legend.getType();
        switch( valuePos )
        {
          case 1:
            return getBlock( 0 );
          default:
            return getBlock( 3 );
        }
	}
	
	private void refreshAllBlocks( DrawContext g )
	{
		int count = getBlockCount();
		for( int i = 0; i < count; i++ )
		{
			getBlock( i ).positionBlock( g );
		}
	}
	
	static Class classForName( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch( ClassNotFoundException e )
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
