/*
 * Offers a single print service as every printer and the default, and keeps the PostScript that
 * each print job writes so it can be read back from jobs.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in printer, not part of the engine: the printer a run finds where the machine has none.
 * java.awt.print finds it as it finds any printer, through PrintServiceLookup (registered in
 * META-INF/services), after the machine's own printers. Each job it is sent is drawn by the JDK's
 * PostScript stream service, and the PostScript of every job is kept in jobs.
 */
public class StandInPrinter extends PrintServiceLookup
{
    public static final List<ByteArrayOutputStream> jobs = new ArrayList<ByteArrayOutputStream>();

    private static final StreamPrintService printer = new Service();

    public PrintService getDefaultPrintService()
    {
        return printer;
    }

    public PrintService[] getPrintServices()
    {
        return new PrintService[] { printer };
    }

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
    {
        return flavor == null || printer.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
    {
        return new MultiDocPrintService[0];
    }

    /**
     * A print service that answers as the PostScript service does and hands each job to a new
     * one writing into a kept stream.
     */
    static class Service extends StreamPrintService
    {
        private static final StreamPrintServiceFactory postScript = StreamPrintServiceFactory
            .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0];
        private final StreamPrintService format = postScript.getPrintService(null);

        Service()
        {
            // No stream is given, so getOutputStream returns null rather than any job's buffer.
            super(null);
        }

        public String getName()
        {
            return "Stand-in printer";
        }

        public DocPrintJob createPrintJob()
        {
            ByteArrayOutputStream job = new ByteArrayOutputStream();
            synchronized (jobs)
            {
                jobs.add(job);
            }
            // A JDK stream service writes all its jobs to the one stream it was made with; here
            // each job instead gets a fresh PostScript service over its own buffer.
            return postScript.getPrintService(job).createPrintJob();
        }

        public String getOutputFormat()
        {
            return format.getOutputFormat();
        }

        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener)
        {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener)
        {
        }

        public PrintServiceAttributeSet getAttributes()
        {
            return format.getAttributes();
        }

        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category)
        {
            return format.getAttribute(category);
        }

        public DocFlavor[] getSupportedDocFlavors()
        {
            return format.getSupportedDocFlavors();
        }

        public boolean isDocFlavorSupported(DocFlavor flavor)
        {
            return format.isDocFlavorSupported(flavor);
        }

        public Class<?>[] getSupportedAttributeCategories()
        {
            return format.getSupportedAttributeCategories();
        }

        public boolean isAttributeCategorySupported(Class<? extends Attribute> category)
        {
            return format.isAttributeCategorySupported(category);
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> category)
        {
            return format.getDefaultAttributeValue(category);
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes)
        {
            return format.getSupportedAttributeValues(category, flavor, attributes);
        }

        public boolean isAttributeValueSupported(Attribute value, DocFlavor flavor, AttributeSet attributes)
        {
            return format.isAttributeValueSupported(value, flavor, attributes);
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes)
        {
            return format.getUnsupportedAttributes(flavor, attributes);
        }

        public ServiceUIFactory getServiceUIFactory()
        {
            return null;
        }
    }
}
