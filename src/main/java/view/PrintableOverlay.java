/*
 * Overlay component attached to a SplitPaneView. It takes its adapter from that view and sends
 * palette lookups and GUI updates on to it. By default it makes no printer, so PrintJobBase skips
 * it.
 */
package view;

import app.binary.CopyInfo;
import app.binary.CopyUtil;
import app.paint.Palette;

public abstract class PrintableOverlay extends ComponentView
{
    protected final SplitPaneView view;

    public PrintableOverlay(DocumentModel model, SplitPaneView view)
    {
        super(model, view.getAdapter());
        this.view = view;
    }

    protected PrintableOverlay(PrintableOverlay src, CopyInfo ci)
    {
        super(src, ci);
        // The copy points at the copied view that CopyInfo maps src.view to, not at the source's
        // view.
        view = (SplitPaneView)CopyUtil.getDstCopy(src.view, ci);
    }

    protected AbstractComponent wrapAdapter(AbstractComponent v)
    {
        return v;
    }

    public void invalidateOverlay()
    {
    } // do nothing

    public void invalidateOverlays()
    {
        // The per-overlay hook runs before the base invalidation; here the hook is empty and
        // subclasses can fill it.
        invalidateOverlay();
        super.invalidateOverlays();
    }

    public OverlayPrinter createPrinter(Chart chart,
                                        boolean bPreview,
                                        Object other, 
                                        PrintPageSource ppsDoc)
    {
        return null;
    }

    public void updateGUILater()
    {
        view.updateGUILater();
    }

    public Palette getPalette()
    {
        return view.getPalette();
    }

    public void destroy()
    {
    }

    public void setController(ViewController controller)
    {
        super.setController(controller);
    }
}
