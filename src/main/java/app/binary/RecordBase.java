package app.binary;

import sheet.BiffRecordWriter;

/**
 * Base of the writers of a pivot table's records: the stream they write to.
 */
public class RecordBase {
    protected BiffRecordWriter stream;
}
