package sheet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RangeClipboardTest {

    @Test
    void textRoundTrip() throws Exception {
        WorkbookFacade m = (WorkbookFacade) SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setText(0, 0, "a b");
        m.setNumber(0, 1, 1.5);
        m.setFormula(1, 0, "B1*2");
        m.setNumber(1, 1, -2);
        m.setSelection(0, 0, 1, 2);
        RangeClipboard clip = new RangeClipboard();
        clip.copy(m.getSSView());
        // the shown text, a tab between cells, a line break after each row, empty cells kept
        assertEquals("a b\t1.5\t\r\n3\t-2\t\r\n", clip.getText());

        m.setSelection(8, 2, 8, 2);
        RangeClipboard.paste(m.getSSView(), clip.getText());
        assertEquals("a b", m.getText(8, 2));
        assertEquals(1.5, m.getNumber(8, 3));
        assertEquals(3, m.getNumber(9, 2));
        assertEquals(-2, m.getNumber(9, 3));
        assertEquals("", m.getText(10, 2));
    }
}
