package view;

import app.binary.FilePrintException;
import app.binary.LocalizedException;
import app.drawing.GraphicsContext;
import app.paint.DrawContext;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;
import javax.print.PrintService;

/**
 * Prints a print job with java.awt.print, on the print service given as the target or else on the
 * one PrinterJob finds. The job counts its pages and draws each one through a GraphicsContext over
 * the page's graphics, in device pixels of RESOLUTION per inch.
 */
public class PrinterDocument extends PrintableDocument implements Pageable, Printable
{
    private static final int RESOLUTION = 600;

    private final PrintJob m_job;
    private final AbstractComponent m_adapter;
    private final Object m_target;
    private final PageFormat m_format = new PageFormat();
    private int m_nPages;

    public PrinterDocument(PrintJob job, AbstractComponent adapter, Object target)
    {
        m_job = job;
        m_adapter = adapter;
        m_target = target;
    }

    /**
     * The paper is given upright and turned by the orientation; the whole sheet of paper is
     * printable, since the job keeps its own margins and prints its header and footer in them.
     */
    private void setupFormat()
    {
        boolean landscape = m_job.getOrientation() == 1;
        double width = m_job.getPaperWidth(), height = m_job.getPaperHeight();
        Paper paper = new Paper();
        paper.setSize(landscape ? height : width, landscape ? width : height);
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        m_format.setPaper(paper);
        m_format.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
    }

    /**
     * Prints before it returns: the job is drawn in the caller's thread, under the lock the caller
     * holds, and a failure reaches the caller.
     */
    public void filePrint(boolean showDialog, boolean background) throws FilePrintException, LocalizedException
    {
        Throwable error = null;
        try
        {
            PrinterJob printer = PrinterJob.getPrinterJob();
            if (m_target instanceof PrintService)
                printer.setPrintService((PrintService)m_target);
            setupFormat();
            m_nPages = getNumPages();
            printer.setPageable(this);
            printer.setCopies(m_job.getNumCopies());
            if (!showDialog || printer.printDialog())
                printer.print();
        }
        catch (Throwable e)
        {
            error = e;
        }
        cleanup(error);
    }

    /**
     * Tells the job how printing ended. A failure other than the user's cancelling is thrown on.
     */
    protected void cleanup(Throwable error) throws FilePrintException
    {
        m_job.finished(error);
        if (error != null && !(error instanceof PrinterAbortException))
            throw (FilePrintException)new FilePrintException().initCause(error);
    }

    /**
     * The pages are counted on a context of the same resolution over an image's graphics.
     */
    protected int getNumPages()
    {
        return m_job.getNumPages(createContext(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()));
    }

    private DrawContext createContext(Graphics2D g)
    {
        return new GraphicsContext(g, m_adapter, RESOLUTION);
    }

    public int getNumberOfPages()
    {
        return m_nPages;
    }

    public PageFormat getPageFormat(int pageIndex)
    {
        return m_format;
    }

    public Printable getPrintable(int pageIndex)
    {
        return this;
    }

    public int print(Graphics g, PageFormat format, int pageIndex)
    {
        if (pageIndex >= m_nPages)
            return NO_SUCH_PAGE;
        m_job.print(createContext((Graphics2D)g), pageIndex);
        return PAGE_EXISTS;
    }
}
