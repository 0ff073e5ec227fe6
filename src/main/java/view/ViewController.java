/*
 * Handles mouse-handler picking and undo notifications for one ComponentView. It caches the view's
 * adapter, keeps a default mouse handler and a tab handle, and forwards undo edits to an
 * UndoListeners list. Picking walks the view's overlays in index order through each overlay's
 * controller, using either pickLock or pickOverlay, and stops at the first controller that claims
 * the handlers. Lock calls pass through to the view and from there to its model. A controller
 * built from another shares that controller's undo list object, so edits reach the same listeners.
 */
package view;

import app.binary.SharedCopyable;

public class ViewController extends SharedCopyable implements Selectable
{
    private UndoListeners undoAdapter;
    protected ControllerHandle tabs;
    protected MouseHandler defaultMouser;
    private MouseHandler mouser;
    private Object client;
    ComponentView view;
    AbstractComponent adapter;
    private MouseHandler[] mousers;
    /**
     * Pickers bound to this controller through the enclosing instance; they supply defaultMouser
     * and pick on this controller.
     */
    private MouserPicker lockMouserPicker;
    private MouserPicker overlayMouserPicker;
    /**
     * Pickers that take the controller as an argument, so pickWith can run the lock or overlay
     * choice on a different controller.
     */
    protected DelegateMouserPicker lockPicker;
    protected DelegateMouserPicker overlayPicker;
    
    /**
     * The view must already have its adapter bound, since it is cached here. The controller starts
     * with a fresh undo list, one MouseHandler serving as both the current and the default
     * handler, and no client.
     */
    public ViewController(final ComponentView view) {
        this.mousers = new MouseHandler[1];
        this.lockMouserPicker = new MouserPicker() {
            public MouseHandler getDefault() {
                return ViewController.this.defaultMouser;
            }
            
            public void pickMouser(final MouseHandler[] array) {
                ViewController.this.pickLock(array);
            }
        };
        this.overlayMouserPicker = new MouserPicker() {
            public MouseHandler getDefault() {
                return ViewController.this.defaultMouser;
            }
            
            public void pickMouser(final MouseHandler[] array) {
                ViewController.this.pickOverlay(array);
            }
        };
        this.lockPicker = new DelegateMouserPickerImpl() {
            @Override
            boolean pickMouser(final ViewController viewController, final MouseHandler[] array) {
                return viewController.pickLock(array);
            }
        };
        this.overlayPicker = new DelegateMouserPickerImpl() {
            @Override
            boolean pickMouser(final ViewController viewController, final MouseHandler[] array) {
                return viewController.pickOverlay(array);
            }
        };
        this.view = view;
        this.adapter = view.getAdapter();
        this.undoAdapter = new UndoListeners();
        final MouseHandler mouser = new MouseHandler(this, (short)0, false);
        this.mouser = mouser;
        this.defaultMouser = mouser;
        this.tabs = new ControllerHandle(this, (short)34);
        this.client = null;
    }
    
    /**
     * Same setup, except that the undo list object is taken from viewController instead of being
     * created.
     */
    protected ViewController(final ViewController viewController, final ComponentView view) {
        this.mousers = new MouseHandler[1];
        this.lockMouserPicker = new MouserPicker() {
            public MouseHandler getDefault() {
                return ViewController.this.defaultMouser;
            }
            
            public void pickMouser(final MouseHandler[] array) {
                ViewController.this.pickLock(array);
            }
        };
        this.overlayMouserPicker = new MouserPicker() {
            public MouseHandler getDefault() {
                return ViewController.this.defaultMouser;
            }
            
            public void pickMouser(final MouseHandler[] array) {
                ViewController.this.pickOverlay(array);
            }
        };
        this.lockPicker = new DelegateMouserPickerImpl() {
            @Override
            boolean pickMouser(final ViewController viewController, final MouseHandler[] array) {
                return viewController.pickLock(array);
            }
        };
        this.overlayPicker = new DelegateMouserPickerImpl() {
            @Override
            boolean pickMouser(final ViewController viewController, final MouseHandler[] array) {
                return viewController.pickOverlay(array);
            }
        };
        this.view = view;
        this.adapter = view.getAdapter();
        this.undoAdapter = viewController.undoAdapter;
        final MouseHandler mouser = new MouseHandler(this, (short)0, false);
        this.mouser = mouser;
        this.defaultMouser = mouser;
        this.tabs = new ControllerHandle(this, (short)34);
        this.client = null;
    }
    
    
    public void clearUndoableEdits() {
        this.undoAdapter.clearUndoableEdits();
    }
    
    public void fireUndoableEdit(final UndoableChange undoAction) {
        this.undoAdapter.fireUndoableEdit(undoAction);
    }
    
    public AbstractComponent getAdapter() {
        return this.adapter;
    }
    
    public void getLock() {
        this.view.getLock();
    }
    
    public MouseHandler getMouser() {
        return this.mouser;
    }
    
    /**
     * When the adapter has a client, it asks that client's controller, repeating down to the
     * innermost client. Otherwise, it returns this controller's own client, which pickLock resets
     * to null.
     */
    public Object getDragSource() {
        return this.adapter.hasClient() ? this.adapter.getClient().getController().getDragSource() : this.client;
    }
    
    public UndoListeners getUndoAdapter() {
        return this.undoAdapter;
    }
    
    public ComponentView getView() {
        return this.view;
    }
    
    public final boolean isControlDown() {
        return this.adapter.isControlDown();
    }
    
    public final boolean isShiftDown() {
        return this.adapter.isShiftDown();
    }
    
    /**
     * Runs the picker's logic against viewController, which need not be this controller.
     */
    protected final boolean pickWith(final DelegateMouserPicker delegateMouserPicker, final ViewController viewController, final MouseHandler[] array) {
        return delegateMouserPicker.getImpl().pickMouser(viewController, array);
    }
    
    /**
     * Clears the client, then offers the array to each overlay controller in ascending index
     * order. It returns true at the first that accepts, and false when none do or there are no
     * overlays.
     */
    protected boolean pickLock(final MouseHandler[] array) {
        this.client = null;
        for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
            if (this.getOverlay(i).pickLock(array)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same order and early stop as pickLock, but the client is left untouched.
     */
    protected boolean pickOverlay(final MouseHandler[] array) {
        for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
            if (this.getOverlay(i).pickOverlay(array)) {
                return true;
            }
        }
        return false;
    }
    
    public void releaseLock() {
        this.view.releaseLock();
    }
    
    /**
     * Controllers still holding the previous list keep using it.
     */
    public void setUndoAdapter(final UndoListeners undoAdapter) {
        this.undoAdapter = undoAdapter;
    }
    
    public boolean wantsUndoableEdit() {
        return this.undoAdapter.wantsUndoableEdit();
    }
    
    public final int overlayIter() {
        return this.view.overlayIter();
    }
    
    public final int overlayIter(final int n) {
        return this.view.overlayIter(n);
    }
    
    /**
     * The overlay at n must exist and its controller must be a DragControllerWrapper; otherwise
     * the cast or lookup throws.
     */
    public final DragControllerWrapper getOverlay(final int n) {
        return (DragControllerWrapper)this.view.getOverlay(n).getController();
    }
    
    private interface MouserPicker
    {
        MouseHandler getDefault();
        
        void pickMouser(final MouseHandler[] mousers);
    }
    
    public interface DelegateMouserPicker
    {
        DelegateMouserPickerImpl getImpl();
    }
    
    /**
     * Serves as its own implementation, so getImpl returns this.
     */
    private abstract class DelegateMouserPickerImpl implements DelegateMouserPicker
    {
        public DelegateMouserPickerImpl getImpl() {
            return this;
        }
        
        abstract boolean pickMouser(final ViewController controller, final MouseHandler[] mousers);
    }
}
