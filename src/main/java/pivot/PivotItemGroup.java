/*
 * Groups the items of a base field into items of a derived field. indexMap gives, for each base
 * item index, the index of the derived item that holds it. resetEntries2 builds the map from the
 * derived items, and finishRead reads it to fill list items with base items. Both then send each
 * record's base item through the map and add the matching derived item to the derived field's
 * initial list. ungroup unlinks this field from the chain of left and right neighbors and removes
 * the derived field from its group.
 */
package pivot;

import app.binary.Calculator;
import app.binary.CharBuffer;
import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.resources.Messages;

public class PivotItemGroup extends PivotField5
{
	PivotItemGroup( PivotItem derived, PivotItem base )
	{
		super( derived, base );
	}

	public CopyableContainer sharedNewInstance( CopyInfo copyInfo )
	{
		// The derived field is passed first and the base field second, matching the constructor's
		// order.
		return new PivotItemGroup( (PivotItem) this.getSharedCopy()
				.getDstCopy( copyInfo ),
				(PivotItem) this.getDataRange().getDstCopy( copyInfo ) );
	}

	public void sharedCopy( CopySource source, CopyInfo copyInfo )
	{
		this.indexMap = CopyUtil.clone( ( (PivotItemGroup) source ).indexMap );
		super.sharedCopy( source, copyInfo );
	}

	protected PivotItem3 getBaseItem( int index )
	{
		return this.getDataRange().getItem( index );
	}

	protected PivotItem3 getBaseRecord( int index )
	{
		return this.getDataRange().getRecordItem( index );
	}

	protected int getNumBaseItems()
	{
		return this.getDataRange().getItemCount();
	}

	protected PivotItem3 getDerivedItem( int index )
	{
		return this.getSharedCopy().getItem( index );
	}

	protected PivotItem3 getDerivedRecord( int index )
	{
		return this.getSharedCopy().getRecordItem( index );
	}

	protected int getNumDerivedItems()
	{
		return this.getSharedCopy().getItemCount();
	}

	protected void setIndexMap( int[] indexMap )
	{
		this.indexMap = indexMap;
	}

	protected int[] getIndexMap()
	{
		return this.indexMap;
	}

	protected PivotItem3 findDerivedItem( CellValue value,
			LockGroup lockGroup )
	{
		return null;
	}

	protected void finishRead()
	{
		PivotItem derived = this.getSharedCopy();
		int valueFormat = this.getValueFormat();
		// A positive value format is taken as the index, within the group, of the next field in
		// the chain; this field and that one are then linked both ways.
		if( valueFormat > 0 )
		{
			PivotItem next = derived.getGroup3()
					.getCell( valueFormat );
			this.setTotalRange( next );
			this.setRightRange( next );
			next.getDstCopy2().setLeftRange( derived );
		}

		PivotItem base = this.getDataRange();
		int baseCount = base.getBaseItemCount();
		// indexMap must already be set and must cover every base index. With indexMap {0, 0, 1,
		// 1}, list item 0 gets base items 0 and 1, and list item 1 gets base items 2 and 3;
		// derived items that are not lists get nothing.
		for( int i = 0; i < baseCount; ++i )
		{
			PivotItem3 derivedItem = derived
					.getItem( this.indexMap[i] );
			if( derivedItem instanceof PivotItemList2 )
			{
				PivotItem3 baseItem = base.getItem( i );
				( (PivotItemList2) derivedItem ).addItem( baseItem );
			}
		}

		// Each record's base item is translated through its legacy new index and indexMap to its
		// derived item.
		int recordCount = derived.getGroup3().getRowIndex();
		for( int i = 0; i < recordCount; ++i )
		{
			PivotItem3 recordItem = derived
					.getItem( this.indexMap[base.getRecordItem( i )
							.getLegacyNewIndex()] );
			derived.addToInitial( recordItem );
		}

	}

	// Returns the first numbered name from the resource pattern not used by any item.
	protected CharBuffer generateUniqueName()
	{
		int itemCount = this.getSharedCopy().getItemCount();
		Calculator comparator = LocaleUtil.getStringComparator( this
				.getSharedCopy().getGroup3().getCalcGroup() );
		CharBuffer pattern = new CharBuffer( Messages.getResources( this
				.getSharedCopy().getGroup3().getCalcGroup() )
				.getString( 1073741867 ) );
		// After a clash the count goes up and every item is checked again. If the names for 1 and
		// 2 are taken, the name for 3 is returned. Blank items never block a name.
		int number = 1;
		nextNumber: while( true )
		{
			CharBuffer candidate = new CharBuffer( Messages.formatString(
					pattern.toString(), Integer.toString( number ) ) );
			for( int i = 0; i < itemCount; ++i )
			{
				PivotItem3 item = this.getSharedCopy()
						.getItem( i );
				if( !( item instanceof BlankValueItem ) )
				{
					CharBuffer itemName = item
							.getValueAsCharBuffer( this.getSharedCopy()
									.getGroup3().getCalcGroup() );
					if( comparator.compare( candidate.m_chars,
							candidate.m_nLength, itemName.m_chars,
							itemName.m_nLength, true ) == 0 )
					{
						++number;
						continue nextNumber;
					}
				}
			}

			return candidate;
		}
	}

	protected void resetEntries( boolean flag )
	{
		PivotItem derived = this.getSharedCopy();
		PivotItem base = this.getDataRange();
		int baseCount = this.getNumBaseItems();
		for( int i = 0; i < baseCount; ++i )
		{
			PivotItem3 baseItem = base.getBaseItemAt( i );
			// Only base items flagged as uninitialized are cloned into the derived field.
			if( baseItem.isUninitializedIndexFlag() )
			{
				derived.cloneItem( baseItem );
			}
		}

	}

	protected void resetEntries2( boolean flag )
	{
		// Base indexes that no derived item claims stay 0 in the new map.
		this.indexMap = new int[this.getDataRange().getBaseItemCount()];
		PivotItem derived = this.getSharedCopy();
		PivotItem base = this.getDataRange();
		int derivedCount = derived.getDerivedItemCount();
		for( short index = 0; index < derivedCount; ++index )
		{
			PivotItem3 derivedItem = derived
					.getDerivedItemAt( index );
			if( derivedItem instanceof PivotItemList2 )
			{
				PivotItemList2 list = (PivotItemList2) derivedItem;
				int listCount = list.getItemCount();
				for( int i = 0; i < listCount; ++i )
				{
					PivotItem3 member = list
							.getItem( i );
					// A list item maps each member's matching base item to its own index: a list
					// at derived index 2 holding base items with legacy indexes 5 and 7 sets
					// indexMap[5] and indexMap[7] to 2.
					this.indexMap[base
							.findMatchingItem( member )
							.getLegacyNewIndex()] = index;
				}
			}
			else
			{
				this.indexMap[base.findMatchingItem( derivedItem )
						.getLegacyNewIndex()] = index;
			}
		}

		// The final value is reset before the records are added back to the initial list.
		derived.resetFinalValue();
		int recordCount = derived.getGroup3().getRowIndex();
		for( int i = 0; i < recordCount; ++i )
		{
			PivotItem3 recordItem = derived.getItem( this.indexMap[base
					.getRecordItem( i ).getLegacyNewIndex()] );
			derived.addToInitial( recordItem );
		}

	}

	protected void ungroup()
	{
		PivotItem derived = this.getSharedCopy();
		PivotItem left = this.getLeftRange();
		PivotField5 leftField = left.getDstCopy2();
		PivotItem right = this.getRightRange();
		// The left neighbor now points past this field to the right one; with no right neighbor
		// and the base field on the left, the base field loses its derived-field link.
		leftField.setRightRange( right );
		leftField.setTotalRange( right );
		if( right != null )
		{
			right.getDstCopy2().setLeftRange( left );
		}
		else if( left == this.getDataRange() )
		{
			left.setDstCopy2( (PivotField5) null );
		}

		derived.getGroup3().removeCell( derived );
	}

	private transient int[] indexMap;
}
