/*
 * Holds a cell value together with a number derived from it. setValue stores the value and
 * recomputes the number.
 */
package chart;

import app.binary.CellValue;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class ValueHolder extends ChartData
{
	private CellValue value;
	private double number;

	ValueHolder()
	{
	}
    
	protected ValueHolder( ValueHolder copy, CopyInfo info )
	{
		super( copy, info );
	}
	
	public CopyableContainer newInstance( CopyInfo info )
	{
		return new ValueHolder( this, info );
	}
	
	/**
	 * The cell value is cloned through info; the number is copied as is.
	 */
	public void copy( CopySource src, CopyInfo info )
	{
    	super.copy( src, info );
    	ValueHolder holder = (ValueHolder) src;
    	value = (CellValue) CopyUtil.clone( holder.value, info );
    	number = holder.number;
	}

	double getNumber()
	{
		return number;
	}

	/**
	 * Overrides the cached number until the next setValue recomputes it.
	 */
	void setNumber( double fValue )
	{
		number = fValue;
	}

	CellValue getValue()
	{
		return value;
	}

    /**
     * 
     * @param value
     */
	boolean setValue( CellValue value )
	{
	    this.value = value;
		return updateNumber();
	}
	
	boolean isBlank()
	{
		// Null, empty and NA values all count as blank.
		return value == null || value.isEmpty() || value.isNA();
	}

	/**
	 * Blank values give 0 and return false. Types 1 and 3 take m_nNumber; every other type gives 0
	 * but still returns true. For example, a type 3 value with m_nNumber 1 sets number to 1 and
	 * returns true.
	 */
	private boolean updateNumber()
	{
		boolean ret = !isBlank();
		if( ret == true )
		{
		  // Take the number from the value for the number and logical types.
			switch( value.getType() )
            {
			  case 1:
			  case 3:
				number = value.m_nNumber;
				break;
			  default:
				number = 0d;
				break;
			}
		}
		else
		{
			number = 0d;
		}
		return ret;
	}
}
