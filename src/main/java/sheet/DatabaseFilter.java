/*
 * Holds a database range, a criteria range and an extract range. Each can be read as a string and
 * set against a book from an old range string, in a plain and a Local form. extract and every
 * setter may throw LocalizedException.
 */
package sheet;

import app.binary.LocalizedException;

public interface DatabaseFilter {
    void extract() throws LocalizedException;

    int getCountLastRowsSelected();

    String getCriteriaRange();

    String getDatabaseRange();

    String getExtractRange();

    void setCriteria(BookModel book, String oldRange) throws LocalizedException;

    void setCriteriaLocal(BookModel book, String oldRange) throws LocalizedException;

    void setDatabase(BookModel book, String oldRange) throws LocalizedException;

    void setDatabaseLocal(BookModel book, String oldRange) throws LocalizedException;

    void setExtract(BookModel book, String oldRange) throws LocalizedException;

    void setExtractLocal(BookModel book, String oldRange) throws LocalizedException;
}
