package sheet;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;
import app.binary.PropertyState;

/**
 * A class that supports 'Data Validation'.
 */
public class ValidationRule extends PropertyState implements ValidationRules
{

	private Formula ruleFormula;
	private WorkbookHolder holder;
	private int row;
	private int column;
	private String text;

	public ValidationRule(WorkbookHolder h)
	{
		super(h);
		this.holder = h;
	}

	/**
	 * Only delegates, so the private fields here keep their values.
	 */
	public void init()
	{
		super.init();
	}

	/**
	 * Returns the validation rule (a formula) as a string with numbers and delimiters formatted in the fixed,
	 * non-local format
	 * 
	 * @param row
	 *			the row to be used when unparsing relative formulas
	 * @param column
	 *			the column to be used when unparsing relative formulas
	 */
	public String getRule(int row, int column)
	{
		// getRule and setRule pass the same locale argument, while the Local forms use the default
		// locale. Each getter must match its setter for strings to round-trip.
		return ruleFormula != null ? FormulaValue.unparseFormulaValue(holder.getBook(), ruleFormula, row, column, holder
				.getGroup().getBasicLocaleInfo(536870912)) : null;
	}

	/**
	 * Returns the validation rule (a formula) as a string with numbers and delimiters formatted in local form
	 * 
	 * @param row
	 *			the row to be used when unparsing relative formulas
	 * @param column
	 *			the column to be used when unparsing relative formulas
	 */
	public String getRuleLocal(int row, int column)
	{
		return ruleFormula != null ? FormulaValue.unparseFormulaValue(holder.getBook(), ruleFormula, row, column, holder
				.getGroup().getBasicLocaleInfo()) : null;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Parse string as numbers and delimiters formatted in the fixed, non-local format
	 * 
	 * @throws LocalizedException
	 */
	public void setRule(String rule, int row, int column) throws LocalizedException
	{
		// Parsing comes first, so a LocalizedException leaves the defined flag and the stored
		// formula unchanged.
		Formula formula = FormulaValue.parseFormula(holder.getBook(), rule, row, column,
				holder.getGroup().getBasicLocaleInfo(536870912));

		setDefineProp(eRule, true);

		ruleFormula = formula;
		this.row = row;
		this.column = column;
	}

	/**
	 * Parse string as numbers and delimiters formatted in local format
	 * 
	 * @param rule
	 * @param row
	 * @param column
	 * @throws LocalizedException
	 */
	public void setRuleLocal(String rule, int row, int column) throws LocalizedException
	{
		Formula formula = FormulaValue.parseFormula(holder.getBook(), rule, row, column, holder.getGroup()
				.getBasicLocaleInfo());

		setDefineProp(eRule, true);

		ruleFormula = formula;
		this.row = row;
		this.column = column;
	}

	public void setText(String text)
	{
		// The text is marked as defined even when it is null.
		setDefineProp(eText, true);

		this.text = text;
	}

	/**
	 * Returns the parsed rule formula, or null if none has been set.
	 */
	public Formula getRuleFormula()
	{
		return ruleFormula;
	}

	/**
	 * Sets the rule formula directly; no parsing or null check is done.
	 */
	public void setRule(Formula rule, int row, int column)
	{
		// The rule is marked as defined even for a null formula, in which case getRule returns
		// null.
		setDefineProp(eRule, true);

		ruleFormula = rule;
		this.row = row;
		this.column = column;
	}

	public String toString()
	{
		return super.toString();
	}

	public void validateProperty(PropertyHolder.EProperty prop) throws ErrorDefinitions
	{
		// only properties of a validation rule are accepted
		if (!(prop instanceof ValidationRules.EProperty))
		{
			throw new ErrorDefinitions();
		}
	}
}
