package sheet;

import app.binary.LocalizedException;
import view.ClipboardAccess;
import view.StringTransferable;
import view.TransferFlavor;

/**
 * A copied or cut range as text on the platform clipboard, as the sheet's getClipText writes it:
 * the shown text of the cells up to the last used ones, a tab between the cells of a row and a
 * line break after each row. Text from the clipboard is pasted the same way, from the active cell
 * on.
 */
public class RangeClipboard extends StringTransferable
{
    public void copy(BookView2 view) throws LocalizedException
    {
        CellRange3 area = view.getSelection().getAreaConst(0);
        setText(view.getSheet().getClipText(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false));
    }

    /**
     * The cells leave the range only when they are pasted; here they are copied as text.
     */
    public void cut(BookView2 view) throws LocalizedException
    {
        copy(view);
    }

    public static boolean canEditPaste(BookView2 view)
    {
        return canPasteText(view);
    }

    public static boolean canPasteText(BookView2 view)
    {
        ClipboardAccess clipboard = view.getAdapter().getClipboardAdapter();
        return clipboard != null && clipboard.isDataFlavorSupported(TransferFlavor.eStringFlavor);
    }

    public static void paste(BookView2 view, String text) throws LocalizedException
    {
        Worksheet sheet = view.getSheet();
        int row = view.getActiveRow();
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            String[] cells = lines[i].split("\t", -1);
            for (int j = 0; j < cells.length; j++) {
                sheet.setEntry(row + i, view.getActiveCol() + j, cells[j]);
            }
        }
    }
}
