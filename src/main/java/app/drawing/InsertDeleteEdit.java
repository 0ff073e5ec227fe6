package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopyUtil;
import drawing.resources.DrawingResources;
import view.UndoableChange;

/**
 * An undoable drawing edit. It keeps a copy of the shapes of every drawing of the group from
 * before the edit; undo and redo swap the copies with the shapes that stand.
 */
public class InsertDeleteEdit implements UndoableChange
{
    private final DrawingGroup group;
    private final String presentationName;
    private final ShapeSheet[] drawings;
    private GroupShapeImpl[] saved;
    private Terminable undoClient;
    private UndoableChange secondaryUndo;

    private InsertDeleteEdit(DrawingPane2 view, int resourceId)
    {
        group = view.getDrawingGroup();
        presentationName = DrawingResources.getResources(group.getGroup()).getString(resourceId);
        drawings = new ShapeSheet[group.getSheetCount()];
        saved = new GroupShapeImpl[drawings.length];
        for (int i = 0; i < drawings.length; i++) {
            drawings[i] = group.getSheet(i);
            saved[i] = snapshot(drawings[i]);
        }
    }

    /**
     * An edit of the properties of the selected shapes.
     */
    public static InsertDeleteEdit getPropertiesEdit(DrawingPane2 view, int resourceId)
    {
        return new InsertDeleteEdit(view, resourceId);
    }

    /**
     * An edit that inserts or deletes shapes; the host is told, so that what refers to the shapes
     * follows the undo.
     */
    public static InsertDeleteEdit getInsDelShapeEdit(DrawingPane2 view, int resourceId)
    {
        InsertDeleteEdit edit = new InsertDeleteEdit(view, resourceId);
        edit.undoClient = edit.group.m_client.getUndoClient(edit);
        return edit;
    }

    private GroupShapeImpl snapshot(ShapeSheet drawing)
    {
        CopyInfo info = group.getNullCopyInfo();
        return (GroupShapeImpl)CopyUtil.clone(drawing.getPatriarchGroupShape(), info);
    }

    public DrawingGroup getDrawingGroup()
    {
        return group;
    }

    public int getDrawingCount()
    {
        return drawings.length;
    }

    public ShapeSheet getDrawing(int i)
    {
        return drawings[i];
    }

    private void swap()
    {
        group.getLock();
        try {
            for (int i = 0; i < drawings.length; i++) {
                GroupShapeImpl current = drawings[i].getPatriarchGroupShape();
                drawings[i].setPatriarchGroupShape(saved[i], null);
                saved[i] = current;
                drawings[i].invalidateObjLayout();
            }
        } finally {
            group.releaseLock();
        }
    }

    public void undo()
    {
        swap();
    }

    public void redo()
    {
        swap();
    }

    public void die()
    {
        if (undoClient != null)
            undoClient.die();
        undoClient = null;
        saved = null;
    }

    public String getPresentationName()
    {
        return presentationName;
    }

    public void setSecondaryUndo(UndoableChange secondaryUndo)
    {
        this.secondaryUndo = secondaryUndo;
    }

    public UndoableChange getSecondaryUndo()
    {
        return secondaryUndo;
    }
}
