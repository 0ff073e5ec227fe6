package sheet;

/**
 * An undoable edit on the book level.
 */
public class UndoableNameEdit extends BookEdit
{
	/**
	 * Constructor of an undoable book edit
	 * @param secondary the view "holding" this edit
	 * @param name the name of the undoable book edit
	 */
	public UndoableNameEdit(BookView2 secondary, String name)
	{
		super(secondary, name);
		
		// Both constructors fetch the undo edit from the book's calc engine.
		this.secondaryWorkbook =
			this.book.getCalcEngine().getUndoableBookEdit(book);
	}

	/**
	 * Constructor of an anonymous (i.e. nameless) undoable book edit
	 * @param secondary the book "holding" this edit
	 */
	public UndoableNameEdit(Book secondary)
	{
		super(secondary);

		this.secondaryWorkbook =
			this.book.getCalcEngine().getUndoableBookEdit(book);
	}

	/**
	 * Determine the actual <code>copyTypeMask</code>
	 * @param undo if an Undo operation
	 * @return the actual <code>copyTypeMask</code> of the edit
	 */
	protected short copyTypeFor(boolean undo)
	{
		// 16385 is 0x4001, and -32767 cast to short is 0x8001, so the undo and redo masks differ
		// only in the top two bits.
		return undo ? (short)16385 : (short)-32767;
	}
}
