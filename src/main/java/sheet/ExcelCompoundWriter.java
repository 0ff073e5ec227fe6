/*
 * Writes a workbook as a compound storage file with a BIFF workbook stream. The constructor makes
 * sure the output is seekable and creates the storage on it. write lets the base class run,
 * optionally moves the elements of an Excel template into the new storage, and then writes the
 * BIFF stream. close releases the storage and any buffer that was created, so it belongs after
 * write.
 */
package sheet;

import resource.RandomAccessInput;
import resource.ResourceLocator;
import resource.SeekableBuffer;
import resource.SeekableStream;
import resource.StorageFile;
import resource.WritableOutput;
import compound.StorageFactory;

public class ExcelCompoundWriter extends DocumentWriter {
	final StorageFile storage;

	final SeekableStream wrappedStream;

	public ExcelCompoundWriter(Book book, WritableOutput stream, DocumentFormat format, WorkbookSettings workbookSettings, BookViewOptions options) throws Exception {
		super(book, format, workbookSettings, options);
		assert format.isExcelSpreadsheet();
		// Output that is not seekable is wrapped in a SeekableBuffer, and the storage is built on
		// that buffer.
		SeekableStream seekableStream = stream.isSeekable() && (stream instanceof SeekableStream) ? (SeekableStream) stream : new SeekableBuffer(stream);
		storage = StorageFactory.createStorage(seekableStream, 18);
		// The wrapped stream is kept only when a buffer was created, so close releases only what
		// this class made.
		wrappedStream = seekableStream != stream ? seekableStream : null;
	}

	public boolean write() throws Exception {
		boolean flag = super.write();
		if(workbook.m_templateFormat != null && workbook.getWorkingFile() != null) {
			RandomAccessInput templateInput = ResourceLocator.getSeekableInputStream(workbook.getWorkingFile(), workbook
			        .getExcelTemplate(true));
			StorageFile templateStorage = StorageFactory.openStorage(templateInput, 16);
			try {
				// The flag handed to BiffBookWriter starts as true and drops to false when the
				// template lacks the matching VBA project storage.
				flag = true;
				if(format.isExcel97Spreadsheet()) {
					// Opening and releasing the main stream checks that it exists; if it is
					// missing, the exception skips the element copy below.
					templateStorage.openStream("Workbook", 16).release();
					try {
						templateStorage.openStorage("_VBA_PROJECT_CUR", 16).release();
					} catch(Exception e) {
						flag = false;
					}
				}
				if(format == DocumentFormat.EXCEL_5_WORKBOOK) {
					templateStorage.openStream("Book", 16).release();
					try {
						templateStorage.openStorage("_VBA_PROJECT", 16).release();
					} catch(Exception e) {
						flag = false;
					}
				}
				String elementNames[] = templateStorage.getElementNames();
				for(int k = 0; k < elementNames.length; k++) {
					String key = elementNames[k];
					// Only the workbook streams and the two named storages are held back, compared
					// ignoring case; every other element moves under its own name.
					if(!key.equalsIgnoreCase("Book") && !key.equalsIgnoreCase("Workbook") && !key.equalsIgnoreCase("_SX_DB") && !key.equalsIgnoreCase("_SX_DB_CUR"))
						templateStorage.moveElementTo(key, storage, key, 1);
				}

			} catch(Exception exception) {
				// Template errors are swallowed unless the output requires a template, and the
				// finally block still releases both inputs.
				if(output.isFailIfNoExcelTemplate() && workbook.m_templateFormat != null)
					throw new TemplateException(TemplateException.eBadOrMissingExcelTemplate, exception);
			} finally {
				templateStorage.release();
				templateInput.release();
			}
		}
		WritableOutput workbookStream = storage.createStream(format.isExcel97Spreadsheet() ? "Workbook" : "Book", 18);
		BiffBookWriter biffwriter = new BiffBookWriter(workbook, storage, workbookStream, false, format, false, flag, options, output);
		biffwriter.writeBook(format);
		// The write counts as a success only when the writer reports that no data was lost.
		boolean success = !biffwriter.lostData();
		biffwriter.releaseStream();
		workbookStream.release();
		return success;
	}

	public void close() throws Exception {
		storage.release();
		if(wrappedStream != null)
			wrappedStream.release();
	}
}
