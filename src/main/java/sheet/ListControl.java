/*
 * Shared-copyable list control that forwards item text, sizes, item count, selection and
 * recalculation to a combo-box model, keeping only a short type value of its own. Copies are made
 * through sharedNewInstance and then sharedCopy, which resolve the model to the copy operation's
 * destination object.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;

public class ListControl extends SharedCopyable
{

    protected ListControl(ListControl listcontrol, CopyInfo copyinfo)
    {
        super(listcontrol, copyinfo);
    }

    /**
     * The model is stored before the type; the one-argument form passes type 0.
     */
    protected ListControl(ComboBoxControl.Model model, short type)
    {
        setModel(model);
        this.type = type;
    }

    protected ListControl(ComboBoxControl.Model model)
    {
        this(model, (short)0);
    }

    public CopyableContainer sharedNewInstance(CopyInfo copyinfo)
    {
        return new ListControl(this, copyinfo);
    }

    public void sharedCopy(CopySource copysource, CopyInfo copyinfo)
    {
        ListControl listcontrol = (ListControl)copysource;
        type = listcontrol.type;
        super.sharedCopy(copysource, copyinfo);
        // The model is mapped after the superclass copy, through SheetRefs.getDstCopy with the
        // same CopyInfo, instead of sharing the source's reference directly.
        model = (ComboBoxControl.Model)SheetRefs.getDstCopy(listcontrol.model, copyinfo);
    }

    protected ComboBoxControl.Model getModel()
    {
        return model;
    }

    protected void setModel(ComboBoxControl.Model model)
    {
        this.model = model;
    }

    /**
     * Each item query calls the model's super-prefixed method, so a model must be set before any
     * of them runs, or a NullPointerException follows.
     */
    protected CharBuffer getItemText(int i, boolean flag)
    {
        return model.superGetItemText(i, flag);
    }

    protected int getMaxLines()
    {
        return model.superGetMaxLines();
    }

    protected int getMinWidth()
    {
        return model.superGetMinWidth();
    }

    protected int getNumItems()
    {
        return model.superGetNumItems();
    }

    protected int getSelection()
    {
        return model.superGetSelection();
    }

    protected short getType()
    {
        return type;
    }

    public void setType(short type)
    {
        this.type = type;
    }

    protected void recalc()
    {
        model.superRecalc();
    }

    protected void setSelection(int i, boolean flag)
    {
        model.superSetSelection(i, flag);
    }

    private ComboBoxControl.Model model;
    private short type;
}
