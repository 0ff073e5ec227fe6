package sheet;

/**
 * Book edit that attaches the calc engine's undoable sheet edit for the selected range and picks
 * one of two copy type codes.
 */
public class ControlCell extends BookEdit
{
  public ControlCell(BookView2 bkview, String idName)
  {
    super(bkview, idName);
    secondaryWorkbook = this.book.getCalcEngine().getUndoableSheetEdit(
      this.book, this.selectedRange);
  }

  protected short copyTypeFor(boolean bClipbrdCacheCopy) 
  {
    return bClipbrdCacheCopy ? (short) 16388 
                             : (short) -32764; 
  }
}
