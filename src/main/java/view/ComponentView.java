/*
 * Wraps a platform component (the adapter) together with a document model, a controller and a
 * sparse array of printable overlays, and forwards most geometry, painting, focus and message
 * calls to the adapter. Layout is lazy: invalidateLayout marks the view and every overlay dirty
 * and asks for a deferred GUI update, and checkLayout later runs layoutView once, but only while
 * the adapter is displayable. Overlays are reached only through overlayIter and overlayIterRev,
 * which skip empty slots, so adding and removing overlays can leave gaps. Locking goes through the
 * current model, and the retry loop in getLock copes with setModel swapping that model while a
 * caller waits.
 */
package view;

import app.binary.CharBuffer;
import app.binary.CopyHintObject;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.LockGroup;
import app.binary.SharedCopyable;
import app.binary.ValidationException;
import app.listener.MouseComponent;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Palette;
import app.paint.TextLayoutInfo;

import java.awt.Dimension;
import java.awt.print.PrinterAbortException;

public abstract class ComponentView extends CopyHintObject implements MouseComponent
{
    /**
     * Set when layout must be recomputed; cleared only by checkLayout, right after layoutView has
     * run.
     */
    protected boolean dirty;
    /**
     * Built on first use from the lock group, then reused; sharedCopy drops it.
     */
    private TextLayoutInfo textLayoutInfo;
    /**
     * Last array returned by the text-layout lookup; it is passed back into the next lookup.
     */
    private int[] layoutBounds;
    /**
     * Opaque per-view data; transient, and cleared by sharedCopy.
     */
    private transient Object viewData;
    protected DocumentModel model;
    protected final AbstractComponent adapter;
    protected ViewController controller;
    /**
     * Sparse overlay slots indexed by caller-chosen position, where null means empty; it starts
     * with 8 slots and only addOverlay grows it.
     */
    PrintableOverlay[] overlays;
    
    /**
     * A null component makes bindAdapter create a NullViewAdapter; either way, the adapter's view
     * is set to this view.
     */
    public ComponentView(final DocumentModel model, final AbstractComponent abstractComponent) {
        this.overlays = new PrintableOverlay[8];
        this.model = model;
        this.adapter = this.bindAdapter(abstractComponent);
    }
    
    /**
     * A copy starts with no overlays, and its adapter is the copy that copyInfo maps to the
     * source's adapter; sharedCopy sets the model and controller.
     */
    protected ComponentView(final ComponentView componentView, final CopyInfo copyInfo) {
        super(componentView, copyInfo);
        this.overlays = new PrintableOverlay[8];
        this.adapter = (AbstractComponent)CopyUtil.getDstCopy(componentView.adapter, copyInfo);
    }
    
    /**
     * The model is cloned through copyInfo before the base copy runs, and the controller is mapped
     * to its copy. Every cache is then dropped and all invalidations fire, so the copy recomputes
     * layout, text layout and overlays from scratch.
     */
    protected void sharedCopy(final CopySource copySource, final CopyInfo copyInfo) {
        final ComponentView componentView = (ComponentView)copySource;
        this.model = (DocumentModel)CopyUtil.clone(componentView.model, copyInfo);
        super.sharedCopy(copySource, copyInfo);
        this.controller = (ViewController)CopyUtil.getDstCopy(componentView.controller, copyInfo);
        this.dirty = true;
        this.textLayoutInfo = null;
        this.layoutBounds = null;
        this.viewData = null;
        this.invalidate();
        this.invalidateLayout();
        this.invalidateOverlays();
    }
    
    public void add(final Object client, final boolean first, final int constraints) {
        this.adapter.add(client, first, constraints);
    }
    
    public void add(final Object client, final boolean first) {
        // A constraints value of -1 is what the two-argument form passes.
        this.add(client, first, -1);
    }
    
    /**
     * While the adapter is not displayable nothing happens, so the dirty flag stays set until it
     * is. Overlays are checked on every call, even when this view itself was clean.
     */
    public void checkLayout() {
        if (this.adapter.isDisplayable()) {
            if (this.dirty) {
                this.layoutView();
                this.dirty = false;
            }
            for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
                this.getOverlay(i).checkLayout();
            }
        }
    }
    
    /**
     * Overlays are destroyed before the adapter they paint on.
     */
    public void destroy() {
        for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
            this.getOverlay(i).destroy();
        }
        this.adapter.destroy();
    }
    
    public AbstractComponent getAdapter() {
        return this.adapter;
    }
    
    public void getBounds(final Bounds bounds) {
        this.adapter.getBounds(bounds);
    }
    
    /**
     * Copies the adapter rectangle and, when isBorder is true, insets it by one unit on each side.
     * For example, x=10, y=20, 100x50 becomes x=11, y=21, 98x48.
     */
    public void getClientRect(final Bounds bounds) {
        bounds.x = this.adapter.x;
        bounds.y = this.adapter.y;
        bounds.width = this.adapter.width;
        bounds.height = this.adapter.height;
        if (this.isBorder()) {
            final Bounds bounds2 = bounds;
            ++bounds2.x;
            final Bounds bounds3 = bounds;
            ++bounds3.y;
            bounds.width -= 2;
            bounds.height -= 2;
        }
    }
    
    public ViewController getController() {
        return this.controller;
    }
    
    public DrawContext getDC() {
        return this.adapter.getDC();
    }
    
    /**
     * Locks the current model and then rechecks it. If setModel replaced the model in the
     * meantime, the stale lock is released and the loop tries the new model, so on return the
     * caller holds the lock of the model the view now uses. Pair each call with releaseLock.
     */
    public void getLock() {
        while (true) {
            final DocumentModel model = this.model;
            model.getLock();
            if (model == this.model) {
                break;
            }
            model.releaseLock();
        }
    }
    
    public DocumentModel getModel() {
        return this.model;
    }
    
    public abstract Palette getPalette();
    
    public Dimension getPreferredSize() {
        return this.adapter.getPreferredSize();
    }
    
    public void invalidate(final Bounds bounds) {
        this.adapter.invalidate(bounds.x, bounds.y, bounds.width, bounds.height, true);
    }
    
    public void invalidate() {
        this.adapter.invalidate();
    }
    
    /**
     * Uses left and top with the computed width and height, repainting with the same flag as the
     * other overloads.
     */
    public void invalidate(final ObjectBounds objectBounds) {
        this.adapter.invalidate(objectBounds.left, objectBounds.top, objectBounds.getWidth(), objectBounds.getHeight(), true);
    }
    
    public void invalidate(final int x, final int y, final int w, final int h) {
        this.adapter.invalidate(x, y, w, h, true);
    }
    
    /**
     * Overlays are invalidated first, then this view's flag is set, then a deferred GUI update is
     * requested.
     */
    public void invalidateLayout() {
        for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
            this.getOverlay(i).invalidateLayout();
        }
        this.dirty = true;
        this.updateGUILater();
    }
    
    public void invalidateOverlays() {
        for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
            this.getOverlay(i).invalidateOverlays();
        }
    }
    
    public void updateGUILater() {
        this.adapter.updateGUILater();
    }
    
    public boolean isActive() {
        return this.adapter.isActive();
    }
    
    /**
     * Subclasses return true to get the frame that paint draws and the inset rectangle that
     * getClientRect returns.
     */
    public boolean isBorder() {
        return false;
    }
    
    public boolean isFocus() {
        return this.adapter.isFocus();
    }
    
    public boolean isRepaint() {
        return this.adapter.isRepaint();
    }
    
    public boolean isShowing() {
        return this.adapter.isShowing();
    }
    
    /**
     * Hook that checkLayout calls when the view is dirty; it is empty here.
     */
    public void layoutView() {
    }
    
    public int messageBox(final String s, final String s2, final short n) {
        return this.adapter.messageBox(s, s2, n);
    }
    
    /**
     * When bordered, the full adapter rectangle is outlined with no fill. Overlays then paint from
     * the highest index down, so the overlay at the lowest index is painted last.
     */
    public void paint(final DrawContext drawContext, final int x, final int y, final int width, final int height) {
        if (this.isBorder()) {
            drawContext.setNullFill();
            drawContext.setPen(83);
            drawContext.rectangle(this.adapter.x, this.adapter.y, this.adapter.width, this.adapter.height);
        }
        for (int i = this.overlayIterRev(); i >= 0; i = this.overlayIterRev(i)) {
            this.getOverlay(i).paint(drawContext, x, y, width, height);
        }
    }
    
    public void release(final DrawContext drawContext) {
        this.adapter.release(drawContext);
    }
    
    public void releaseLock() {
        this.model.releaseLock();
    }
    
    public void remove(final Object client, final boolean doDelete) {
        this.adapter.remove(client, doDelete);
    }
    
    public void requestFocus() {
        this.adapter.requestFocus();
    }
    
    public void setBounds(final int x, final int y, final int width, final int height) {
        this.adapter.setBounds(x, y, width, height);
    }
    
    /**
     * The clip arguments are ignored here; only the bounds reach setBounds.
     */
    public void setBoundsWithClip(final int left, final int top, final int width, final int height, final int clipLeft, final int clipTop, final int clipWidth, final int clipHeight) {
        this.setBounds(left, top, width, height);
    }
    
    public void setController(final ViewController controller) {
        this.controller = controller;
    }
    
    /**
     * Locks the new model and swaps it in. The count returned by the old model's unwindLock is
     * then handed to the new model's rewindLock, and only then is the single lock taken here
     * released.
     */
    public void setModel(final DocumentModel model) {
        final DocumentModel model2 = this.model;
        model.getLock();
        this.model = model;
        model.rewindLock(model2.unwindLock());
        model.releaseLock();
    }
    
    public void setRepaint(final boolean repaint) {
        this.adapter.setRepaint(repaint);
    }
    
    public void setVisible(final boolean visible) {
        this.adapter.setVisible(visible);
    }
    
    /**
     * Reached by Throwables that are not Exceptions; these are always shown, unlike the Exception
     * overload.
     */
    public void showError(final Throwable t) {
        this.showError(t.getLocalizedMessage());
    }
    
    public void showError(final String message) {
        // The message box title is the application name of the model's lock group.
        this.messageBox(message, this.getGroup().getApplicationName(), (short)513);
    }
    
    /**
     * A null argument, a ValidationException or a PrinterAbortException is ignored silently;
     * anything else is shown with its localized message.
     */
    public void showError(final Exception thing) {
        if (thing != null && !(thing instanceof ValidationException) && !(thing instanceof PrinterAbortException)) {
            this.showError(thing.getLocalizedMessage());
        }
    }
    
    public LockGroup getGroup() {
        return this.model.getGroup();
    }
    
    public void updateView() {
        this.adapter.updateView();
    }
    
    /**
     * A null adapter is replaced by createAdapter's result; the back-pointer is set before the
     * adapter is stored in the final field.
     */
    protected AbstractComponent bindAdapter(AbstractComponent adapter) {
        if (adapter == null) {
            adapter = this.createAdapter();
        }
        adapter.view = this;
        return adapter;
    }
    
    protected NullViewAdapter createAdapter() {
        return new NullViewAdapter();
    }
    
    public TextLayoutInfo getTextLayoutInfo() {
        if (this.textLayoutInfo == null) {
            this.textLayoutInfo = TextLayoutInfo.getTextLayoutInfo(this.getGroup());
        }
        return this.textLayoutInfo;
    }
    
    /**
     * Returns null for a null or empty buffer without touching the cache. Otherwise, the previous
     * array is passed into the lookup, and whatever comes back is stored and returned.
     */
    public int[] getTextLayoutInfo(final CharBuffer charBuffer) {
        if (charBuffer == null || charBuffer.m_nLength < 1) {
            return null;
        }
        this.layoutBounds = this.getTextLayoutInfo().getTextLayoutInfo(this.layoutBounds, charBuffer);
        return this.layoutBounds;
    }
    
    public void setViewData(final Object viewData) {
        this.viewData = viewData;
    }
    
    public Object getViewData() {
        return this.viewData;
    }
    
    /**
     * Skips the overlay walk when both offsets are zero.
     */
    protected void offsetOverlaysIfMoved(final int pane, final int dx, final int dy, final ObjectBounds objectBounds) {
        if (dx != 0 || dy != 0) {
            this.offsetOverlays(pane, dx, dy, objectBounds);
        }
    }
    
    protected void offsetOverlays(final int pane, final int dx, final int dy, final ObjectBounds objectBounds) {
        for (int i = this.overlayIter(); i >= 0; i = this.overlayIter(i)) {
            this.getOverlay(i).offsetOverlays(pane, dx, dy, objectBounds);
        }
    }
    
    /**
     * Stores the overlay at index, replacing whatever that slot held; a negative index throws.
     * When the array must grow and this view has a controller, the new overlay's controller first
     * gets this controller's undo adapter.
     */
    public void addOverlay(final int index, final PrintableOverlay printableOverlay) {
        // Growing leaves spare slots past index. For index = 8 the new array has 12 slots.
        if (index >= this.overlays.length) {
            if (this.controller != null) {
                printableOverlay.controller.setUndoAdapter(this.controller.getUndoAdapter());
            }
            final PrintableOverlay[] array = new PrintableOverlay[index + 4];
            System.arraycopy(this.overlays, 0, array, 0, this.overlays.length);
            this.overlays = array;
        }
        this.overlays[index] = printableOverlay;
    }
    
    /**
     * Range-checked test; out-of-range indices simply answer false.
     */
    public boolean hasOverlay(final int index) {
        return index >= 0 && index < this.overlays.length && this.overlays[index] != null;
    }
    
    /**
     * Destroys the overlay before clearing its slot; empty or out-of-range indices are ignored.
     */
    public void removeOverlay(final int index) {
        if (this.hasOverlay(index)) {
            this.overlays[index].destroy();
            this.overlays[index] = null;
        }
    }
    
    public final int overlayIter() {
        return this.overlayIter(-1);
    }
    
    /**
     * Returns the first non-null slot after n, or -1 if there is none. With slots 1 and 5 filled,
     * calls starting from -1 give 1, then 5, then -1, which ends loops written as i >= 0.
     */
    public final int overlayIter(int n) {
        ++n;
        while (n < this.overlays.length) {
            if (this.overlays[n] != null) {
                return n;
            }
            ++n;
        }
        return -1;
    }
    
    /**
     * Starts at the array length, so the first call examines the last slot.
     */
    public final int overlayIterRev() {
        return this.overlayIterRev(this.overlays.length);
    }
    
    /**
     * Decrements before testing, so it returns the nearest filled slot below n. With slots 1 and 5
     * filled out of 8, calls starting from 8 give 5, then 1, then -1.
     */
    public final int overlayIterRev(int n) {
        while (n-- > 0) {
            if (this.overlays[n] != null) {
                return n;
            }
        }
        return -1;
    }
    
    /**
     * No range or null check is made; use indices from the iterators or from hasOverlay.
     */
    public final PrintableOverlay getOverlay(final int index) {
        return this.overlays[index];
    }
    
    /**
     * Hook for building printer overlays; it is empty here.
     */
    public void createOverlaysForPrinter() {
    }  
    /**
     * Inner helper whose adapter, palette and GUI-update calls are answered by the enclosing view.
     */
    protected abstract class ClientViewImpl extends SharedCopyable implements SplitPaneView
    {
        public AbstractComponent getAdapter() {
            return ComponentView.this.getAdapter();
        }
        
        public Palette getPalette() {
            return ComponentView.this.getPalette();
        }
        
        public void updateGUILater() {
            ComponentView.this.updateGUILater();
        }
    }
}
