package sheet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OutlineInfoTest {

    private static final int MAX_ROW = 1073741823;
    private static final int MAX_COL = 32767;

    private WorkbookFacade m;

    @BeforeEach
    void create() throws Exception {
        m = (WorkbookFacade) SpreadsheetModel.Factory.create();
        m.initWorkbook();
    }

    /** The runs of the list, as first-last:size, H for hidden and Lnn for an outline level. */
    static String runs(OutlineInfo info) {
        StringBuilder s = new StringBuilder();
        for (LineInfo li = info.getHead(); li != null; li = li.next) {
            int last = li.getLastRC();
            s.append(li.getFirstRC()).append('-').append(last == MAX_ROW || last == MAX_COL ? "" : last)
                    .append(':').append(li.size).append(li.hidden ? "H" : "")
                    .append(li.outlineLevel > 0 ? "L" + li.outlineLevel : "").append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void runsSplitAndMerge() throws Exception {
        OutlineInfo rows = m.sheetImpl().m_rowInfo;
        assertEquals("0-:255", runs(rows));
        m.setRowHeight(5, 600);
        assertEquals("0-4:255 5-5:600 6-:255", runs(rows));
        // neighbours given the same settings join one run
        m.setRowHeight(4, 6, 600, false, false);
        assertEquals("0-3:255 4-6:600 7-:255", runs(rows));
        m.setRowHidden(5, true);
        assertEquals("0-3:255 4-4:600 5-5:600H 6-6:600 7-:255", runs(rows));
        m.setRowHidden(5, false);
        assertEquals("0-3:255 4-6:600 7-:255", runs(rows));
        // back to the default height, the first row joins the run after it
        m.setRowHeight(0, 0, 600, false, false);
        assertEquals("0-0:600 1-3:255 4-6:600 7-:255", runs(rows));
        m.setRowHeight(0, 0, 255, true, true);
        assertEquals("0-3:255 4-6:600 7-:255", runs(rows));
        assertEquals(600, m.getRowHeight(5));
    }

    @Test
    void collapseHidesTheDetail() throws Exception {
        Worksheet ws = m.sheetImpl();
        m.setRowOutlineLevel(2, 4, 1, false);
        // summary rows below their detail, as a new sheet has them
        ws.setRowOutlineCollapsed(5, true);
        assertEquals("0-1:255 2-4:255HL1 5-5:255 6-:255", runs(ws.m_rowInfo));
        assertEquals(2, ws.getRowOutlineType(5));
        ws.setRowOutlineCollapsed(5, false);
        assertFalse(m.isRowHidden(3));
        assertEquals(1, ws.getRowOutlineType(5));

        m.setRowSummaryBeforeDetail(true);
        ws.setRowOutlineCollapsed(1, true);
        assertTrue(m.isRowHidden(2) && m.isRowHidden(4));
        assertFalse(m.isRowHidden(5));
        // showing a detail row by hand clears the collapsed mark of its summary
        m.setRowHidden(2, 4, false);
        assertEquals(1, ws.getRowOutlineType(1));
    }

    @Test
    void copyingRuns() throws Exception {
        OutlineInfo rows = m.sheetImpl().m_rowInfo;
        m.setRowHeight(0, 300);
        m.setRowHeight(1, 400);
        m.setRowHeight(2, 500);
        m.setRowHidden(2, true);
        // onto itself, one row down: read from a snapshot, not from rows already written
        rows.copyRange(1, 3, 0, 3, rows, false, null);
        assertEquals("0-1:300 2-2:400 3-3:500H 4-:255", runs(rows));

        // whole columns into a wider range repeat the source
        m.setColWidth(0, 1000);
        m.setColWidth(1, 2000);
        m.copyRange(0, 0, MAX_ROW, 1, m, 0, 4, MAX_ROW, 9);
        assertEquals("0-0:1000 1-1:2000 2-3:2342 4-4:1000 5-5:2000 6-6:1000 7-7:2000 8-8:1000 9-9:2000 10-:2342",
                runs(m.sheetImpl().m_colInfo));

        // a copied sheet has runs of its own
        m.copySheet(1);
        Worksheet copy = m.bookImpl().getSheetImpl(1);
        assertEquals("0-1:300 2-2:400 3-3:500H 4-:255", runs(copy.m_rowInfo));
        copy.setRowHeight(1, 1, 900, false, false);
        assertEquals(300, m.getRowHeight(1));
    }
}
