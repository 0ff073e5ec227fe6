/*
 * Pivot item holding one double, plus an integral marker that is 1 when the value is whole and 0
 * otherwise. It orders against other numeric items through MathUtil.compare, reports itself as
 * numeric with sorting priority 1, and exposes its value as key, default value, text and cell
 * value. setValue lets one instance be reused for different values.
 */
package pivot;

import util.MathUtil;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LockGroup;

public class NumericItem extends PivotItem3
{
	private double value;
	private int integral;
	
	NumericItem(double value)
		{
		this.value=value;
		this.integral= Math.IEEEremainder(value,1.0)==0.0
					?   1
					:   0
					;
		}

	public CopyableContainer sharedNewInstance(CopyInfo map)
		{
		return new NumericItem(value);
		}
	
	public void sharedCopy(CopySource source,CopyInfo map)
		{
		NumericItem src=(NumericItem)source;
		
		this.value=src.value;
		this.integral=src.integral;

		super.sharedCopy(source,map);
		}

	protected Object getKey() { return (new Double(value)); }
	
	public int compare(CopySource s)
		{
		if (s instanceof NumericItem)
			{
			NumericItem n = (NumericItem)s;
			return MathUtil.compare(value,n.value);
			}
		else
			return -1;  // say this is "less-than" any other item
		}

	
	protected boolean isNumeric() { return true; }
	
	protected double getDefaultValue() { return value; }
	
	protected CharBuffer getValueAsCharBuffer(LockGroup lock)
		{
		CharBuffer b = new CharBuffer();
		appendNumber(lock,b,value);
		return b;
		}

	protected void getValueInValue(CellValue out)
		{
		out.setValue(value);
		}

	
	protected int getSortingPriority() { return 1; }

	protected int compare(LockGroup lock,PivotItem3 right,boolean asc,boolean mergeOnly)
		{
		// The cast is unchecked, so right must be a NumericItem.
		NumericItem n = (NumericItem)right;
		return MathUtil.compare(value,n.value);
		}

	
	protected void setValue(double v)
		{
		value = v;
		// integral is recomputed so that it stays in step with the new value, as in the
		// constructor.
		this.integral= Math.IEEEremainder(value,1.0)==0.0
					?   1
					:   0
					;
		}
}
