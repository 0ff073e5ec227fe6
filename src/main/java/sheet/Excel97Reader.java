/*
 * Reads a BIFF workbook from a compound storage file. The constructor rewinds the input and opens
 * the storage, read() opens the "Workbook" stream and passes it to BiffBookReader, and close()
 * releases the storage.
 */
package sheet;

import app.binary.LocalizedException;
import compound.StorageFactory;
import resource.Marker;
import resource.RandomAccessInput;
import resource.StorageFile;

class Excel97Reader extends BaseReader implements Marker {
  final StorageFile workbookStorage;

  public Excel97Reader(Book book, RandomAccessInput rawInput, DocumentCallback recovery) throws Exception {
    super(book, recovery);

    rawInput.seek(0L);
    workbookStorage = StorageFactory.openStorage(rawInput, 16);
  }

  /**
   * If loading does not complete, the finally block resets the book with init(true), and the
   * stream is released on every path. The working file becomes the source file only when none is
   * set and the reader reports an Excel file.
   */
  DocumentFormat read() throws Exception {
    boolean completed = false;

    RandomAccessInput input = openWorkbookStream();

    BiffBookReader reader = null;
    try {
      fileType = DocumentFormat.EXCEL_97_WORKBOOK;
      storage.init(false);

      reader = new BiffBookReader(storage, input, null, false, fileType, recovery, workbookStorage,
              getFileRecoveryCookie());

      fileType = reader.readWorkbook();

      storage.endLoad();
      completed = true;

      if (storage.sourceFile == null) {
        if (reader.isExcelFile())
          storage.sourceFile = storage.getWorkingFile();
      }

      DocumentFormat fileType = this.fileType;
      reader.releaseStream();
      return fileType;

    } catch (Exception e) {
      if (reader != null) {
        reader.releaseStream();
      }
      throw e;
    } finally {
      if (!completed) {
        storage.init(true);
      }
      input.release();
    }
  }

  /**
   * If "Workbook" cannot be opened, a "Book" stream is probed. In both cases a LocalizedException
   * with code 12 is thrown: it carries the original cause when there is no "Book" stream, or a
   * resource message when there is one.
   */
  RandomAccessInput openWorkbookStream() throws Exception {
    RandomAccessInput input = null;

    try {
      fileType = DocumentFormat.EXCEL_97_WORKBOOK;
      input = workbookStorage.openStream("Workbook", 16);
    } catch (Exception e) {
      try {
        // The file has a "Book" stream instead of a "Workbook" stream
        input = workbookStorage.openStream("Book", 16);
        input.release();
      } catch (Exception ie) {
        throw new LocalizedException((short) 12, e);
      }
      throw new LocalizedException((short) 12, SheetResources
              .getResources(storage.getGroup()).getString(1073741829));
    }
    return input;
  }

  void close() throws Exception {
    workbookStorage.release();
  }
}
