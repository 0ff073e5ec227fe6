package app.filter;

/**
 * What a formula engine hands the filters for matching criteria (FormulaEngine.createFilterProducer).
 */
public interface FilterProducer
{
}
