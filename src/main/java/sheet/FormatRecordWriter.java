package sheet;

/**
 * Writes the record of a cell format style, for the pivot tables' formats.
 */
interface FormatRecordWriter
{
	void writeCustomFormat(CellFormatStyle format) throws Exception;
}
