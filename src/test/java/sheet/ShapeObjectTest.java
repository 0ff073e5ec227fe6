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

    @Test
    void aRefusedDrawingCallLeavesTheLockFree() throws Exception {
        WorkbookFacade model = (WorkbookFacade) newModel();
        app.binary.LockGroup lock = model.getBook().getGroup();
        model.addObject((short) 1, 1, 1, 2, 2);
        DrawingHost2 view = model.getDrawing();
        Positionable anchor = view.createShapeAnchor(1, 5, 2, 6);
        app.drawing.ShapeContainer2 sheet = model.getBook().getSheet(0).getDrawing();
        int id = sheet.getShape(0).getID();
        assertEquals(id, sheet.findShapes(new int[] {id}).getShape(0).getID());
        view.setSelection(view.getAllShapes());
        assertEquals(id, view.getSelectedShapes().getShape(0).getID());
        // an id that no shape has is refused as a name is
        assertThrows(app.binary.ErrorDefinitions.class, () -> view.findShape(id + 1));
        assertFalse(lock.hasLock());
        // a name that no shape has, a regroup and an ungroup of a lone rectangle, a copy of no
        // shape, the shape of comment drawing mode, an id that no shape has, an index past the
        // last shape, then a shape added to a protected sheet
        org.junit.jupiter.api.function.Executable[] refused = {
            () -> view.findShape("none"),
            () -> view.regroupShapes(view.getAllShapes()),
            () -> view.ungroupShapes(view.getAllShapes()),
            () -> { view.clearSelection(); view.editCopy(); },
            () -> { view.drawShape(app.drawing.ShapeTypes.eShapeComment); view.getDrawingModeShape(); },
            () -> sheet.findShape(id + 1),
            () -> sheet.findShapes(new int[] {id, id + 1}),
            () -> sheet.getShape(1),
            () -> { model.setEnableProtection(true); view.addShape(app.drawing.ShapeTypes.eShapeOval, anchor); },
            () -> sheet.addShape(app.drawing.ShapeTypes.eShapeOval, anchor)};
        for (org.junit.jupiter.api.function.Executable call : refused) {
            assertThrows(Exception.class, call);
            assertFalse(lock.hasLock());
        }
    }
}
