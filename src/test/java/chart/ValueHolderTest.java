/*
 * Tests ValueHolder.setValue, which reports whether a cell value counts and stores its number.
 * Null, an empty value and error code 7 give false. Numbers, error code 2, logicals and text give
 * true.
 */
package chart;

import static org.junit.jupiter.api.Assertions.*;

import app.binary.CellValue;

import org.junit.jupiter.api.Test;

class ValueHolderTest {

    @Test
    void nullEmptyAndNotAvailableAreBlank() {
        ValueHolder holder = new ValueHolder();
        CellValue v = new CellValue();
        v.setValue(5.0);
        assertTrue(holder.setValue(v));
        assertEquals(5.0, holder.getNumber());

        assertFalse(holder.setValue(null));
        // A refused value still resets the number to 0.
        assertEquals(0.0, holder.getNumber());
        assertFalse(holder.setValue(new CellValue()));

        CellValue na = new CellValue();
        na.setError((short) 7);
        assertFalse(holder.setValue(na));
        CellValue div0 = new CellValue();
        div0.setError((short) 2);
        assertTrue(holder.setValue(div0));

        // a logical counts as its 0 or 1; text as 0
        CellValue yes = new CellValue();
        yes.setValue(true);
        assertTrue(holder.setValue(yes));
        assertEquals(1.0, holder.getNumber());
        CellValue text = new CellValue();
        text.setText("x");
        assertTrue(holder.setValue(text));
        assertEquals(0.0, holder.getNumber());
    }
}
