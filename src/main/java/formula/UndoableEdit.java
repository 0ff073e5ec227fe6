/*
 * Undoes and redoes formula state by keeping a snapshot: a copy of the calc engine's tables plus a
 * linked list of formula containers with the formula objects they held. Construction takes the
 * first snapshot. Each undo or redo captures the current state, restores the saved one and keeps
 * the capture as the new saved state. Both therefore perform the same swap under the group lock.
 */
package formula;

import sheet.Book;
import sheet.BookIterator;
import sheet.Formula;
import sheet.FormulaHolder;
import sheet.RangeCopy;
import sheet.StepHandler;
import view.UndoableChange;

public abstract class UndoableEdit implements StepHandler {
	
	public static UndoableEdit getBookEdit(Book sheetSource) {
		return new Formulas(sheetSource);
	}
	
	public static UndoableEdit getSheetEdit(Book sheetSource, RangeCopy sheets) {
		return new SheetEdit(sheetSource, sheets);
	}

	protected UndoableEdit(Book sheetSource, RangeCopy sheets) {
		initialize(sheetSource, sheets);
	}
	
	protected UndoableEdit(Book sheetSource) {
		RangeCopy sheets = new RangeCopy(sheetSource.getGroup());
		// With no sheet list given, every sheet is added, from the last index down to 0.
		for (int i = sheetSource.getSheetCount(); i-- > 0; )
			sheets.add(sheetSource.getSheetImpl(i));
		initialize(sheetSource, sheets);
	}

	private void initialize(Book sheetSource, RangeCopy sheets) {
		this.sheetSource = sheetSource;
		this.sheets = sheets;
		calcEngine = (FormulaBuilder)sheetSource.getCalcEngine();
		calcEngine.checkEverything();
		savedEngine = new FormulaBuilder();
		savedEngine.initTables();
		savedFormulas = saveFormulas(savedEngine, calcEngine);
	}

	protected void checkHitAll(FormulaBuilder calcEngine) {
		calcEngine.formulaTable.checkAllEntries();
	}

	Book	sheetSource;
	
	RangeCopy	sheets;
	
	FormulaBuilder calcEngine;
	
	FormulaBuilder savedEngine;
	UndoableFormula savedFormulas;
	
	FormulaBuilder stepEngine;
	UndoableFormula stepFormulas;

	protected final class UndoableFormula {
		
		FormulaHolder container;
		CompiledFormula formula;
		UndoableFormula next;
		
		public UndoableFormula(FormulaHolder container, UndoableFormula next) {
			this.container = container;
			// Captures the formula held now, so rollback can put this exact object back.
			this.formula = (CompiledFormula)this.container.getFormula();
			this.next = next;
		}
		
		public void rollback() {
			container.swapFormula(formula);
		}
		
		public void setUsed() {
			if (formula != null)
				formula.setUsed();				
		}
	}
	
	protected static class CopyInfo extends app.binary.CopyInfo {
		
		public boolean isUndoSave() {
			return !rollback;
		}
		
		public boolean isUndoRollback() {
			return rollback;
		}
		
		private boolean rollback;
		
		protected CopyInfo(boolean rollback) {
			this.rollback = rollback;
		}
	}
	
	public void die() { }

	public String getPresentationName() {
		return null;
	}

	public void redo() {
		calcEngine.m_group.getLock();
		try {
			swapStates();
		} finally {
			calcEngine.m_group.releaseLock();
		}
	}

	public void saveStep() {
		this.stepEngine = new FormulaBuilder();
		stepEngine.initTables();
		this.calcEngine.checkEverything();
		this.stepFormulas = saveFormulas(this.stepEngine, this.calcEngine);
	}

	public void rollbackStep() {
		restoreFormulas(this.calcEngine, this.savedEngine, this.savedFormulas);
		this.savedEngine = this.stepEngine;
		this.savedFormulas = this.stepFormulas;
		this.stepEngine = null;
		this.stepFormulas = null;
	}

	/**
	 * Drops only the step snapshot, so the saved snapshot is still restored by a later swap.
	 */
	public void cleanupAfterSwapError() {		
		this.stepEngine = null;
		this.stepFormulas = null;
	}

	// Swaps the current engine state with the saved one.
	protected void swapStates() {
		// Saving must come first, because rollbackStep overwrites the live engine and the step
		// snapshot taken here becomes the state that the next swap returns to.
		this.saveStep();
		this.rollbackStep();
	}

	public void undo() {
		calcEngine.m_group.getLock();
		try {
			swapStates();
		} finally {
			calcEngine.m_group.releaseLock();
		}
	}

	public void setSecondaryUndo(UndoableChange m_secondUndo) {}

	public UndoableChange getSecondaryUndo() {
		return null;
	}

	protected void clearFormulas(FormulaBuilder group) {
		group.formulaTable = new HashTable();
	}
	
	protected UndoableFormula saveFormulas(FormulaBuilder dstCalcEngine, FormulaBuilder srcCalcEngine) {
		dstCalcEngine.copy(srcCalcEngine, new CopyInfo(false));
		// After its contents are copied to the destination, the source engine gets a fresh empty
		// formula table.
		clearFormulas(srcCalcEngine);
		UndoableFormula list = null; 
		BookIterator i = srcCalcEngine.getIterator();
		if (i.first(false)) 
			do {
				FormulaHolder container = i.getFormulaContainer();
				if (container != null) {
					Formula formula = container.getFormula();
					// Only containers whose formula reports isHit are recorded. Each node is
					// prepended, so the list runs in reverse iteration order.
					if (formula != null && formula.isHit())
						list = new UndoableFormula(container, list);
				}
			} while (i.next());
		return list;
	}
	
	protected void restoreFormulas(FormulaBuilder calcEngine, FormulaBuilder another, UndoableFormula list) {
		// Tables are restored first. Then each recorded container gets back the formula object
		// captured with it.
		calcEngine.copy(another, new CopyInfo(true));
		for (UndoableFormula container = list; container != null; container = container.next)
			container.rollback();
	}

	/**
	 * Only action is consulted. When it is set, each formula in the saved snapshot is marked used,
	 * skipping nodes whose captured formula was null.
	 */
	public void visitAllFormulas(boolean action, boolean optimize, boolean checkChanges, short ignoreCheck) throws InterruptedException {
		if (action)
			for (UndoableFormula formula = savedFormulas; formula != null; formula = formula.next)
				formula.setUsed();
	}
}
