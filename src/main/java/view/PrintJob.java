/*
 * Page setup and printing contract: margins, paper size, page range, copy count, orientation and a
 * modified flag, plus printing one page into a DrawContext. finished receives a Throwable when the
 * job ends. PrintJobBase implements the margins and paper sizes in points and treats orientation 1
 * as landscape.
 */
package view;

import app.binary.LocalizedException;
import app.paint.DrawContext;

public interface PrintJob
{
    void finished(Throwable exc);
    double getBottomMargin();
    int getEndPage();
    double getLeftMargin();
    int getNumCopies();

    // number of pages in a report
    int getNumPages(DrawContext dc);

    int getOrientation();
    double getPaperHeight();
    double getPaperWidth();
    double getRightMargin();
    int getStartPage();
    double getTopMargin();
    boolean isModified();
    void print(DrawContext dc, int pageNum);
    void setBottomMargin(double bottomMargin);
    void setEndPage(int page);
    void setLeftMargin(double leftMargin);
    void setNumCopies(int nCopies);
    void setOrientation(int orientation);
    void setPaperHeight(double height) throws LocalizedException;
    void setPaperWidth(double width) throws LocalizedException;
    void setRightMargin(double rightMargin);
    void setStartPage(int page);
    void setTopMargin(double topMargin);
    void setModified(boolean m);
}
