/*
 * Holds a worksheet's print options: header and footer text, row and column page breaks, grid line
 * and heading visibility, centring and a page range. init resets them to defaults and loads the
 * default header and footer from the sheet resources for the UI locale. newInstance builds an
 * empty instance bound to the destination worksheet, and copy then fills in every option from the
 * source. Most public setters write the field or call the Impl setter and then call modified to
 * mark the owning book as changed.
 */
package sheet;

import view.Chart;
import app.binary.CalcContext;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FileRecoverable;

public class PrintSetup extends Chart
	implements HeadingVisibility
{

	public void clear() {
		// Visibility flags, centring and the page range are left unchanged.
		footer = header = null;
		rowBreaks.clear();
		colBreaks.clear();
	}

	public PageBreaks getColBreaks() {
		return colBreaks;
	}

	public String getFooter() {
		return footer;
	}

	public String getHeader() {
		return header;
	}

	public PageBreaks getRowBreaks() {
		return rowBreaks;
	}

	public boolean isShowColHeading() {
		return showColHeading;
	}

	public boolean isShowColHeading(int i) {
		return showColHeading;
	}

	public boolean isShowGridLines() {
		return showGridLines;
	}

	public boolean isShowRowHeading() {
		return showRowHeading;
	}

	public boolean isShowRowHeading(int i) {
		return showRowHeading;
	}

	PrintSetup(Worksheet worksheet1) {
		rowBreaks = new PageBreaks(this);
		colBreaks = new PageBreaks(this);
		// Both page bounds start at -1, the same value that init restores.
		startPage = endPage = -1;
		worksheet = worksheet1;
	}

	protected PrintSetup(PrintSetup printsetup, CopyInfo copyinfo) {
		rowBreaks = new PageBreaks(this);
		colBreaks = new PageBreaks(this);
		startPage = endPage = -1;
		// The copy is bound to the destination counterpart of the source's worksheet, looked up
		// through the same CopyInfo.
		worksheet = (Worksheet) printsetup.worksheet.getDstCopy(copyinfo);
	}

	public void setFooter(String s) {
		setFooterImpl(s);
		modified();
	}

	public void setFooterImpl(String s) {
		footer = s;
	}

	public void setHeader(String s) {
		setHeaderImpl(s);
		modified();
	}

	public void setHeaderImpl(String s) {
		header = s;
	}

	public boolean isHCenter() {
		return m_bHCenter;
	}

	public void setHCenter(boolean flag) {
		m_bHCenter = flag;
		modified();
	}

	public boolean isVCenter() {
		return m_bVCenter;
	}

	public void setVCenter(boolean flag) {
		m_bVCenter = flag;
		modified();
	}

	public void setShowColHeading(boolean flag) {
		showColHeading = flag;
		modified();
	}

	public void setShowGridLines(boolean flag) {
		showGridLines = flag;
	}

	public void setShowRowHeading(boolean flag) {
		showRowHeading = flag;
		modified();
	}

	public CopyableContainer newInstance(CopyInfo copyinfo) {
		// Only the worksheet is bound here; copy must follow to bring over the options.
		return new PrintSetup(this, copyinfo);
	}

	public void copy(CopySource copysource, CopyInfo copyinfo) {
		PrintSetup printsetup = (PrintSetup) copysource;
		showGridLines = printsetup.showGridLines;
		showRowHeading = printsetup.showRowHeading;
		showColHeading = printsetup.showColHeading;
		m_bHCenter = printsetup.m_bHCenter;
		m_bVCenter = printsetup.m_bVCenter;
		setHeaderImpl(printsetup.header);
		setFooterImpl(printsetup.footer);
		startPage = printsetup.startPage;
		endPage = printsetup.endPage;
		// Breaks are copied into this instance's own final PageBreaks objects rather than shared
		// with the source.
		rowBreaks.copy(printsetup.rowBreaks);
		colBreaks.copy(printsetup.colBreaks);
		super.copy(copysource, copyinfo);
	}

	public void init(CalcContext calccontext) {
		super.init(calccontext);
		clear();
		showColHeading = false;
		showRowHeading = false;
		showGridLines = true;
		SheetResources sheetresources = SheetResources.getResources(worksheet.getBook().getGroup(), calccontext.m_lcidUI);
		setHeaderImpl(sheetresources.getString(1073741912));
		setFooterImpl(sheetresources.getString(1073741913));
		startPage = endPage = -1;
	}

	public void modified() {
		// Passing false marks the book modified without invalidating the sheet; markModified(true)
		// instead passes false to the book and invalidates the worksheet with notification.
		markModified(false);
	}

	void markModified(boolean flag) {
		// Without a worksheet, nothing is marked.
		if (worksheet != null) {
			Worksheet worksheet1 = worksheet;
			worksheet1.m_book.modified(!flag);
			if (flag)
				worksheet1.invalidateWithNotify(false, false, false);
		}
	}

	void restorePrintOptions(boolean flag, boolean flag1, FileRecoverable filerecoverable) {
		// Only the two heading flags are set, and modified is not called.
		showRowHeading = flag;
		showColHeading = flag1;
	}

	private int startPage;
	private int endPage;
	final Worksheet worksheet;
	final PageBreaks rowBreaks;
	final PageBreaks colBreaks;
	boolean showGridLines;
	boolean showRowHeading;
	boolean showColHeading;
	// The sheet is centred on the page across and down
	public boolean m_bHCenter;
	public boolean m_bVCenter;
	String header;
	String footer;
}
