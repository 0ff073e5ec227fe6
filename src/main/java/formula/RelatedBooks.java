package formula;

import sheet.Book;
import sheet.RecalcState;

/**
 * The recalculation state of a book, with the evaluator of the recalculation that is running, so
 * that what it calls evaluates on the same stack.
 */
public class RelatedBooks extends RecalcState
{
    /** is a recalculation running, whose evaluator calcContext is */
    public boolean hasCalcContext;
    public FormulaEvaluator calcContext;

    public RelatedBooks( Book book )
        { super( book ); }
}
