package view;

import app.binary.CalcContext;
import app.binary.LockGroup;
import app.binary.Marker;
import app.binary.ResourceBase;
import app.binary.SharedCopyable;
import app.listener.ContextHolder;
import app.listener.ModelListener;
import app.listener.MouseComponent;
import app.listener.PanelView;
import app.listener.RangeModel;
import app.listener.ScrollBarComponent;
import app.listener.SyncableTextArea;
import app.listener.TextAreaActionListener;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.Sized;
import app.paint.TextLayout;
import app.paint.Transform;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.Vector;

/**
 * Base for platform components. The factory hooks (scrollbar, panel, text area, print, layout,
 * clipboard, editText) return null by default, and messageBox returns 0, until a subclass
 * overrides them. Input state, drawing, cursors and layout are left to subclasses.
 */
public abstract class AbstractComponent extends SharedCopyable implements Marker
{

	/**
	 * Idempotent. The flag is set before the view is destroyed, so a re-entrant call from
	 * view.destroy() does nothing.
	 */
	public void destroy()
	{
		if (!destroyed)
		{
			destroyed = true;
			this.view.destroy();
		}
	}

	public boolean hasClient()
	{
		return false;
	}

	public AbstractComponent getClient()
	{
		return null;
	}

	/**
	 * Must be called before the lock, group or view methods, which all go through view. Repainting
	 * is switched on again here.
	 */
	public void init(ComponentView v, ViewController c)
	{
		this.view = v;
		this.controller = c;
		repaintEnabled = true;
	}

	public boolean isRepaint()
	{
		return repaintEnabled;
	}

	public void setRepaint(boolean b)
	{
		repaintEnabled = b;
	}

	/**
	 * The boolean is ignored; this only forwards the rectangle to repaint.
	 */
	public void invalidate(int x, int y, int w, int h, boolean b)
	{
		repaint(x, y, w, h);
	}

	/**
	 * Repaints the component's own stored rectangle from the x, y, width and height fields.
	 */
	public void invalidate()
	{
		repaint(x, y, width, height);
	}

	/**
	 * The group comes from the view's model, so this needs init to have run first.
	 */
	public LockGroup getGroup()
	{
		return view.getModel().getGroup();
	}

	/**
	 * The lock is taken through the view but released through the model's group. Every call needs
	 * a matching releaseLock.
	 */
	public void getLock()
	{
		view.getLock();
	}

	public void releaseLock()
	{
		getGroup().releaseLock();
	}

	public void updateView()
	{
	}

	public ViewController getController()
	{
		return controller;
	}

	public ComponentView getView()
	{
		return view;
	}

	public abstract void getBounds(Bounds rect);

	/*
	 * getPreferredSize() - Invoked to get preferred layout size of component.
	 */
	public abstract Dimension getPreferredSize();

	/*
	 * createScrollbar() - Create a vertical or horizontal scrollbar
	 */
	public ScrollBarComponent createScrollbar(boolean vertical)
	{
		return null;
	}

	/*
	 * createBoundedRangeAdapter() - Create scrollbar adapter for the specified
	 * model
	 */
	public ModelListener createBoundedRangeAdapter(RangeModel model)
	{
		// The adapter only holds the model; changed() does nothing here.
		return new ModelListener()
		{
			private final RangeModel rangeModel;
			{
				rangeModel = model;
			}

			public RangeModel getModel()
			{
				return rangeModel;
			}

			public void changed()
			{
			}
		};
	}

	public PanelView createPanel(ComponentView v, ViewController c)
	{
		return null;
	}

	public SyncableTextArea createMultiFontTextArea(RightClickListener model, int value, boolean b)
	{
		return null;
	}

	/*
	 * getMouseComponent() - Get mouse component
	 */
	public abstract MouseComponent getMouseComponent();

	/*
	 * getMouseButton() - Get mouse button state
	 */
	public abstract int getMouseButton();

	/*
	 * getMouseX(), getMouseY() - Get current mouse position relative to the
	 * component
	 */
	public abstract int getMouseX();

	public abstract int getMouseY();

	/*
	 * getScreenMouseX(),getScreenMouseY() - Get current mouse position relative
	 * to the screen
	 */
	public abstract int getScreenMouseX();

	public abstract int getScreenMouseY();

	/*
	 * isMouseClick() - True if most-recent mouse event was a mouse click
	 */
	public abstract boolean isMouseClick();

	/*
	 * isAltDown() - Whether the Alt key was pressed when the most recent key
	 * event occurred
	 */
	public abstract boolean isAltDown();

	/*
	 * isControlDown() - Whether the Ctrl key was pressed when the most recent
	 * key event occurred
	 */
	public abstract boolean isControlDown();

	/*
	 * isScrollLock() - Whether or not scroll lock is on
	 */
	public abstract boolean isScrollLock();

	/*
	 * isShiftDown() - Whether or not the Shift key was pressed when the most
	 * recent key event occurred
	 */
	public abstract boolean isShiftDown();

	/*
	 * isMouseDown() - User is holding down a mouse button
	 */
	public abstract boolean isMouseDown();

	/*
	 * isFocus() - true if component has focus
	 */
	public abstract boolean isFocus();

	public abstract boolean isActive();

	/*
	 * isDisplayable() - true if component is displayable
	 */
	public abstract boolean isDisplayable();

	public abstract DrawContext getDC();

	/*
	 * createTransform() - Create transform
	 */
	public abstract Transform createTransform();

	/*
	 * isShowing() - Report if component is showing
	 */
	public abstract boolean isShowing();

	/*
	 * release() - release the drawing context
	 */
	public abstract void release(DrawContext dc);

	/*
	 * repaint() - Notify that the specified region needs repainting
	 */
	public abstract void repaint(int x, int y, int width, int height);

	public abstract void requestFocus();

	/*
	 * setBounds() - Set bounds (top left/ size) relative to panel containing
	 * view
	 */
	public abstract void setBounds(int x, int y, int width, int height);

	public abstract void doModal(Dialog d);

	/*
	 * add() - Add client view
	 */
	public abstract void add(Object client, boolean first, int constraints);

	public abstract void remove(Object client, boolean do_delete);

	public abstract void addListeners(Object mac);

	public abstract void removeListeners(Object mac);

	public abstract void childIsActive();

	/*
	 * getPanel() - Get panel containing the component
	 */
	public abstract PanelView getPanel();

	/*
	 * setCursor() - Set the specified cursor
	 */
	public abstract short setCursor(short cursor_type);

	public abstract short createCursor(ResourceBase resource, int cursor_type);

	/*
	 * deleteCursor() - dispose of specified user-defined cursor
	 */
	public abstract void deleteCursor(short user_cursor_id);

	/*
	 * createImageIcon() - Create image icon
	 */
	public abstract Sized createImageIcon(ResourceBase resource, int width, int height);

	/*
	 * isInvertOnDrag() - Controller needs to invert selection on drag
	 */
	public abstract boolean isInvertOnDrag();

	/*
	 * updateGUILater() - Update GUI later
	 */
	public abstract void updateGUILater();

	public abstract void setVisible(boolean visible);

	public void convertUIEventSource(ContextHolder source)
	{
	}

	/**
	 * The source is converted only when at least one listener exists. With no listener vector the
	 * count is 0 and nothing happens. Listeners are called in index order.
	 */
	public void fireUIEvent(ContextHolder event)
	{
		int count = getUIListenerCount();

		if (count > 0)
			convertUIEventSource(event);

		for (int i = 0; i < count; i++)
			getUIListener(i).actionPerformed(event);
	}

	/**
	 * index must be below getUIListenerCount().
	 */
	public TextAreaActionListener getUIListener(int index)
	{
		return (TextAreaActionListener)uiListeners.elementAt(index);
	}

	public int getUIListenerCount()
	{
		// A null listener vector counts as zero listeners.
		return uiListeners != null ? uiListeners.size() : 0;
	}

	public boolean wantsUIEvents()
	{
		return uiListeners != null && uiListeners.size() > 0;
	}

	public abstract CalcContext getBasicLocaleInfo();

	public abstract int getUILocale();

	/*
	 * editText() - Edit specified input text, default is NULL implementation
	 */
	public String editText(String text, String title, int x, int y, int width, int height)
	{
		return null;
	}

	public abstract boolean isPopupTrigger();

	public abstract void beginDrag(MouseHandler mouse);

	public abstract int getTextHeight(Font f);

	public PrintableDocument createPreviewJob(PrintJob job)
	{
		return null;
	}

	public PrintableDocument createPrintJob(PrintJob job, Object source)
	{
		return null;
	}

	/*
	 * createTextLayout() - Create a text layout object for multi-line text
	 */
	public TextLayout createTextLayout()
	{
		return null;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public int messageBox(String title, String message, short dlgBoxGroup)
	{
		return 0;
	}

	public ClipboardAccess getClipboardAdapter()
	{
		return null;
	}

	protected transient ComponentView view;
	protected transient ViewController controller;
	protected transient boolean repaintEnabled;
	protected transient boolean destroyed;
	/**
	 * Stored bounds used by invalidate().
	 */
	protected transient int x;
	protected transient int y;
	protected transient int width;
	protected transient int height;
	protected transient boolean enabled = true;

	private Vector uiListeners;

}
