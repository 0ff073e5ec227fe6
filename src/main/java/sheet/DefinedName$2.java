package sheet;

class DefinedName$2 implements DefinedName.DefinedNameValidatorHandler {
	private StringBuffer buf;

	/**
	 * Overwrites each invalid character with '_' and returns true so scanning continues.
	 */
	public boolean onInvalidChar(int index, char c) {
		this.buf.setCharAt(index, '_');
		return true;
	}
}
