/*
 * Declares access to a book's sheet selection: the active sheet and view, the selected-sheet
 * count, view lookup by index or sheet, and grouping or ungrouping all sheets.
 */
package sheet;

import app.binary.ReferenceException;

public interface SheetSelection
{

    SheetView getActiveSheetView();

    int getSelectedSheetCount();

    Workbook getBook();
    
    SheetView getSheetView( int iSheet )
        throws ReferenceException;
        
    void ungroupSheets();

    void selectAllSheets();
    
    Worksheet2 getActiveSheet();
    
    SheetView getSheetView( Worksheet2 sheet )
        throws SheetErrors;

} // end of SheetSelection interface
