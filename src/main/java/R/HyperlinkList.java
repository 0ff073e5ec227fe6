package R;

import app.binary.ArrayUtil;
import sheet.CellRange3;
import sheet.FormattedCell;
import sheet.Worksheet;

/**
 * The hyperlinks of a sheet found in a range of cells, in the sheet's order.
 */
public class HyperlinkList {
    private final ArrayUtil.Array m_links = new ArrayUtil.Array();
    /**
     * For the single-cell links, the cell that each one stood on when the list was made.
     */
    private ArrayUtil.Array m_cells;

    private HyperlinkList() {
    }

    /**
     * The links that touch the range; null when there are none.
     */
    public static HyperlinkList getHyperlinks(Worksheet ws, int row1, int col1, int row2, int col2) {
        HyperlinkList list = null;
        for (int i = 0, n = ws.getHyperlinkCount(); i < n; i++) {
            Hyperlink h = ws.getHyperlink(i);
            if (h.getBounds() != null && h.getBounds().intersects(row1, col1, row2, col2)) {
                if (list == null)
                    list = new HyperlinkList();
                list.m_links.add(h);
            }
        }
        return list;
    }

    /**
     * The links on one cell each inside the range, with the cells they stand on, so that they can
     * follow their cells when these are moved; null when there are none.
     */
    public static HyperlinkList getSingleCellLinks(Worksheet ws, CellRange3 range) {
        HyperlinkList list = null;
        for (int i = 0, n = ws.getHyperlinkCount(); i < n; i++) {
            Hyperlink h = ws.getHyperlink(i);
            CellRange3 b = h.getBounds();
            if (b != null && b.isSingleCell() && range.contains(b)) {
                FormattedCell cell = ws.getCell(b.getRow1(), b.getCol1());
                if (cell == null)
                    continue;
                if (list == null) {
                    list = new HyperlinkList();
                    list.m_cells = new ArrayUtil.Array();
                }
                list.m_links.add(h);
                list.m_cells.add(cell);
            }
        }
        return list;
    }

    public int getHyperlinkCount() {
        return m_links.getSize();
    }

    public Hyperlink getHyperlink(int i) {
        return (Hyperlink) m_links.get(i);
    }

    /**
     * Puts the link that stood on the cell where the cell now stands.
     */
    public void moveLinkWithCell(FormattedCell cell, int row, int col) {
        if (cell == null || m_cells == null)
            return;
        for (int i = m_cells.getSize(); i-- > 0; ) {
            if (m_cells.get(i) == cell)
                getHyperlink(i).setBounds(row, col, row, col);
        }
    }
}
