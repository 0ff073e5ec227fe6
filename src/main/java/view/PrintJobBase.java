/*
 * Base print job over a Chart. Construction creates a preview or print document, then gathers one
 * OverlayPrinter for each view overlay that supplies one. Printing a page runs every gathered
 * overlay printer in index order. Page-setup getters and setters lock the view and convert between
 * points and the chart's own units: inches for margins and twips for paper size. Landscape swaps
 * paper width and height.
 */
package view;

import app.binary.ChartData;
import app.binary.FilePrintException;
import app.binary.LocalizedException;
import app.paint.DrawContext;

public abstract class PrintJobBase extends ChartData implements PrintJob, PrintPageSource
{
    private final static int NUMOVERLAYS = 8;
    /**
     * Indexed by the view's overlay number; empty slots stay null and addOverlay grows the array
     * for larger numbers.
     */
    OverlayPrinter overlays[] = new OverlayPrinter[NUMOVERLAYS];

    // convert inches to points
    public final static double convertInchesToPoints(double inches)
    {
        // 72 points per inch, so 1.5 in becomes 108 pt.
        return inches * 72;
    }

    // convert points to inches
    public final static double convertPointsToInches(double points)
    {
        return points / 72;
    }

    // convert twips to points
    public final static double convertTwipsToPoints(double twips)
    {
        // 20 twips per point, so 1440 twips becomes 72 pt.
        return twips / 20;
    }

    /*
     * convert points to twips
    */
    public final static int convertPointstoTwips(double points)
    {
        // Adds 0.5 before truncating, which rounds non-negative values to the nearest twip: 12.34
        // pt is 246.8, plus 0.5 gives 247.3, and the cast gives 247.
        return (int)(0.5 + 20 * points);
    }

    // points to device (with resolution)
    public final static int pts2Dev(int nResolution, double point)
    {
        // Treats nResolution as dots per inch and rounds: at 300 dpi, 36 pt is 300 * 36 / 72 = 150
        // dots.
        return (int)(0.5 + nResolution * point/72.0);
    }

    // pts2dev for x
    public final static int pts2DevX(DrawContext dc, double point)
    {
        return pts2Dev(dc.getActualPixelsX(), point);
    }

    // pts2dev for y
    public final static int pts2DevY(DrawContext dc, double point)
    {
        return pts2Dev(dc.getActualPixelsY(), point);
    }

    // inch to device (with resolution)
    public final static int inch2DevX(DrawContext dc, double inch)
    {
        // Inches need no /72 step: 0.5 in at 96 pixels per inch gives 48.5, which the cast
        // truncates to 48.
        return (int)(0.5 + dc.getActualPixelsX() * inch);
    }

    public final static int inch2DevY(DrawContext dc, double inch)
    {
        return (int)(0.5 + dc.getActualPixelsY() * inch);
    }

    public PrintJobBase(AbstractComponent pv, ComponentView comp, Chart chart, boolean bPreview, Object other)
    {
        // This object is handed out before chart is assigned at the end of the constructor, so
        // nothing these calls do with it can rely on chart yet; other goes only to a real print
        // job.
        if (bPreview)
            job = pv.createPreviewJob(this);
        else
            job = pv.createPrintJob(this, other);

        view = comp;

        // create overlays
        view.createOverlaysForPrinter();
        for (int o = view.overlayIter(); o >= 0; o = view.overlayIter(o))
        {
            OverlayPrinter printer;
            // An overlay that returns null, as PrintableOverlay does by default, gets no slot, so
            // print skips it.
            if ((printer = view.getOverlay(o).createPrinter(chart, bPreview, other, this)) != null)
                addOverlay(o, printer);
        }

        // -1 in both marks the page range as not set.
        m_startPage = m_endPage = -1;

        this.chart = chart;
    }

    public void filePrint(boolean bNative, boolean bBegin) throws FilePrintException, LocalizedException
    {
        // With no document from the adapter there is nothing to print, so this fails with
        // FilePrintException.
        if (job == null)
            throw new FilePrintException();
        job.filePrint(bNative, bBegin);
    }

    public void finished(Throwable exc)
    {
    }

    public double getBottomMargin()
    {
        double margin;
        getLock();
        // The chart stores margins in inches; callers get points, so 0.75 in comes back as 54 pt.
        margin = convertInchesToPoints(chart.getBottomMargin());
        releaseLock();
        return margin;
    }

    public double getLeftMargin()
    {
        double margin;
        getLock();
        margin = convertInchesToPoints(chart.getLeftMargin());
        releaseLock();
        return margin;
    }

    public void getLock()
    {
        view.getLock();
    }

    public int getNumCopies()
    {
        int copies;
        getLock();
        copies = chart.getNumCopies();
        releaseLock();
        return copies;
    }

    public int getOrientation()
    {
        int orientation;
        getLock();
        // Landscape maps to 1 and portrait to 0, matching setOrientation.
        orientation = chart.isLandscape()?1:0;
        releaseLock();
        return orientation;
    }

    // the page as printed: landscape turns the paper
    public double getPaperHeight()
    {
        double height;
        getLock();
        // Chart sizes are stored unrotated in twips, so in landscape the printed height is the
        // stored width: 12240 by 15840 twips in landscape gives a height of 12240 / 20 = 612 pt.
        height = convertTwipsToPoints(chart.isLandscape() ? chart.getPaperWidth() : chart.getPaperHeight());
        releaseLock();
        return height;
    }

    public double getPaperWidth()
    {
        double width;
        getLock();
        width = convertTwipsToPoints(chart.isLandscape() ? chart.getPaperHeight() : chart.getPaperWidth());
        releaseLock();
        return width;
    }

    public double getRightMargin()
    {
        double margin;
        getLock();
        margin = convertInchesToPoints(chart.getRightMargin());
        releaseLock();
        return margin;
    }

    public double getTopMargin()
    {
        double margin;
        getLock();
        margin = convertInchesToPoints(chart.getTopMargin());
        releaseLock();
        return margin;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void print(DrawContext dc, int pageNum)
    {
        getLock();

        // Each printer gets the same dc and page number, in rising overlay index; the base class
        // draws nothing itself.
        for (int i = overlayIter(); i >= 0; i = overlayIter(i))
            getOverlay(i).print(dc, pageNum);

        releaseLock();
    }

    public void releaseLock()
    {
        view.releaseLock();
    }

    public void setBottomMargin(double bottomMargin)
    {
        getLock();
        chart.setBottomMargin(convertPointsToInches(bottomMargin));
        releaseLock();
    }

    public void setModified(boolean m)
    {
        getLock();
        modified = m;
        // The chart's new flag is kept as the opposite of modified.
        chart.m_bNew = !m;
        releaseLock();
    }

    public void setLeftMargin(double leftMargin)
    {
        getLock();
        chart.setLeftMargin(convertPointsToInches(leftMargin));
        releaseLock();
    }

    public void setNumCopies(int nCopies)
    {
        getLock();
        chart.setNumCopies(nCopies);
        releaseLock();
    }

    public void setOrientation(int orientation)
    {
        getLock();
        // Only 1 selects landscape; any other value gives portrait.
        chart.setLandscape(orientation == 1);
        releaseLock();
    }

    // the page as printed, as the getters give it
    public void setPaperHeight(double height) throws LocalizedException
    {
        getLock();
        // The height is the printed height, so in landscape it goes into the chart's width slot:
        // 612 pt becomes 12240 twips of stored width, and the stored height stays.
        if (chart.isLandscape())
            chart.setPaperSize(convertPointstoTwips(height), chart.getPaperHeight());
        else
            chart.setPaperSize(chart.getPaperWidth(), convertPointstoTwips(height));
        releaseLock();
    }

    public void setPaperWidth(double width) throws FilePrintException, LocalizedException
    {
        getLock();
        // Mirror of setPaperHeight: in landscape the printed width is the stored height.
        if (chart.isLandscape())
            chart.setPaperSize(chart.getPaperWidth(), convertPointstoTwips(width));
        else
            chart.setPaperSize(convertPointstoTwips(width), chart.getPaperHeight());
        releaseLock();
    }

    public void setRightMargin(double rightMargin)
    {
        getLock();
        chart.setRightMargin(convertPointsToInches(rightMargin));
        releaseLock();
    }

    public void setTopMargin(double topMargin)
    {
        getLock();
        chart.setTopMargin(convertPointsToInches(topMargin));
        releaseLock();
    }

    public int getEndPage()
    {
        return m_endPage;
    }

    public int getStartPage()
    {
        return m_startPage;
    }

    public void setEndPage(int page)
    {
        // Page numbers are stored as given, with no range check; -1 keeps meaning not set.
        m_endPage = page;
    }

    public void setStartPage(int page)
    {
        m_startPage = page;
    }

    public void addOverlay(int o, OverlayPrinter overlay)
    {
        // Grows to o + 4 slots, copying the old ones: with 8 slots, o = 9 gives 13 slots, entries
        // 0 to 7 kept.
        if (o >= overlays.length) // then copy array
        {
            OverlayPrinter temp[] = new OverlayPrinter[o + 4];
            System.arraycopy(overlays, 0, temp, 0, overlays.length);
            overlays = temp;
        }
        // An existing printer at the same index is replaced.
        overlays[o] = overlay;
    }

    public final int overlayIter()
    {
        return overlayIter(-1);
    }

    /**
     * Returns the next non-null slot after o, or -1 when none is left; start from overlayIter()
     * and pass the last index back in.
     */
    public final int overlayIter(int o)
    {
        for (o++; o < overlays.length; o++)
            if (overlays[o] != null)
                return o;
        return -1;
    }

    public final OverlayPrinter getOverlay(int o)
    {
        // Gives null for an empty slot, and an index past the array throws
        // ArrayIndexOutOfBoundsException.
        return overlays[o];
    }

    // print job that this object wraps
    private PrintableDocument job;
    private ComponentView view;
    private boolean modified;
    // -1 when not set
    private int m_startPage, m_endPage;

    protected Chart chart; // for use by subclasses
}
