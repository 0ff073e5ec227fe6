package pivot;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;

/**
 * The version information of a pivot table: the layout (classic, or the level of the version that
 * made it), its flags and the name of its source.
 */
public class PivotCopySource extends SharedCopyable
{
    private short kind;
    private String text;
    private boolean dataOnly;
    private boolean labelOnly;

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        PivotCopySource copy = new PivotCopySource();
        copy.kind = kind;
        copy.text = text;
        copy.dataOnly = dataOnly;
        copy.labelOnly = labelOnly;
        return copy;
    }

    /** Back to the classic layout. */
    protected void reset() { kind = 0; }

    protected void setKind(short kind) { this.kind = kind; }
    protected void setText(String text) { this.text = text; }
    protected void setDataOnly(boolean value) { dataOnly = value; }
    protected void setLabelOnly(boolean value) { labelOnly = value; }

    protected boolean isClassic() { return kind == 0; }
    protected int getLevel() { return kind; }
    protected boolean isShared() { return kind == 0x15; }
    protected boolean isExternal() { return dataOnly; }
    protected boolean isLocked() { return labelOnly; }
    protected String getSourceName() { return text; }
}
