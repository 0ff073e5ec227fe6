package view;

import app.binary.CalcContext;
import app.binary.LocaleUtil;
import app.binary.ResourceBase;
import app.listener.MouseComponent;
import app.listener.PanelView;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.Sized;
import app.paint.Transform;

import java.awt.Dialog;
import java.awt.Dimension;

public class NullViewAdapter extends AbstractComponent
{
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
        return null;
    }

    public Sized createImageIcon(ResourceBase resource, int a, int b)
    {
        return null;
    }

    public short createCursor(ResourceBase resource, int id)
    {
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

    public void getBounds(Bounds bounds)
    {
    }

    public int getHeight()
    {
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
        return new Dimension();
    }

    public CalcContext getBasicLocaleInfo()
    {
        return LocaleUtil.getDefaultBasicLocaleInfo();
    }

    public int getUILocale()
    {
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
        return new PrinterDocument(job, this, source);
    }
}
