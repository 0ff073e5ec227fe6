/*
 * Base for workbook readers, holding the target book, the recovery callback and the detected
 * format; the recovery cookie comes from the callback's recoverable exception, or is null without
 * one.
 */
package sheet;

import app.binary.FileRecoverable;

abstract class BaseReader implements FileRecoverable {
  Book storage;
  final DocumentCallback recovery;
  DocumentFormat fileType = DocumentFormat.ACTUATE_9_WORKBOOK;

  BaseReader(Book book, DocumentCallback recovery) {
    this.storage = book;
    this.recovery = recovery;
  }

  abstract DocumentFormat read() throws Exception;

  abstract void close() throws Exception;

  public Object getFileRecoveryCookie() {
    return recovery.getRecoverableFileException() != null ? recovery.getRecoverableFileException()
            .getCookie() : null;
  }
}
