/*
 * Finds the largest value, or the smallest when sign is -1, by tracking the greatest of sign times
 * each value and undoing the sign in finish. Both enumerate paths update the same state, so init
 * must run first.
 */
package formula;

import app.binary.CellValue;
import app.binary.LockGroup;

class MaxFunction extends Accumulator {
	
	double maximum;
	int count;
	/** -1 for MINA, which takes the greatest of the negated values */
	double sign;
	
	short error;
	
	public MaxFunction() { }
	
	public void evaluate(FormulaEvaluator calcContext, ResultValue[] params, int startParam, int paramsLength) {
	    calcContext.enumerateValues(this, paramsLength, startParam, true);
	}
	
	void init() {
		maximum = -Double.MAX_VALUE;
		count = 0;
		error = 0;
		sign = m_eFuncNum == 363 ? -1 : 1;
	}
	
	/**
	 * Text and logicals count only if they convert to a number. The first error seen is kept. An
	 * empty value is set to 0 and counted.
	 */
	void enumerate(FormulaEvaluator calcContext, ResultValue value) {
		if (value.isNumber()) {
			; /* default */		
		}
		else if (value.isText() || value.isLogical()) {
			if (value.checkNumber(calcContext) == false) {
				if (error == 0)
					error = (short)value.m_nNumber; 
				return; 
			}
		}
		else if (value.isError()) {
			if (error == 0)
				error = (short)value.m_nNumber;
			return;
		}
		else if (value.isEmpty()) {
			value.m_nNumber = 0;
		}
		else
			return;

            if (sign * value.m_nNumber > maximum) {
		    maximum = sign * value.m_nNumber;
            }
            count++;
	}
	
	void enumerate(LockGroup group, CellValue v) {
	    if (v.isNumber()) {
	        double d = sign * v.m_nNumber;
	        if (d > maximum) {
	            maximum = d;
	        }
	        count++;
	    }
	    else if (v.isText()) {
            // Text cells count as 0, so they lift a negative maximum to 0.
            if (maximum < 0) {
                maximum = 0;
            }
            count++;
	    }
	    else if (v.isLogical()) {
	        if (sign * v.m_nNumber > maximum) {
	            maximum = sign * v.m_nNumber;
	        }
	        count++;
	    }
	    else if (v.isError()) {
	        if (error == 0)
	            error = (short)v.m_nNumber;
            return;
	    }
	    
	}

	/**
	 * With sign -1 and values 3 and 5, maximum is -3, which gives 3. An existing error result is
	 * left alone, and no counted values gives 0.
	 */
	void finish(ResultValue result) {
		if (!result.isError()) {
			if (error != 0)
				result.setError(error);
			else if (count == 0)
				result.setValue(0.0);
			else
				result.setValue(sign * maximum);
		}
	}

}
