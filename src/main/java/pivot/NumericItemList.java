/*
 * Collects a field's record values as a list of doubles, storing NaN for each blank. It also keeps
 * bit flags recording whether any value was whole, whether all values were whole, whether blanks
 * exist and whether numbers exist. makeItemList turns the list into items on a PivotItem, and
 * getItemFromRecord returns an item per record. setFlags passes the collected facts on to the
 * field.
 */
package pivot;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.DoubleList;

public class NumericItemList extends FinalStore
{
	private NumericItem numberItem;
	private BlankValueItem blankItem;

	private DoubleList values = new PivotItem.CacheDoubleArray();
	
	// bit 1: integral value added, bit 2: all values integral,
	// bit 4: has blank values, bit 8: has numeric values
	private int flags;
	
	private boolean overflowed;
	
	NumericItemList()
		{
		// getItemFromRecord hands out these two shared objects, so a returned number item stays
		// valid only until the next call.
		numberItem = new NumericItem(Double.NaN);
		blankItem = new BlankValueItem();

		// Starts with bit 2 set, so all values count as integral until a fractional one arrives.
		flags = 2;
		}
	
	public CopyableContainer sharedNewInstance(CopyInfo map)
		{
		NumericItemList m = new NumericItemList();
		m.sharedCopy(this,map);
		return m;
		}
	
	public void sharedCopy(CopySource source,CopyInfo map)
		{
		NumericItemList src=(NumericItemList)source;
		this.values.copy(src.values,map);
		this.flags=src.flags;
		this.overflowed=src.overflowed;

		super.sharedCopy(source,map);
		}

	public int compare(CopySource source,CopyInfo mode)
		{
		if (! (source instanceof NumericItemList))
			return 1;
	
		NumericItemList src=(NumericItemList)source;
		
		// flags are not compared; lists with equal values and the same overflow state count as
		// equal.
		if (values.equals(src.values)
		&& overflowed==src.overflowed
		)
			return 0;
	
		return 1;
		}

	
	/**
	 * A blank is stored as NaN, so a number that is itself NaN reads back as blank.
	 */
	protected void add() { values.add(Double.NaN); flags |= 4; }

	protected void addNumber(double v)
		{
		values.add(v);
		
		// For example, 4.0 sets bit 1, while 4.5 clears bit 2.
		if (Math.IEEEremainder(v,1.0)==0.0)
			flags |= 1;
		else
			flags &= ~2;

		flags |= 8;
		}

	protected boolean makeItemList(PivotItem d,boolean convert)
		{
		// Once a list has overflowed, later calls made without convert return false at once.
		if (overflowed && ! convert)
			return false;  // easy way out
			
		final int N = values.getSize();
		
		d.preAllocateCopy(N);
		
		for (int i=0; i<N; ++i)
			{
			double v = values.getValue(i);
			if (Double.isNaN(v))
				d.addNullItem(true);
			else
				d.addDoubleItem(v,true);
	
			// Without convert, passing 32500 base items resets the item and marks the list
			// overflowed.
			if (! convert)
			if (d.getBaseItemCount() > 32500)
				{
				d.resetAll();
				overflowed=true;
				return false;
				}
			}

		return true;
		}

	protected PivotItem3 getItemFromRecord(int i)
		{
		if (i<0 || i>=values.getSize())
			return null;
			
		double v = values.getValue(i);
		if (Double.isNaN(v))
			return blankItem;
		else
			{
			numberItem.setValue(v);
			return numberItem;
			}
		}

	protected int getSize() { return values.getSize(); }

	protected void preAllocate(int n)
		{
		values.preAllocate(n);
		}

	protected void releaseItem() {}

	
	protected void setFlags(PivotItem D)
		{
		// If no values, don't bother
		if (values.getSize()>0)
			{
			D.setBaseItem(false);

			// Blanks set finish-read, and NumericGrouping.resetEntries2 ungroups when that flag is
			// on.
			D.setFinishRead((flags & 4) != 0);
								
			D.setBaseRecord(false);

			if ((flags & 8) != 0)
				{
				D.setFormatString(false);

				D.setEquals(true);
				// find follows bit 2, so whole-number group labels end one below the next start
				// only when every value was integral.
				D.setFind((flags & 2) != 0);
				}
			else
				{
				D.setFormatString(true);
				D.setFind(false);
				}
			}
		}

	//----------------------------------------------------------------------
	
	public class UnitTestInterface extends ChartData
		{
		}
	
}
