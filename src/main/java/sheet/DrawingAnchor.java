/*
 * Places a drawing object by cell edges plus offsets within a cell: each horizontal edge is a
 * column index plus an offset in 1/1024 of a column, and each vertical edge is a row index plus an
 * offset in 1/256 of a row. The getters join index and offset into one double. setPosition splits
 * a double back into index and offset. The placement style is derived from the two flags
 * m_bDontMove and m_bDontSize.
 */
package sheet;

import app.binary.ErrorDefinitions;

public class DrawingAnchor extends FineRange implements Positionable {
    public boolean m_bDontMove;
    public boolean m_bDontSize;

    public DrawingAnchor() {
    }

    public DrawingAnchor(ObjectAnchor oaSource, Worksheet sheet) {
        super.copyFields(oaSource);

        m_bDontMove = oaSource.m_bDontMove;
        m_bDontSize = oaSource.m_bDontSize;
    }

    public double getLeft() {
        return getCol1() + m_nC1 / 1024.0;
    }

    /**
     * With m_bDontSize false the style is eMoveAndSize whatever m_bDontMove holds; with
     * m_bDontSize true, m_bDontMove chooses between eFreeFloating and eMove.
     */
    public EPlacement getPlacementStyle() {
        return m_bDontSize 
        ? m_bDontMove ? eFreeFloating : eMove : eMoveAndSize;
    }

    public double getRight() {
        return getCol2() + m_nC2 / 1024.0;
    }

    public double getTop() {
        return getRow1() + m_nR1 / 256.0;
    }

    public double getBottom() {
        return getRow2() + m_nR2 / 256.0;
    }

    public void setPlacementStyle(EPlacement place) {
        if (place == eMoveAndSize) m_bDontSize = m_bDontMove = false; 
        else if (place == eMove) { m_bDontSize = true; m_bDontMove = false; }
        else if (place == eFreeFloating) m_bDontMove = m_bDontSize = true;
    }

    /**
     * The range check runs on truncated values, so edges such as 2.7 and 2.3 pass it, and the
     * later left > right test rejects them. Example: left 2.5 gives column 2 with m_nC1 512, and
     * top 3.25 gives row 3 with m_nR1 64.
     */
    public void setPosition(double left, double top, double right, double bottom) throws ErrorDefinitions {
        try {
            SheetRefs.checkRowsAndCols((int) top, (int) left, (int) bottom, (int) right);
        } catch (Exception e) {
            throw new ErrorDefinitions();
        }

        if ( left > right || top > bottom ) {
            throw new ErrorDefinitions();
        }

        setCol1((int) left);
        m_nC1 = (short)((left - getCol1()) * 1024.0);
        setCol2((int) right);
        m_nC2 = (short)((right - getCol2()) * 1024.0);
        setRow1((int) top);
        m_nR1 = (short)((top - getRow1()) * 256.0);
        setRow2((int) bottom);
        m_nR2 = (short)((bottom - getRow2()) * 256.0);
    }
}
