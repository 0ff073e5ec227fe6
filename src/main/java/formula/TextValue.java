/*
 * Wraps a string with the formula builder it belongs to, for the base class copy protocol.
 */
package formula;

import app.binary.CopySource;
import app.binary.CopyableContainer;
import sheet.CopyOptions;

class TextValue extends app.binary.CopyableIndexedObject {

	String text;
	
	FormulaBuilder calcEngine;
	
	protected CopyableContainer sharedNewInstance(app.binary.CopyInfo intluding) {
		FormulaBuilder calcEngine;
		// When copying into another book, the new instance binds to the destination book's calc
		// engine.
		if (intluding instanceof CopyOptions)
			calcEngine = (FormulaBuilder)((CopyOptions)intluding).getDstBook().getCalcEngine();
		else
			calcEngine = this.calcEngine;
		return new TextValue(calcEngine, this.text);
	}
	
	/**
	 * Returns 0 for strings equal under the group's case-insensitive test and 1 otherwise, so it
	 * tests equality only.
	 */
	public int compare(CopySource fromChild) {
		return calcEngine.m_group.equalsIgnoreCase(this.text, ((TextValue)fromChild).text) ? 0 : 1;
	}
	
	protected void sharedCopy(CopySource from, app.binary.CopyInfo intluding) {
		this.text = ((TextValue)from).text;
	}

	TextValue(FormulaBuilder calcEngine, String text) {
		this.calcEngine = calcEngine;
		this.text = text;
	}
	
	void setText(String text) {
		this.text = text;
	}
}
