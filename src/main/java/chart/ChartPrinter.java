/*
 * Prints a chart as one page through the base print job. print holds the chart's lock while it
 * works out the printable area from the paper size and margins. It then sizes the chart by the
 * PrintInfo size mode, optionally centers it, moves the viewport origin and draws through a
 * ChartContext2 made once in the constructor. getLock and releaseLock pass straight through to the
 * chart.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Point2;
import view.AbstractComponent;
import view.PrintJobBase;

public class ChartPrinter extends PrintJobBase {
   private Chart m_chart;
   /**
    * Reused for every print call; resetLayout clears its previous layout before each resize.
    */
   private ChartContext2 m_painter;

   public ChartPrinter(Chart chart, AbstractComponent component, ChartView view, Object data) {
      super(component, view, chart.getPrintInfo(), false, data);
      this.m_chart = chart;
      this.m_painter = new ChartContext2(chart, view);
   }

   public void getLock() {
      this.m_chart.getLock();
   }

   public int getNumPages(DrawContext context) {
      // The count is always 1, but the chart lock is still taken and released around it.
      this.getLock();
      int pages = 1;
      this.releaseLock();
      return pages;
   }

   public ObjectBounds getPrintRect() {
      // The clip rectangle returned below is this same painter-based rectangle.
      return new ObjectBounds(this.m_painter);
   }

   public ObjectBounds getPrintClipRect() {
      return this.getPrintRect();
   }

   private int pixelsToTwipsX(DrawContext context, int value) {
      // Scales value by getActualPixelsX()/1440 and rounds half up: 2880 with 96 gives 192.
      return (int)((double)value * context.getActualPixelsX() / 1440.0D + 0.5D);
   }

   private int pixelsToTwipsY(DrawContext context, int value) {
      return (int)((double)value * context.getActualPixelsY() / 1440.0D + 0.5D);
   }

   public void print(DrawContext context, int page) {
      this.getLock();
      // Margins and paper size go through convertPointstoTwips; the area is the paper size minus
      // both margins on each axis.
      int top = this.convertPointstoTwips(this.getTopMargin());
      int left = this.convertPointstoTwips(this.getLeftMargin());
      int width = this.convertPointstoTwips(this.getPaperWidth() - this.getLeftMargin() - this.getRightMargin());
      int height = this.convertPointstoTwips(this.getPaperHeight() - this.getTopMargin() - this.getBottomMargin());
      // When the margins leave no positive area, nothing is drawn, but the lock is still released
      // at the end.
      if (width > 0 && height > 0) {
         PrintInfo printInfo = this.m_chart.getPrintInfo();
         int printWidth;
         int printHeight;
         boolean hCenter;
         boolean vCenter;
         switch(printInfo.m_sPrintSize) {
         // Mode 2 fits the area while keeping the chart's twips aspect ratio: getAspectDimensions
         // adjusts size, which is then read back. The result is centered both ways.
         case 2:
            Point2 size = new Point2(width, height);
            Bounds twips = this.m_chart.getTwipsCoordinates();
            Bounds.getAspectDimensions(size, twips.width, twips.height);
            printWidth = size.x;
            printHeight = size.y;
            hCenter = true;
            vCenter = true;
            break;
         // Mode 3 stretches the chart over the whole area with no centering.
         case 3:
            printWidth = width;
            printHeight = height;
            hCenter = false;
            vCenter = false;
            break;
         default:
            // Any other mode uses the chart's own twips size, cut down to the area, with centering
            // taken from the PrintInfo flags.
            twips = this.m_chart.getTwipsCoordinates();
            printWidth = Math.min(width, twips.width);
            printHeight = Math.min(height, twips.height);
            hCenter = printInfo.m_bHCenter;
            vCenter = printInfo.m_bVCenter;
         }

         if (hCenter) {
            // Moves the chart by half the unused width: an area 10000 wide with a chart 6000 wide
            // adds 2000 to left.
            left += (width - printWidth) / 2;
         }

         if (vCenter) {
            top += (height - printHeight) / 2;
         }

         context.setViewportOrg(this.pixelsToTwipsX(context, left), this.pixelsToTwipsY(context, top));
         // The layout is reset before setSize so the painter lays out again for the print size
         // before draw.
         this.m_painter.resetLayout();
         this.m_painter.setSize(this.pixelsToTwipsX(context, printWidth), this.pixelsToTwipsY(context, printHeight));
         this.m_painter.draw(context);
         super.print(context, page);
      }

      this.releaseLock();
   }

   public void releaseLock() {
      this.m_chart.releaseLock();
   }
}
