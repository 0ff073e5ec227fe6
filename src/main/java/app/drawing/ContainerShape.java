/*
 * Defines an abstract shape that passes (short)2 to every ShapeImpl constructor except the copy
 * constructor, reports no fill or line format, and leaves getModel to subclasses. Stub is a
 * concrete subclass built from stream data, and its getModel returns null. The Stub constructor of
 * ContainerShape moves a stub's state into a real instance. Adapter hosts an embedded component
 * inside a shape's rectangle: it forwards most calls to a delegate, converts coordinates between
 * host and shape-local space by the rectangle's left and top, and brackets drawing with the
 * shape's transform.
 */
package app.drawing;

import app.binary.CalcContext;
import app.binary.CopyInfo;
import app.binary.EncryptionException;
import app.binary.FileRecoverable;
import app.binary.ResourceBase;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.ObjectBounds;
import app.paint.Sized;
import app.paint.Transform;
import app.listener.ContextHolder;
import app.listener.MouseComponent;
import app.listener.PanelView;
import view.AbstractComponent;
import view.ComponentView;
import view.DocumentModel;
import view.MouseHandler;
import view.PrintJob;
import view.PrintableDocument;
import view.ViewController;

import java.awt.Dialog;
import java.awt.Dimension;

public abstract class ContainerShape extends ShapeImpl
{
    
    public abstract DocumentModel getModel();
    
    protected ContainerShape( ContainerShape s,  
        CopyInfo info)
    {
        super(s,info);
    }
    
    public ContainerShape(ShapeSheet SO, ClientAnchor a, boolean b)
    {
        super(SO, a, (short)2, b);
    }
    
    public ContainerShape(ShapeSheet _dg, IndexedShapeProperty _d, GroupShapeImpl _l)
    {
        super(_dg,_d,_l, (short)2);
    }
    
    public ContainerShape(ShapeSheet _dg, GroupShapeImpl _l)
    {
        super(_dg,_l, (short)2);
    }
    
    public ContainerShape( ShapeSheet a,  int b,  GroupShapeImpl c,  FileRecoverable d)
        throws Exception
    {
        super(a,b,c,(short)2,d);
    }
    
    public ContainerShape( Stub s)
    {
        // Goes through the (ShapeSheet, IndexedShapeProperty, GroupShapeImpl) constructor with the
        // stub's sheet, handle and parent group. The anchors, flip flags and frame are then copied
        // over the defaults that constructor set. The stub itself is passed to add last, after the
        // new shape's state matches it.
        this(s.m_dg,s.handle,s.getParentGroupShape());
        
        initClientAnchor(s.getClientAnchorReadOnly());
        initChildAnchor(s.getChildAnchorReadOnly());
        
        m_bFlipH = s.m_bFlipH;
        m_bFlipV = s.m_bFlipV;
        
        frame.copy(s.frame);
        
        
        add(s);
    }
    
    /**
     * Assign default formatting for newly created shapes here
     */
    public void initProperties()
    {
        // A new container turns on three boolean properties by id. The fill and line format
        // methods below both return false.
        putBool((short)119,true);
        putBool((short)125,true);
        putBool((short)188,true);
    }
    
    public boolean usesFillFormat()
    {
        return false;
    }
    
    public boolean usesLineFormat()
    {
        return false;
    }
    
    /**
     * Placeholder with a null model that is built only through the stream-reading constructor. Its
     * state can later be moved into a real subclass through the ContainerShape(Stub) constructor.
     */
    public static final class Stub extends ContainerShape
    {
        
        public DocumentModel getModel()
        {
            return null;
        }
        
        /**
         * @see ContainerShape#ContainerShape(ShapeSheet, int, GroupShapeImpl, FileRecoverable)
         */
        public Stub(
            ShapeSheet a, 
            int b, 
            GroupShapeImpl c, 
            FileRecoverable d)
            throws Exception
        {
            super(a, b, c, d);
        }
    }
    
    public static class Adapter extends AbstractComponent
    {
        /**
         * The host component that receives nearly every forwarded call, and whose coordinates are
         * the outer space.
         */
        AbstractComponent delegate;
        /**
         * Shape view that supplies the rectangle offset, transform, painter and shape. It is null
         * until init(ShapeView) runs, so methods that read it need that call first.
         */
        ShapeView context;
        
        /**
         * Caches the shape rectangle's size in the inherited width and height. getPreferredSize
         * reports that cached size, while getWidth and getHeight read the current rectangle.
         */
        void initSize(ObjectBounds bounds)
        {
            this.width = bounds.getWidth();
            this.height = bounds.getHeight();
        }
        
        Adapter(AbstractComponent delegate)
        {
            this.delegate = delegate;
            
            // Adapters start disabled.
            enabled = false;
        }
        
        /**
         * The generic init is ignored on purpose, because only init(ShapeView) can also set
         * context and size.
         */
        public void init(ComponentView v, ViewController c)
        {
        }
        
        public void init(ShapeView v)
        {
            // The base init must run before context is stored and the size cached. It takes the
            // view and controller from the shape view rather than from the host.
            super.init(v.getView(), v.getController());
            
            this.context = v;
            
            initSize(v.getRC());
        }
        
        /**
         * @see AbstractComponent#isRepaint()
         */
        public boolean isRepaint()
        {
            return delegate.isRepaint();
        }
        
        /**
         * @see AbstractComponent#setRepaint(boolean)
         */
        public void setRepaint(boolean b)
        {
            delegate.setRepaint(b);
        }
        
        /**
         * @see AbstractComponent#createPrintJob(PrintJob, Object)
         */
        public PrintableDocument createPrintJob(
            PrintJob job,
            Object context)
        {
            return delegate.createPrintJob(job, context);
        }
        
        /**
         * Always claims a client, and getClient exposes the delegate as that client.
         */
        public boolean hasClient()
        {
            return true;
        }
        
        public AbstractComponent getClient()
        {
            return delegate;
        }
        
        public void getBounds(Bounds bounds)
        {
            // Bounds are the shape's rectangle in host coordinates, not a rectangle stored on the
            // adapter.
            bounds.set(context.getRC());
        }
        
        public Dimension getPreferredSize()
        {
            return new Dimension(width, height);
        }
        
        public MouseComponent getMouseComponent()
        {
            return delegate.getMouseComponent();
        }
        
        public int getMouseButton()
        {
            return delegate.getMouseButton();
        }
        
        public int getMouseX()
        {
            // Converts the host mouse x to shape-local x. For example, a host x of 130 with a
            // rectangle left of 100 gives 30.
            return delegate.getMouseX() - context.getRC().left;
        }
        
        public int getMouseY()
        {
            return delegate.getMouseY() - context.getRC().top;
        }
        
        public int getScreenMouseX()
        {
            return delegate.getScreenMouseX();
        }
        
        public int getScreenMouseY()
        {
            return delegate.getScreenMouseY();
        }
        
        public boolean isMouseClick()
        {
            return delegate.isMouseClick();
        }
        
        public boolean isAltDown()
        {
            return delegate.isAltDown();
        }
        
        public boolean isControlDown()
        {
            return delegate.isControlDown();
        }
        
        public boolean isScrollLock()
        {
            return delegate.isScrollLock();
        }
        
        public boolean isShiftDown()
        {
            return delegate.isShiftDown();
        }
        
        public boolean isMouseDown()
        {
            return delegate.isMouseDown();
        }
        
        public boolean isFocus()
        {
            // Focus needs both conditions: the host has focus, and the selection's focus is this
            // adapter's shape. isActive below applies the same rule.
            return delegate.isFocus() && context.getPainter().m_view.getSelection()
            .getFocus() == context.getShape();
        }
        
        public boolean isActive()
        {
            return delegate.isActive() && context.getPainter().m_view.getSelection()
            .getFocus() == context.getShape();
        }
        
        public boolean isDisplayable()
        {
            return delegate.isDisplayable();
        }
        /**
         * Holds the host DC's own transform between getDC and release. It is null whenever nothing
         * needs restoring.
         */
        Transform lastTransform = null;
        /**
         * Reusable transform, created once from the delegate and overwritten on every getDC.
         */
        Transform beginDrag = null;
        
        public DrawContext getDC()
        {
            //allocate on demand
            if (beginDrag == null)
                beginDrag = createTransform();
            
            DrawContext dc = delegate.getDC();
            // When the shape has no transform, the DC is returned as it is and lastTransform stays
            // null, so release restores nothing.
            if (context.getTransform() != null) {
                lastTransform = dc.getTransform();
                
                // Copies the host transform and then concatenates the shape's transform. Drawing
                // in shape space is therefore mapped through both transforms onto the host.
                beginDrag.copy(lastTransform);
                beginDrag.concatenate(context.getTransform());
                
                dc.setTransform(beginDrag);
            }
            
            return dc;
        }
        
        /**
         * @see AbstractComponent#createTransform()
         */
        public Transform createTransform()
        {
            return delegate.createTransform();
        }
        
        /**
         * Always reports itself as showing, whatever the delegate's state.
         */
        public boolean isShowing()
        {
            return true;
        }
        
        public int messageBox(
            String message,
            String res,
            short buttons)
        {
            return delegate.messageBox(message, res, buttons);
        }
        
        public void release(DrawContext c)
        {
            // Puts back the host transform saved by getDC and clears the slot before handing the
            // DC back to the delegate.
            if (lastTransform != null) {
                c.setTransform(lastTransform);
                lastTransform = null;
            }
            delegate.release(c);
        }
        
        public void repaint(int x, int y, int width, int height)
        {
            // Converts shape-local coordinates to host coordinates. With left 100 and top 50,
            // repaint(10, 5, w, h) becomes delegate.repaint(110, 55, w, h), and the size is
            // unchanged.
            delegate.repaint(x + context.getRC().left,
                    y + context.getRC().top,
                    width,
                    height);
        }
        
        public void requestFocus()
        {
            delegate.requestFocus();
            try {
                // Makes this adapter's shape the selection focus as well. An EncryptionException
                // from setFocus is caught and dropped, so requestFocus still returns normally.
                context.getPainter().m_view.getSelection()
                        .setFocus(context.getShape(), (short)0);
            } catch (EncryptionException e) {                }
        }
        
        /**
         * Size and position come from the shape rectangle, so requests to move or resize are
         * ignored.
         */
        public void setBounds(int x, int y, int width, int height)
        {
        }
        
        public void doModal( Dialog d )
        {
            delegate.doModal(d);
        }
        
        /**
         * Child components and listeners are not tracked. add, remove, addListeners and
         * removeListeners do nothing.
         */
        public void add( Object o, boolean active, int constraints)
        {
        }
        
        public void remove( Object o, boolean active)
        {
        }
        
        public void addListeners( Object o)
        {
        }
        
        public void removeListeners( Object o)
        {
        }
        
        public void childIsActive()
        {
            delegate.childIsActive();
        }
        
        public PanelView getPanel()
        {
            // An adapter exposes no panel.
            return null;
        }
        
        public short setCursor(short cursor)
        {
            return delegate.setCursor(cursor);
        }
        
        public short createCursor(ResourceBase resources, int id)
        {
            return delegate.createCursor(resources, id);
        }
        
        public void deleteCursor(short cursor)
        {
            delegate.deleteCursor(cursor);
        }
        
        public Sized createImageIcon(
            ResourceBase resources,
            int id,
            int type)
        {
            return delegate.createImageIcon(resources, id, type);
        }
        
        public boolean isInvertOnDrag()
        {
            return delegate.isInvertOnDrag();
        }
        
        public void updateGUILater()
        {
            delegate.updateGUILater();
        }
        
        public void setVisible(boolean b)
        {
        }
        
        public int getUILocale()
        {
            return delegate.getUILocale();
        }
        
        public CalcContext getBasicLocaleInfo()
        {
            return delegate.getBasicLocaleInfo();
        }
        
        public boolean isPopupTrigger()
        {
            return delegate.isPopupTrigger();
        }
        
        public void beginDrag(MouseHandler handler)
        {
            delegate.beginDrag(handler);
        }
        
        public int getTextHeight(Font f)
        {
            return delegate.getTextHeight(f);
        }
        
        public int getWidth()
        {
            // Reads the live rectangle, unlike getPreferredSize, which uses the size cached at
            // init.
            return context.getRC().getWidth();
        }
        
        public int getHeight()
        {
            return context.getRC().getHeight();
        }
        
        /**
         * Changes the holder it is given and returns that same holder. With left 100 and top 50,
         * an event at (10, 5) becomes (110, 55), and the selection rectangle gets a new shifted
         * ObjectBounds. m_nRecursion is incremented on each pass through an adapter.
         */
        protected ContextHolder offsetEvent(ContextHolder copy)
        {
            int left = context.getRC().left;
            int top = context.getRC().top;
            
            copy.m_x += left;
            copy.m_y += top;
            copy.m_rcSelection = new ObjectBounds(copy.m_rcSelection.left + left,
                    copy.m_rcSelection.top + top,
                    copy.m_rcSelection.right + left,
                    copy.m_rcSelection.bottom + top);
            copy.m_nRecursion++;
            
            return copy;
        }
        
        public void fireUIEvent(ContextHolder holder)
        {
            delegate.fireUIEvent(offsetEvent(holder));
        }
        
        public boolean wantsUIEvents()
        {
            return delegate.wantsUIEvents();
        }
    }
}
