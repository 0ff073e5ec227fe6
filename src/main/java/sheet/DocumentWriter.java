/*
 * Base for book writers: it holds the book, target format, settings and view options, and
 * createWriter builds the concrete writer for a format.
 */
package sheet;

import app.binary.ChartData;
import resource.Marker;
import resource.WritableOutput;

abstract class DocumentWriter extends ChartData implements Marker {

	Book    		  workbook;
	DocumentFormat    format;
	WorkbookSettings  options;
	BookViewOptions   output;

	public DocumentWriter(Book workbook, DocumentFormat type, WorkbookSettings options, BookViewOptions output) {
		this.workbook = workbook;
		format = type;
		this.options = options;
		this.output = output;
	}

	/**
	 * Only a book with a pivot group is checked, and any exception from that validation propagates
	 * out of write().
	 */
	private void validate() throws Exception {
		if (workbook.hasPivotGroup())
			workbook.getPivotGroupImpl().validate();
	}

	/**
	 * The base write() only runs the pivot check and then reports false.
	 */
	public boolean write() throws Exception {
		validate();
		return false;
	}

	public abstract void close() throws Exception;

	static DocumentWriter createWriter(Book workbook, WritableOutput writableoutput, DocumentFormat format,
			WorkbookSettings options, BookViewOptions output) throws Exception {
		// Every format is given an ExcelCompoundWriter; the assert on the format is checked only
		// when assertions are enabled.
		assert format.isActuate9OrLater() || format.isExcelSpreadsheet();
		return new ExcelCompoundWriter(workbook, writableoutput, format, options, output);
	}
}
