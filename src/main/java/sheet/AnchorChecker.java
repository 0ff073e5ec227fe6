package sheet;

import app.binary.LocalizedException;

/**
 * A cell anchor that can check and react to edits of the cells it covers.
 */
public interface AnchorChecker extends CellAnchor {
  
  /**
   * Check if this anchor is locked in the given range.
   * @param row1 the first row of the selected area.
   * @param col1 the first column of the selected area.
   * @param row2 the last row of the selected area.
   * @param col2 the last column of the selected area.
   * @param bEnsureNoOverlap whether overlapping is to be checked.
   * @throws ErrorTypes if the check fails.
   */
  void checkLocked(int row1, int col1, int row2, int col2, boolean bEnsureNoOverlap) throws ErrorTypes;
  
  /**
   * Check whether a new array formula may be entered in the given range.
   * @param row1 the first row of the selected area.
   * @param col1 the first column of the selected area.
   * @param row2 the last row of the selected area.
   * @param col2 the last column of the selected area.
   * @throws ErrorTypes if the check fails.
   */
  void checkNewArrayFormula(int row1, int col1, int row2, int col2) throws ErrorTypes;
  
  /**
   * Check whether a cell edit across multiple sheets is allowed in the given range.
   * @param row1 the first row of the selected area.
   * @param col1 the first column of the selected area.
   * @param row2 the last row of the selected area.
   * @param col2 the last column of the selected area.
   * @throws ErrorTypes if the check fails.
   */
  void checkMultiSheetCellEdit(int row1, int col1, int row2, int col2) throws ErrorTypes;

  /**
   * Called when data is entered in a cell.
   * @param fmtRow the row of the entry.
   * @param fmtCol the column of the entry.
   * @param data the entered <code>CellData2</code>.
   * @param bNoExpansion don't expand this <code>CellData2</code>.
   * @throws LocalizedException if an error occurs.
   * @return contract determined by the implementing object.
   */
  boolean onEntry(int fmtRow, int fmtCol, CellData2 data, boolean bNoExpansion) throws LocalizedException;

  /**
   * Called when the given range is formatted.
   * @param row1 the first row of the selected area.
   * @param col1 the first column of the selected area.
   * @param row2 the last row of the selected area.
   * @param col2 the last column of the selected area.
   * @param fc given <code>CellFormat</code>.
   * @return contract determined by the implementing object.
   * @throws ErrorTypes if an error occurs.
   */
  boolean onFormat(int row1, int col1, int row2, int col2, CellFormat fc) throws ErrorTypes;
  
  /**
   * Called when a paste hits the given range.
   * @param row1 the first row of the selected area.
   * @param col1 the first column of the selected area.
   * @param row2 the last row of the selected area.
   * @param col2 the last column of the selected area.
   * @param target flag passed by the caller.
   * @return contract determined by the implementing object.
   * @throws ErrorTypes if an error occurs.
   */
  boolean onEditPaste(int row1, int col1, int row2, int col2, boolean target) throws ErrorTypes;
  
  /**
   * Called when a paste special hits the given range.
   * @param row1 the first row of the selected area.
   * @param col1 the first column of the selected area.
   * @param row2 the last row of the selected area.
   * @param col2 the last column of the selected area.
   * @param target the kind of paste special.
   * @return contract determined by the implementing object.
   * @throws ErrorTypes if an error occurs.
   */
  boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short target) throws ErrorTypes;
  
  
}
