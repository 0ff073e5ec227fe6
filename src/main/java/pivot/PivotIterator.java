/*
 * Walks the line items of one pivot area, picked from a selection of one or more ranges. obtain
 * takes an iterator from a per-lock-group pool and sets its cache, which records the selection.
 * start checks that the selection addresses one area and finds the span of selected fields. next
 * then steps through line indexes range by range and loads each line's FormulaCell, which the
 * getters read. The getters that read the line item need a prior call to next that returned true.
 */
package pivot;

import app.binary.ContextLocal;
import app.binary.LockGroup;
import sheet.CellRange3;
import sheet.RangeCopy;

public class PivotIterator extends PivotCursor implements PivotIterable
{
	private PivotIterator( LockGroup lockGroup )
	{
		super( lockGroup );
	}

	// Takes an iterator from the per-context pool, or creates one when the pool is empty.
	static PivotIterator obtain( LockGroup lockGroup,
			IterationSpec spec )
	{
		// The pool is a one-slot array holding the head of a list linked through poolNext; taking
		// the head moves the slot on to the next entry.
		PivotIterator iterator = ( (PivotIterator[]) canIterate
				.get( lockGroup ) )[0];
		if( iterator == null )
		{
			iterator = new PivotIterator( lockGroup );
		}
		else
		{
			( (PivotIterator[]) canIterate.get( lockGroup ) )[0] = iterator.poolNext;
			iterator.poolNext = null;
		}

		iterator.setCache( spec );
		return iterator;
	}

	void setCache( IterationSpec spec )
	{
		super.setCache( spec );
		this.areaRange = this.getCache().getSSRange();
	}

	void start()
	{
		PivotTable2 pivotTable = this.getPivotRange();
		this.valid = pivotTable != null
				&& this.areaRange.getAreaCount() > 0;
		this.currentArea = null;
		if( this.valid )
		{
			// The first match wins: the first pivot area that intersects a selected range and
			// either lies on its edge or overlaps it.
			for( int i = 0; this.currentArea == null
					&& i < this.areaRange.getAreaCount(); ++i )
			{
				CellRange3 range = this.areaRange.getAreaConst( i );

				for( int j = 0; this.currentArea == null
						&& j < pivotTable.getAreaCount(); ++j )
				{
					PivotViewBase area = pivotTable
							.getArea( j );
					if( area.intersectsSelection( range )
							&& ( area.isOnEdge( range ) || area
									.isOverlapping( range ) ) )
					{
						this.currentArea = area;
					}
				}
			}

			this.valid &= this.currentArea != null;

			int i;
			CellRange3 range;
			for( i = 0; this.valid
					&& i < this.areaRange.getAreaCount(); ++i )
			{
				range = this.areaRange.getAreaConst( i );

				// The selection is rejected if some other area lies inside any selected range.
				for( int j = 0; this.valid
						&& j < pivotTable.getAreaCount(); ++j )
				{
					PivotViewBase area = pivotTable
							.getArea( j );
					this.valid &= area == this.currentArea
							|| !area.isInside( range );
				}
			}

			this.fieldTitles = this.valid
					&& this.currentArea.isOverlapping( this.areaRange
							.getAreaConst( 0 ) );

			for( i = 1; this.valid && i < this.areaRange
					.getAreaCount(); ++i )
			{
				range = this.areaRange.getAreaConst( i );
				// Every range must agree with the first on whether it overlaps the area; one that
				// differs clears both valid and fieldTitles.
				this.fieldTitles &= this.valid &= this.fieldTitles == this.currentArea
						.isOverlapping( range );
			}
		}

		if( this.valid )
		{
			// The bounds start outside the valid span, so min and max take the first real values:
			// with ranges overlapping fields 1 to 2 and 0 to 1, the span is 0 to 2.
			this.firstSelectedField = this.currentArea.getFieldCount2() + 1;
			this.lastSelectedField = -1;

			for( int i = 0; i < this.areaRange.getAreaCount(); ++i )
			{
				CellRange3 range = this.areaRange.getAreaConst( i );
				this.firstSelectedField = Math.min( this.firstSelectedField,
						this.currentArea.getOverlapStart( range ) );
				this.lastSelectedField = Math.max( this.lastSelectedField,
						this.currentArea.getOverlapEnd( range ) );
			}

			// areaIndex -1 makes the first call to next go to advanceArea.
			this.itemIndex = this.lastItemIndex = this.firstItemIndex = this.areaIndex = -1;
		}

	}

	private boolean advanceArea()
	{
		if( ++this.areaIndex >= this.areaRange.getAreaCount() )
		{
			return false;
		}
		else
		{
			CellRange3 range = this.areaRange.getAreaConst( this.areaIndex );
			// The chosen area must be a PivotArea here, or the cast throws.
			PivotArea pivotArea = (PivotArea) this.currentArea;
			this.itemIndex = this.firstItemIndex = pivotArea.getFirstLineIndex( range );
			this.lastItemIndex = pivotArea.getLastLineIndex( range );
			return true;
		}
	}

	boolean next()
	{
		if( this.areaIndex >= 0 && ++this.itemIndex <= this.lastItemIndex
				|| this.advanceArea() )
		{
			this.lineItem = ( (PivotArea) this.currentArea )
					.getFormulaCell( this.itemIndex );
			return true;
		}
		else
		{
			return false;
		}
	}

	PivotViewBase getPivotArea()
	{
		return this.currentArea;
	}

	boolean isFieldTitles()
	{
		return this.fieldTitles;
	}

	FormulaCell getLineItem()
	{
		return this.lineItem;
	}

	int getLineItemIndex()
	{
		return this.itemIndex;
	}

	int getFieldIndex( PivotField field )
	{
		return this.currentArea.indexOfField( field );
	}

	int getFieldCount()
	{
		return this.currentArea.getFieldCount2();
	}

	int getDataFieldIndex()
	{
		return this.currentArea.getFieldIndex();
	}

	PivotItem2 getItem( int index )
	{
		return this.lineItem.getToken( index );
	}

	PivotField getField( int index )
	{
		return this.currentArea.getFieldAt( index );
	}

	short getItemType()
	{
		return this.lineItem.getType();
	}

	int getFirstSelectedFieldIndex()
	{
		return this.firstSelectedField;
	}

	int getLastSelectedFieldIndex()
	{
		return this.lastSelectedField;
	}

	int getMaxViewIndex()
	{
		return this.lineItem.getCount();
	}

	private PivotIterator poolNext;

	private static ContextLocal canIterate = new ContextLocal()
	{
		// Each lock group gets its own empty one-slot pool.
		protected Object initialValue( LockGroup lockGroup )
		{
			return new PivotIterator[1];
		}
	};

	private boolean valid;
	private RangeCopy areaRange;
	private int areaIndex;
	private PivotViewBase currentArea;
	private boolean fieldTitles;
	private int firstSelectedField;
	private int lastSelectedField;
	private int firstItemIndex;
	private int lastItemIndex;
	private int itemIndex;
	private FormulaCell lineItem;
}
