/*
 * Holds a selected type and up to two indices, and maps them to and from the two-slot parameter
 * array of SelectionState. loadFrom reads the type and params[0] and params[1], and routes each
 * param into a field chosen by the type. saveTo does the inverse mapping, checks the type first,
 * then writes the type, both indices and selectionFlag back in one call.
 */
package chart;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;

/* Class SelectionState3 work with SelectionState: 
 * It stores the selected type, and the indices of the selected type. And it can 
 * fetch or save the information from SelectionState.
 * */

public class SelectionState3 {

	private short selectedType;
	private int checkSelectionIndex;
	private int curSelectedIndex;
	private int setSelectedIndex;
	private int secondIndex;
	private boolean selectionFlag;

	public SelectionState3() {
		reset();
	}

	public short getType() {
		return selectedType;
	}

	/**
	 * -1 marks an index as unset. Type 0 is the cleared selection.
	 */
	void reset() {
		selectionFlag = false;
		selectedType = 0;
		secondIndex = -1;
		setSelectedIndex = -1;
		curSelectedIndex = -1;
		checkSelectionIndex = -1;
	}

	void loadFrom(SelectionState state) {
		int[] params = state.fetchSelectionParams();
		int iIndex1 = params[0];
		int iIndex2 = params[1];
		int sel = state.getCurSelectedType();
		this.selectedType = (short) sel;

		// Fields not assigned by the matching case keep their previous values. For example, type 9
		// stores params[0] in secondIndex and ignores params[1].
		switch (sel) {
		case 5:
		case 6:
		case 7:
		case 8:
			this.checkSelectionIndex = iIndex1;
			this.secondIndex = iIndex2;
			break;
		case 9:
		case 10:
			this.secondIndex = iIndex1;
			break;
		case 11:
		case 12:
			this.curSelectedIndex = iIndex1;
			this.secondIndex = iIndex2;
			break;
		case 19:
			this.setSelectedIndex = iIndex1;
			this.secondIndex = iIndex2;
			break;
		case 22:
			this.secondIndex = iIndex1;
			break;
		}
	}

	void saveTo(SelectionState state) throws LocalizedException {
		// An invalid type throws ErrorDefinitions before anything is written to state.
		if (!CopyUtil.checkSelectionType(selectedType))
			throw new ErrorDefinitions();
		// Types not listed below send -1 for both indices.
		int iIndex1 = -1, iIndex2 = -1;
		switch (selectedType) {
		case 5:
		case 6:
		case 7:
		case 8:
			iIndex1 = checkSelectionIndex;
			iIndex2 = secondIndex;
			break;
		case 9:
		case 10:
			iIndex1 = secondIndex;
			break;
		case 11:
		case 12:
			iIndex1 = curSelectedIndex;
			iIndex2 = secondIndex;
			break;
		case 19:
			iIndex1 = setSelectedIndex;
			iIndex2 = secondIndex;
			break;
		case 22:
			iIndex1 = secondIndex;
			break;
		}
		state.setCurSelectedType(selectedType, iIndex1, iIndex2, selectionFlag);
	}

	void setSelectionFlag(boolean f) {
		selectionFlag = f;
	}

}
