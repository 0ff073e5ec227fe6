/*
 * Groups numeric pivot values into fixed-width ranges between an initial and a final value, each
 * range spanning one increment. resetEntries2 builds the text labels: a "<start" label, one "a-b"
 * label per increment step, and a ">end" label. When called without all, it keeps the existing
 * labels and inserts new ones around them. getItemForValue maps a number to one of those labels by
 * index, and both findDerivedItem and finishRead route values through it. When grouping cannot
 * apply or fails, ungroup bumps the derived record and clears the must-ungroup flag and the
 * destination field.
 */
package pivot;

import util.MathUtil;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

public class NumericGrouping extends SeriesRange
{
	private double initialValue;
	private double finalValue;
	
	//---------------------------------------------------------------------
	
	public NumericGrouping(PivotItem d,int numDerived,int numBase)
		{
		super(d,null,numDerived,numBase);
		
		// The flag is set on every construction; only ungroup clears it.
		getSharedCopy().setMustUngroup(true);  // always
		}

	public CopyableContainer sharedNewInstance(CopyInfo map)
		{
		// The new object is tied to the destination copy of the shared item, with the group's row
		// index as its base count; the bounds are filled in later by sharedCopy.
		return new NumericGrouping((PivotItem)getSharedCopy().getDstCopy(map), getNumDerivedItems(), getSharedCopy().getGroup3().getRowIndex());
		}
	
	public void sharedCopy(CopySource source,CopyInfo map)
		{
		NumericGrouping src=(NumericGrouping)source;
		
		initialValue=src.initialValue;
		finalValue=src.finalValue;
		
		// The two bounds are copied before the superclass copies its own state.
		super.sharedCopy(source,map);
		}
	//-------------------------------------------------------------------------

	public final double getInitialValue() { return initialValue; }
	public void setInitialValue(double v) { initialValue = v; }

	public final double getFinalValue() { return finalValue; }
	public void setFinalValue(double v) { finalValue = v; }
	
	//---------------------------------------------------------------------

	protected PivotItem3 findDerivedItem(CellValue value,LockGroup lock)
		{
		// Non-numeric values fall in no group, so the caller gets null.
		if (!value.isNumber()) return null;

		return getItemForValue(value.m_nNumber);
		}

	//----------------------------------------------------------------------------
	
	private void appendValue(CharBuffer buffer, double value)
		{
		// Whole numbers within int range print without a decimal part, so 5.0 gives "5". Other
		// values, such as 2.5 or the whole but too large 3e10, go through the calc group's
		// formatter using the locale decimal separator.
		if (Math.IEEEremainder(value,1.0)==0.0
		&&	value<=Integer.MAX_VALUE
		&&	value>=Integer.MIN_VALUE)
			buffer.append(String.valueOf((int)value));
		else
			{
			getSharedCopy().getGroup3().getCalcGroup().append(
				value,buffer,
				getSharedCopy().getGroup3().getCalcGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
			}
		}
	
	/**
	 * Empty; the group labels are built in resetEntries2.
	 */
	protected void resetEntries(boolean all)
			throws PivotErrors
		{
		}
	
	protected void resetEntries2(boolean all)
			throws PivotErrors
		{
		// Grouping is dropped, through ungroup at the end, when the equals flag is off or when the
		// base-record or finish-read flag is on.
		boolean ungroup = (! getSharedCopy().getEquals()
					   ||	getSharedCopy().getBaseRecord()
					   ||   getSharedCopy().getFinishRead());

		if (! ungroup)
			{
			// initial and last keep the bounds from before any defaults are applied, so later
			// steps can tell whether the range moved.
			double initial = getInitialValue();
			double last    = getFinalValue();

			// Find minimum and maximum

			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			// Item default values are scanned only when a bound must be defaulted. With no items,
			// min and max keep their starting extremes, and a defaulted bound takes one of those
			// extremes.
			if (useDefaultInitialValue()
			||  useDefaultFinalValue())
				{
				for (int i=0, nitems = getSharedCopy().getItemCount(); i < nitems; ++i)
					{
					PivotItem3 d = getSharedCopy().getItem(i);
					double dv = d.getDefaultValue();

					if (dv < min) min = dv;
					if (dv > max) max = dv;
					}
				}
			
			if (useDefaultInitialValue())
				setInitialValue(min);

			if (useDefaultFinalValue())
				setFinalValue(max);
			
			if (all)
				clearDerivedItems();

			double increment=getIncrement();
			final double initialValue=getInitialValue();
			final double finalValue=getFinalValue();

			if (initialValue > finalValue)
				{
				ungroup();
				throw new PivotErrors(PivotErrors.eEndingLessThanStart);
				}

			// The ratio is capped at 32500 before the cast so that a tiny increment cannot
			// overflow int. For example, 0 to 100 by 10 gives 10 + 3 = 13 labels. A zero increment
			// over a non-empty range gives infinity, so the count is 32503 and the method raises
			// eTooManyItems.
			int nLabels = (int)Math.min((finalValue-initialValue)/increment, 32500.0)+3;
			if (nLabels > 32500)
				{
				ungroup();
				throw new PivotErrors(PivotErrors.eTooManyItems);
				}

			preAllocateDerivedItems(nLabels);

			CharBuffer cb = new CharBuffer();

			// Check if the lowest value has not already been included in a label

			if (all || initial != initialValue)
				{
				cb.append('<');
				appendValue(cb,getInitialValue());
				getSharedCopy().addStringItemAt(cb,all?-1:0,false);
				}

			int lastIndex = all ? -1 : getNumDerivedItems()-1;

			// If the new start is not aligned with the old labels, start over

			if (! all
			&&  (initialValue-initial) % getIncrement() != 0.0)
				{
				all = true;
				compactDerivedItems();
				lastIndex = -1;
				}

			double ls = initialValue;  // lower limit of current label range
			int lbl = 1;

			if (! all)
				{
				// Labels for ranges that now lie below the old start are inserted from index 1,
				// right after the "<" label.
				int i = 1;  // label index

				// Labels below the previous initial value
				for (; ls < initial
					   &&  ls < 0.99999999999999*finalValue
					   ;	ls = initialValue + (lbl++)*increment
					)
					{
					double le = initialValue + (lbl)*increment;

					cb.clear();
					
					appendValue(cb,ls);
					cb.append('-');
					
					// Integer steps end one below the next start, except on the last label
					if (getSharedCopy().getFind()
					&&	Math.IEEEremainder(increment,1.0)==0.0
					&&  (le < 0.99999999999999 * finalValue
						 || le > 1.00000000000001* finalValue
						 )
					   )
						le = le - 1.0;
	
					appendValue(cb,le);
					
					getSharedCopy().addStringItemAt(cb,i++,false);
					}

				// When the new labels overshoot the old start, i skips the old labels that the gap
				// covers. If the new labels pass even the old end, i is set to -1, which stops the
				// next loop from running.
				if (ls > initial)
					{
					if (ls > last)
						i = -1;  // delay
					else
						i += (int)((ls - initial)/increment);
					}

				// Labels up to the previous final value
				if (i > 0 && ls < 0.99999999999999 * finalValue)
					{
					// The loop stops early when the final value changed and le reaches either the
					// old or the new end.
					for (;	ls < last
						   &&  ls <= finalValue
						   ;	ls = initialValue + (lbl++)*increment
						)
						{
						double le = initialValue + (lbl)*increment;
						if ((le >= finalValue || le >= last)
						&&  finalValue != last)
							break;

						cb.clear();
						
						appendValue(cb,ls);
						cb.append('-');
						
						if (getSharedCopy().getFind()
						&&	Math.IEEEremainder(increment,1.0)==0.0
						&&  (le < 0.99999999999999 * finalValue
							 || le > 1.00000000000001* finalValue
							 )
						   )
							le = le - 1.0;
		
						appendValue(cb,le);

						getSharedCopy().addStringItemAt(cb,i++,true);
						}
					}

				// The ">end" label reuses the last existing slot only when the final value is
				// unchanged.
				lastIndex = (finalValue != last ? -1 : getNumDerivedItems()-1);
				}

			// Remaining labels
			for (;
				ls < 0.99999999999999 * finalValue;
				ls = initialValue + (lbl++)*increment
				)
				{
				double le = initialValue + lbl*increment;

				cb.clear();
				
				appendValue(cb,ls);
				cb.append('-');
				
				// le is lowered by one only when find is set, the increment is whole, and le is
				// not within a relative 1e-14 of finalValue. For example, 0 to 30 by 10 gives the
				// labels 0-9, 10-19 and 20-30.
				if (getSharedCopy().getFind()
				&&	Math.IEEEremainder(increment,1.0)==0.0
				&&  (le < 0.99999999999999 * finalValue
					 || le > 1.00000000000001* finalValue
					 )
				   )
					le = le - 1.0;
	
				appendValue(cb,le);

				getSharedCopy().addStringItemAt(cb,-1,false);
				}

			// ls now holds the first range start at or past finalValue, and the ">" label shows
			// it.
			cb.clear();
			
			cb.append('>');
			appendValue(cb,ls);
			
			getSharedCopy().addStringItemAt(cb,lastIndex,true);
	
			// A full rebuild bumps the derived record, while an incremental one compacts the
			// derived items.
			if (all)
				getSharedCopy().incrementDerivedRecord();
			else
				compactDerivedItems();

			getSharedCopy().finishCalc();
			}
		else
			ungroup();
		}
	
	protected void finishRead()
		{
		// Every base record below the group's row index is mapped to its range label by its
		// default value.
		final int N = getSharedCopy().getGroup3().getRowIndex();
		setNumDerivedRecords(N);

		for (int i=0; i<N; ++i)
			setDerivedRecord(i,getItemForValue(getBaseRecord(i).getDefaultValue()));
		}
	
	// Protected methods
	
	protected PivotItem3 getItemForValue(double value)
		{
		// Values below the start map to label 0, values above the end map to the last label, and a
		// value exactly at the end maps to the label before that. Otherwise the index is the
		// truncated step count, after MathUtil.fudgeSlow at 14, plus one. For example, start 0,
		// increment 10 and value 25 give 2.5, then 2, then index 3, which is the 20-30 label.
		if (value < getInitialValue())
			return getDerivedItem(0);
		else
		if (value > getFinalValue())
			return getDerivedItem(getNumDerivedItems()-1);
		else
		if (value == getFinalValue())
			return getDerivedItem(getNumDerivedItems()-2);
		else
			return getDerivedItem((int)MathUtil.fudgeSlow((value - getInitialValue())/getIncrement(),14) + 1);
		}
	
	protected void ungroup()
		{
		(isDataRangeNull() ? getSharedCopy() : getDataRange()).incrementDerivedRecord();
		getSharedCopy().setMustUngroup(false);
		getSharedCopy().setDstCopy2((PivotField5)null);
		}
}
