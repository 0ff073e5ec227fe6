package sheet;

import app.binary.CopyableObject;
import app.binary.ItemArray;
import app.binary.ObjectArray;

/** A collection of defined names */
class DefinedNameList extends ItemArray
{
	/**
	 * One strategy instance is shared by every list, and getInstanceCopy hands out fresh ones.
	 */
	private static CustomArrayStrategy arrayStrategy = new CustomArrayStrategy();

	/**
	 * Constructor
	 * 
	 * @param size the initial size
	 */
	public DefinedNameList(int size)
	{
		super(DefinedName.class, size, arrayStrategy);
	}

	/** Constructor */
	public DefinedNameList()
	{
		super(DefinedName.class, arrayStrategy);
	}

	/**
	 * Get the <i>index</i>:th defined name
	 * 
	 * @param index the name position index
	 */
	DefinedName getDefinedName(int index)
	{
		return (DefinedName)super.getObject(index);
	}

	/**
	 * Update the names of the new sheet from the source sheet's book,
	 * then add copies of the book's names that belong to the source sheet
	 * 
	 * @param sourceSheet the sheet the names are taken from
	 * @param newSheet the sheet whose names are updated
	 * @param options the options describing how to adjust copied formulas and names;
	 *     if <code>null</code>, new options are created
	 */
	void copyNamesFromSheet(Worksheet sourceSheet, Worksheet newSheet, CopyOptions options)
	{
		// if no predefined options, create new ones
		if(options == null)
			options = new CopyOptions(newSheet, sourceSheet);

		// check defined names that only exist on this sheet
		for(int i = getSize(); i-- > 0;)
		{
			// The loop runs from the end, so delete(i, 1) only shifts entries that were already
			// visited.
			DefinedName dn = getDefinedName(i);

			// Cleared for every name, then set again only for the names removed below.
			dn.stripped = false;

			if(dn.m_sheet == newSheet)
			{
				DefinedName global = sourceSheet.m_book.findDefinedName(dn.getName(), sourceSheet);

				if(global == null) // not an alias, unregister
				{
					dn.stripped = true;
					delete(i, 1);
					// Runs after the delete so formulas that still refer to the removed name are
					// fixed up.
					newSheet.m_book.getCalcEngine().fixupRefsTo(dn);
				}
				else
				{
					Formula e = global.getFormula();
					// A missing formula stays null; otherwise it is cloned with the options rather
					// than shared.
					dn.setFormula(e == null ? null : e.clone(options));
				}
			}
		}

		// copy the book's names that belong to the source sheet
		for(int i = sourceSheet.m_book.definedNames.getSize(); i-- > 0;)
		{
			DefinedName dn = sourceSheet.m_book.definedNames.getDefinedName(i);

			if(dn.m_sheet == sourceSheet)
				add(dn.clone(options));
		}
	}

	/** Array strategy for defined names */
	public static class CustomArrayStrategy extends CopyableObject.ArrayStrategy implements ItemArray.Strategy
	{
		protected boolean isCopyable()
		{
			// Lists using this strategy are not copyable.
			return false;
		}

		public ObjectArray.Strategy getInstanceCopy()
		{
			return new CustomArrayStrategy();
		}
	}
}
