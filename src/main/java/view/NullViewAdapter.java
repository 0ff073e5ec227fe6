/*
 * Adapter for a view that has no window, where every query gets a neutral answer. Sizes, mouse
 * coordinates and cursor ids are 0, flags are false, and component, context and listener lookups
 * give null. Locale information comes from LocaleUtil's process defaults instead of a window.
 * Printing still works, since createPrintJob builds a PrinterDocument wired to this adapter.
 * Clipboard calls go to one ClipboardAdapter that each instance creates and keeps.
 */
package view;

import app.binary.CalcContext;
import app.binary.LocaleUtil;
import app.binary.ResourceBase;
import app.drawing.ImageAdapter;
import app.drawing.ImageFormats.ImageFormat;
import app.drawing.ShapeImpl;
import app.drawing.ShapeOptionsTemplate;
import app.listener.MouseComponent;
import app.listener.PanelView;
import app.listener.SyncableTextArea;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.ObjectBounds;
import app.paint.Sized;
import app.paint.Transform;
import chart.ChartListener2;
import sheet.BookView2;
import sheet.ComboBoxControl;
import sheet.EditBarTextArea;
import sheet.FormulaBar;
import sheet.ListSelectors;
import sheet.ViewComponentFactory;

import java.awt.Dialog;
import java.awt.Dimension;
import java.nio.ByteBuffer;

/**
 * The adapter of a view with no window: it makes no components, so shapes and charts in it
 * (printed, for one) have no text areas, pop-ups, shape or image adapters and no chart listener.
 */
public class NullViewAdapter extends AbstractComponent implements ViewComponentFactory
{
    /**
     * Created once per adapter and returned on every call, so all clipboard users of this view
     * share one object.
     */
    private final ClipboardAccess m_clipboard = new ClipboardAdapter();

    public ClipboardAccess getClipboardAdapter()
    {
        return m_clipboard;
    }

    public void add(Object comp, boolean bSlot, int index)
    {
    }

    public void addListeners(Object view)
    {
    }

    public void beginDrag(MouseHandler handler)
    {
    }

    public void childIsActive()
    {
    }

    public Transform createTransform()
    {
        // No window means no transform, so callers get null, not an identity transform.
        return null;
    }

    public Sized createImageIcon(ResourceBase resource, int a, int b)
    {
        return null;
    }

    public short createCursor(ResourceBase resource, int id)
    {
        // Every resource maps to cursor id 0, and setCursor below also reports 0, so cursor ids
        // from this adapter are all 0.
        return 0;
    }

    public short setCursor(short id)
    {
        return 0;
    }

    public void deleteCursor(short id)
    {
    }

    public void updateGUILater()
    {
    }

    public void doModal(Dialog dialog)
    {
    }

    /**
     * The passed bounds object is left unchanged, so it keeps whatever values the caller had put
     * in it.
     */
    public void getBounds(Bounds bounds)
    {
    }

    public int getHeight()
    {
        // Together with getWidth this gives the view a 0 by 0 size.
        return 0;
    }

    public int getWidth()
    {
        return 0;
    }

    public MouseComponent getMouseComponent()
    {
        return null;
    }

    public int getMouseButton()
    {
        return 0;
    }

    public int getMouseX()
    {
        // Mouse coordinates, window-relative or screen, are always 0 here, so hit tests run
        // against the origin.
        return 0;
    }

    public int getMouseY()
    {
        return 0;
    }

    public int getScreenMouseX()
    {
        return 0;
    }

    public int getScreenMouseY()
    {
        return 0;
    }

    public boolean isMouseClick()
    {
        return false;
    }

    public boolean isAltDown()
    {
        return false;
    }

    /**
     * All modifier and mouse-state flags report false, so handlers such as
     * MouseHandler.isControlDown see no key held.
     */
    public boolean isControlDown()
    {
        return false;
    }

    public boolean isScrollLock()
    {
        return false;
    }

    public boolean isShiftDown()
    {
        return false;
    }

    public boolean isMouseDown()
    {
        return false;
    }

    public boolean isFocus()
    {
        return false;
    }

    public boolean isActive()
    {
        return false;
    }

    public boolean isDisplayable()
    {
        return false;
    }

    public DrawContext getDC()
    {
        // No drawing context exists without a window; painting code must get its DrawContext
        // elsewhere, such as from a print job.
        return null;
    }

    public PanelView getPanel()
    {
        return null;
    }

    public void setVisible(boolean bState)
    {
    }

    public Dimension getPreferredSize()
    {
        // A fresh Dimension of 0 by 0 on every call, so a caller that changes it affects no later
        // result.
        return new Dimension();
    }

    public CalcContext getBasicLocaleInfo()
    {
        // Locale settings come from the process defaults because no window supplies its own.
        return LocaleUtil.getDefaultBasicLocaleInfo();
    }

    public int getUILocale()
    {
        // Returns the actual default locale, not 0, so LocalizedResources.getResources never needs
        // its own default fallback for this view.
        return LocaleUtil.getDefault();
    }

    public boolean isInvertOnDrag()
    {
        return false;
    }

    public boolean isPopupTrigger()
    {
        return false;
    }
    
    public int getTextHeight(Font font)
    {
        return 0;
    }

    public boolean isShowing()
    {
        return false;
    }

    public void release(DrawContext DC)
    {
    }

    public void remove(Object comp, boolean bSlot)
    {
    }

    public void removeListeners(Object view)
    {
    }

    public void repaint(int a, int b, int c, int d)
    {
    }

    public void requestFocus()
    {
    }

    public void setBounds(int a, int b, int c, int d)
    {
    }

    public PrintableDocument createPrintJob(PrintJob job, Object source)
    {
        // The one factory here that builds a real object: printing goes through a PrinterDocument
        // that keeps this adapter and the given source.
        return new PrinterDocument(job, this, source);
    }

    public SyncableTextArea createInCellTextArea(BookView2 v, RightClickListener mouseHandler, int cursorPos, boolean multiline)
    {
        // The text-area, combo pop-up, chart-listener, shape and image factories below all return
        // null, so code working with this view must cope without those components.
        return null;
    }

    public EditBarTextArea createEditBarTextArea(FormulaBar formulaBar)
    {
        return null;
    }

    public ListSelectors createComboBoxPopup(ComboBoxControl.View list)
    {
        return null;
    }

    public ChartListener2 getChartViewListener()
    {
        return null;
    }

    public ShapeOptionsTemplate getShapeAdapter(ShapeImpl taxShape, ObjectBounds proposed)
    {
        return null;
    }

    public ImageAdapter createImageAdapter(ByteBuffer buff, ImageFormat enumFormat)
    {
        return null;
    }
}
