/*
 * Interface giving access to a sheet, its selection object and a selected flag.
 */
package sheet;

public abstract interface SheetView {

    public abstract SheetSelection getBookView();

    public abstract Worksheet2 getSheet();

    public abstract boolean isSheetSelected();

    public abstract void setSheetSelected(boolean selected);
}
