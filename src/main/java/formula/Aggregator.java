package formula;

/**
 * A function that is computed from the numbers of its arguments, one by one: init, enumerate for
 * each number given directly or held by the cells of a reference or an array, and finish, which
 * sets the result.
 */
abstract class Aggregator extends AddinFunction
{
    abstract void init();

    abstract void enumerate( double value );

    abstract void finish( ResultValue result );

    @Override
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        { fi.aggregate( this, nArgs, index ); }
}
