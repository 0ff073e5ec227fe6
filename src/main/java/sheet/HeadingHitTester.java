package sheet;

import view.MouseHandler;

/**
 * Hits the row and column headings of a pane, where a click selects whole rows or columns.
 */
class HeadingHitTester extends MouseHandler
{
    public boolean hit()
    {
        BookView2 v = (BookView2) getView();
        int pane = v.getPane(getX(), getY());
        if (pane < 0)
            return false;
        SheetGridPainter painter = v.getPainter(pane, 127);
        return painter.isShowRowHeading() && getX() <= painter.m_colList.startBreak
            || painter.isShowColHeading() && getY() <= painter.m_rowList.startBreak;
    }

    HeadingHitTester(SheetController c)
    {
        super(c, (short) 0, false);
    }
}
