package formula;

import app.binary.CellValue;
import app.binary.LockGroup;

/**
 * A generic structure for aggregate functions. <I>init</I> is called to set
 * up, then <I>enumerate</I> is called for the elements, and <I>finish</I>
 * sets the result or the error.
 */
abstract class Accumulator extends AddinFunction {
	/** initialization before we start */
	abstract void init();

	/** suck a value in */
	abstract void enumerate(FormulaEvaluator cc, ResultValue val);

	/**
	 * This overload takes a raw cell and its lock group instead of an evaluated result.
	 */
	abstract void enumerate(LockGroup group, CellValue cell);

	/** finish and set the result */
	abstract void finish(ResultValue vr);
}
