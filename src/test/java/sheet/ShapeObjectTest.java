package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The kind of a drawing object, on a model made as WorkBook makes it.
 */
class ShapeObjectTest {

    private static SpreadsheetModel newModel() throws Exception {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setAutoRecalc(false);
        return m;
    }

    @Test
    void typeIsTheKindMadeAlsoAfterReading() throws Exception {
        SpreadsheetModel model = newModel();
        // a line, a rectangle, an oval, a chart, a text box, then a picture
        short[] kinds = {0, 1, 2, 4, 5, 7};
        for (int k = 0; k < 5; k++)
            assertEquals(kinds[k], model.addObject(kinds[k], 1, 1 + 3 * k, 2, 2).getType());
        assertEquals(7, model.addPicture(1, 20, 2, 2, new byte[0]).getType());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 11);
        SpreadsheetModel back = newModel();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        int k = 0;
        for (ShapeObject so = back.getFirstObject(); so != null; so = so.getNextObject())
            assertEquals(kinds[k++], so.getType());
        assertEquals(kinds.length, k);
    }
}
