package app.drawing;

import app.binary.Copyable;
import app.binary.CopyInfo;
import app.binary.LockGroup;
import app.paint.Palette;

/**
 * Extends the basic clipboard interface
 */
 
abstract public interface ClipboardSource extends Copyable
{
    /**
     * Creates the clipboard instance of this object for the given sheet.
     */
    public abstract ClipboardSource makeDrawingClipboardInstance(ShapeSheet d, CopyInfo info);
    /**
     * Returns the current object contained within the clipboard instance
     */
    public UndoableObject getUndoableObject();
    /**
     * Gets the object's group
     */
    public LockGroup getGroup();
    /**
     * Gets the associated palette
     */
    public Palette getPalette();
    /**
     * Gets the object damaged by this insert or delete
     */
    public Terminable getUndoClient(InsertDeleteEdit insertDeleteEdit);
}
