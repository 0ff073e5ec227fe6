/*
 * Keeps undo listeners in a Vector and broadcasts to them from the most recently added to the
 * first. Duplicates are allowed, and removal drops only the first match.
 */
package view;

import app.binary.SharedCopyable;

import java.util.Vector;

public class UndoListeners extends SharedCopyable
{
    private Vector listeners;
    
    public UndoListeners() {
        this.listeners = new Vector();
    }
    
    public void addUndoableEditListener(final UndoableEditListener listener) {
        this.listeners.addElement(listener);
    }
    
    public void removeUndoableEditListener(final UndoableEditListener listener) {
        this.listeners.removeElement(listener);
    }
    
    public void clearUndoableEdits() {
        for (int i = this.listeners.size(); i-- > 0; ((UndoableEditListener)this.listeners.elementAt(i)).clearUndoableEdits()) {}
    }
    
    /**
     * A null change is ignored and no listener is called.
     */
    public void fireUndoableEdit(final UndoableChange undoAction) {
        if (undoAction != null) {
            for (int i = this.listeners.size(); i-- > 0; ((UndoableEditListener)this.listeners.elementAt(i)).undoableEditHappened(undoAction)) {}
        }
    }
    
    /**
     * Asks listeners newest first, and stops with true at the first one that wants the edit; with
     * no listeners, it answers false.
     */
    public boolean wantsUndoableEdit() {
        for (int i = this.listeners.size(); i-- > 0; ) {
            if (((UndoableEditListener)this.listeners.elementAt(i)).wantsUndoableEdit()) {
                return true;
            }
        }
        return false;
    }
}
