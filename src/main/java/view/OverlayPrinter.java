/*
 * Printer for one overlay. It hands the owning component's adapter to PrintJobBase, and takes its
 * page count and print and clip rectangles from the document's PrintPageSource.
 */
package view;

import app.paint.DrawContext;
import app.paint.ObjectBounds;

public abstract class OverlayPrinter extends PrintJobBase
{
    public OverlayPrinter(ComponentView adapter, Chart chart, boolean bPreview, Object other, PrintPageSource ppsDoc)
    {
        super(adapter.getAdapter(), adapter, chart, bPreview, other);
        m_ppsDoc = ppsDoc;
    }

    public ObjectBounds getPrintClipRect()
    {
        return m_ppsDoc.getPrintClipRect();
    }

    public ObjectBounds getPrintRect()
    {
        return m_ppsDoc.getPrintRect();
    }

    public int getNumPages(DrawContext dc)
    {
        return m_ppsDoc.getNumPages(dc);
    }

    protected PrintPageSource m_ppsDoc;
}
