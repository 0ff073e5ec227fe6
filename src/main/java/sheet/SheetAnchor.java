/*
 * Range anchor that, besides the superclass registration, also records itself in the worksheet's
 * m_anchorsEx collection. Its AnchorChecker methods accept everything: the check methods throw
 * nothing and every on-event hook returns false. insertAnchor and deleteAnchor share the
 * inAnchorOp flag as a re-entry guard, and deleteAnchor also skips anchors that report isDead.
 * Concrete subclasses must supply getClonedAnchor.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;

public abstract class SheetAnchor extends RangeAnchor
    implements AnchorChecker
{

    public SheetAnchor(Worksheet worksheet, int row1, int col1, int row2, int col2, CellAnchor.EAnchorType eanchortype, int flags)
    {
        super(worksheet, row1, col1, row2, col2, eanchortype, flags);
        inAnchorOp = false;
    }

    public void checkLocked(int row1, int col1, int row2, int col2, boolean flag)
        throws ErrorTypes
    {
    }

    public void checkNewArrayFormula(int row1, int col1, int row2, int col2)
        throws ErrorTypes
    {
    }

    public void checkMultiSheetCellEdit(int row1, int col1, int row2, int col2)
        throws ErrorTypes
    {
    }

    public boolean onEntry(int row, int col, CellData celldata, boolean flag)
        throws LocalizedException
    {
        return false;
    }

    public boolean onFormat(int row1, int col1, int row2, int col2, CellFormat cellformat)
    {
        return false;
    }

    public boolean onEditPaste(int row1, int col1, int row2, int col2, boolean flag)
    {
        return false;
    }

    public boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short pasteType)
    {
        return false;
    }

    /**
     * A call that arrives while the flag is set, such as one reached again from inside
     * super.insertAnchor, only clears the flag and returns. Otherwise the flag is held true around
     * the superclass call and reset afterwards.
     */
    public void insertAnchor(Worksheet worksheet, boolean flag)
    {
        if(inAnchorOp)
        {
            inAnchorOp = false;
            return;
        } else
        {
            inAnchorOp = true;
            super.insertAnchor(worksheet, flag);
            inAnchorOp = false;
            return;
        }
    }

    /**
     * Follows the same guard as insertAnchor; in addition, a dead anchor returns without calling
     * the superclass, so it is never deleted twice.
     */
    public void deleteAnchor(Worksheet worksheet, boolean flag)
    {
        if(isDead() || inAnchorOp)
        {
            inAnchorOp = false;
            return;
        } else
        {
            inAnchorOp = true;
            super.deleteAnchor(worksheet, flag);
            inAnchorOp = false;
            return;
        }
    }

    /**
     * The superclass insertion runs first, then this anchor is added to m_anchorsEx;
     * deleteAnchorDirect undoes both steps in the same order.
     */
    public void insertAnchorDirect(Worksheet worksheet)
    {
        super.insertAnchorDirect(worksheet);
        worksheet.m_anchorsEx.insert(this);
    }

    public void deleteAnchorDirect(Worksheet worksheet)
    {
        super.deleteAnchorDirect(worksheet);
        worksheet.m_anchorsEx.delete(this);
    }

    /**
     * The copy is a plain RangeAnchor built from this anchor, not an instance of the subclass.
     */
    public CopyableContainer newInstance(CopyInfo copyinfo)
    {
        return new RangeAnchor(this, copyinfo);
    }

    public void copy(CopySource copysource, CopyInfo copyinfo)
    {
        super.copy(copysource, copyinfo);
    }

    public abstract CellAnchor getClonedAnchor(CopyInfo copyinfo);

    /**
     * Set only while a superclass insert or delete is running.
     */
    private boolean inAnchorOp;
}
