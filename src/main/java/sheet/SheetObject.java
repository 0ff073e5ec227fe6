/*
 * Base for drawing objects placed on a worksheet. On top of ContainerShape it holds the owning
 * sheet, the control type code m_eControl and a 3D shading flag. Constructors either take a
 * drawing explicitly or reuse the sheet's own through getDrawingImpl. The formula, recalc and
 * decoration hooks default to empty results.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.drawing.ClientAnchor;
import app.drawing.ContainerShape;
import app.drawing.GroupShapeImpl;
import app.drawing.ShapeSheet;

abstract public class SheetObject extends ContainerShape implements DrawingHost {
    public final Worksheet m_sheet;
    public boolean m_b3DShading = false;
    public short m_eControl;

    protected SheetObject(SheetObject sheetobject, CopyInfo copyinfo) {
        super(sheetobject, copyinfo);
        // The copy's sheet is looked up through SheetRefs.getDstCopy for the given copy info.
        m_sheet = (Worksheet) SheetRefs.getDstCopy(sheetobject.m_sheet, copyinfo);
    }

    /**
     * For subclasses that are placed later: no sheet, drawing, handle or parent group yet.
     */
    protected SheetObject() {
        // Because m_sheet is final, objects built this way always return null from getSheet.
        super(null, null, null);
        m_sheet = null;
    }

    public SheetObject(Worksheet worksheet, ShapeSheet chartselection, ClientAnchor clientanchor, short eControl) {
        this(worksheet, chartselection, clientanchor, eControl, false);
    }

    public SheetObject(Worksheet worksheet, ShapeSheet drawingaux, ClientAnchor clientanchor, short eControl, boolean b) {
        super(drawingaux, clientanchor, b);
        m_sheet = worksheet;
        m_eControl = eControl;
    }

    public SheetObject(Worksheet worksheet, ShapeSheet chartselection, GroupShapeImpl drawinggroupimpl, short eControl) {
        super(chartselection, drawinggroupimpl);
        m_sheet = worksheet;
        m_eControl = eControl;
    }

    public SheetObject(Worksheet worksheet, ClientAnchor clientanchor, short eControl) {
        this(worksheet, worksheet.getDrawingImpl(), clientanchor, eControl);
    }

    public SheetObject(Worksheet worksheet, GroupShapeImpl drawinggroupimpl, short eControl) {
        this(worksheet, worksheet.getDrawingImpl(), drawinggroupimpl, eControl);
    }

    public SheetObject(Worksheet worksheet, Stub stub, short eControl) {
        super(stub);
        m_sheet = worksheet;
        m_eControl = eControl;
    }

    /**
     * Copies only the control type and the shading flag; m_sheet is final, so it is set only by a
     * constructor.
     */
    protected void sharedCopy(CopySource copysource, CopyInfo copyinfo) {
        super.sharedCopy(copysource, copyinfo);
        SheetObject sheetobject = (SheetObject) copysource;
        m_eControl = sheetobject.m_eControl;
        m_b3DShading = sheetobject.m_b3DShading;
    }

    public Worksheet getSheet() {
        return m_sheet;
    }

    /**
     * By default there are no formulas: getFormulaCount is 0 and getFormula returns null for any
     * index.
     */
    public Formula getFormula(int i) {
        return null;
    }

    public FormulaHolder getFormulaContainer(int i) {
        return null;
    }

    public int getFormulaCount() {
        return 0;
    }

    public boolean getPlotVisibleValuesOnly() {
        return false;
    }

    public CellDecoration getCellDecoration() {
        return null;
    }

    public void recalc() {
    }

    public void setFontsAsUsed() {
    }

    void clearState() {
    }
}
