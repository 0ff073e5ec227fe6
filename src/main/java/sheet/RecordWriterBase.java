package sheet;

import app.binary.CodecBase;
import app.binary.EncryptionException;
import app.binary.LocaleUtil;
import app.paint.ByteBuilder;

/**
 * The state that the BIFF record reader and writer share: the book, the file's format and version,
 * the record buffer with its position and limit, the text converter and the cipher.
 */
public class RecordWriterBase
{
	Book workbook;

	/**
	 * The compact form: an index byte names each record instead of a 4-byte header.
	 */
	boolean hasOldRecords;

	private DocumentFormat documentFormat;

	/**
	 * The version word of the file's BOF: 0x500 for BIFF5, 0x600 for BIFF8, higher for the
	 * native formats.
	 */
	private int fileVersion;

	private final boolean writing;

	/**
	 * The record buffer. The reader holds the current record's body in it; the writer builds the
	 * record, header first.
	 */
	public byte[] recordBuffer;

	/**
	 * The read or write position in the buffer.
	 */
	public int position;

	/**
	 * The reader's end of the current record; the writer's end of the room for one record.
	 */
	public int recordEnd;

	/**
	 * The largest record, its 4-byte header included.
	 */
	int maxRecordSize;

	int maxRow;

	int maxColumn;

	/**
	 * Strings carry an option byte and may hold 16-bit characters (BIFF8); else they are bytes of
	 * the code page.
	 */
	boolean unicodeStrings;

	CodecBase textConverter;

	short codePage;

	byte[] tempBuffer = new byte[64];

	final byte[] scratch = new byte[8];

	ByteBuilder m_cb = new ByteBuilder();

	BiffCipher cipher;

	boolean encrypting;

	/**
	 * A whole record, header included, that the reader takes instead of the next one of the
	 * stream.
	 */
	byte[] pendingData;

	/**
	 * Charts are written in their compact form.
	 */
	boolean compactChart;

	/**
	 * The record types of the compact form and their fixed lengths (-1: a length follows). No
	 * record table of that form is known here, so every compact record reads as corrupt.
	 */
	static final short[] m_oldRecords = {};

	static final short[] m_oldLengths = {};

	RecordWriterBase(Book book, boolean hasOldRecords, DocumentFormat documentFormat, boolean writing)
	{
		workbook = book;
		this.hasOldRecords = hasOldRecords;
		this.writing = writing;
		codePage = book.getGroup().getCodePage();
		textConverter = LocaleUtil.getTextConverter(codePage);
		setDocumentFormat(documentFormat, writing);
	}

	public final Book getBook()
	{
		return workbook;
	}

	public final DocumentFormat getDocumentFormat()
	{
		return documentFormat;
	}

	/**
	 * Takes the format and the version it is written in.
	 */
	final void setDocumentFormat(DocumentFormat documentFormat, boolean writing)
	{
		this.documentFormat = documentFormat;
		switch (documentFormat.getExecutableCode())
		{
		case 4:
		case 5:
			setFileVersion(0x500);
			break;
		case 12:
			setFileVersion(1553);
			break;
		case 13:
			setFileVersion(1793);
			break;
		case 17:
			setFileVersion(2818);
			break;
		case 18:
			setFileVersion(3104);
			break;
		default:
			setFileVersion(0x600);
			break;
		}
		initVersion();
	}

	final void setFileVersion(int version)
	{
		fileVersion = version;
	}

	/**
	 * Sets the limits that follow from the version, and gives the buffer room for a record.
	 */
	final void initVersion()
	{
		boolean biff8 = getBiffVersion() >= 8;
		maxRecordSize = biff8 ? 8228 : 2084;
		maxRow = fileVersion >= 1792 ? 0x3fffffff : biff8 ? 0xffff : 0x3fff;
		maxColumn = fileVersion >= 1792 ? 0x7fff : 0xff;
		unicodeStrings = biff8;
		// Room past the limit for the headers of a wrapped record.
		if (recordBuffer == null || recordBuffer.length < maxRecordSize + 16)
		{
			byte[] buf = new byte[maxRecordSize + 16];
			if (recordBuffer != null)
				System.arraycopy(recordBuffer, 0, buf, 0, recordBuffer.length);
			recordBuffer = buf;
		}
		if (writing)
			recordEnd = maxRecordSize;
	}

	public final int getBiffVersion()
	{
		return fileVersion >= 0x600 ? 8 : 5;
	}

	/**
	 * 5 or 8 for an Excel file, 0 for the native formats.
	 */
	public final int getExcelVersion()
	{
		return isExcelFile() ? documentFormat.getExcelVersion() : 0;
	}

	public final int getF1Version()
	{
		return fileVersion;
	}

	public final boolean isExcelFile()
	{
		return documentFormat.isExcelSpreadsheet();
	}

	public final boolean isF1File()
	{
		return !isExcelFile();
	}

	public final boolean isF1BeforeVersion11()
	{
		return isF1File() && fileVersion < 2816;
	}

	public final boolean isCompressed()
	{
		return hasOldRecords;
	}

	public final ViewMode getDocumentRole()
	{
		return documentFormat.getDocumentRole();
	}

	/**
	 * The file type the formula engine reads and writes formulas in: 1 BIFF5 and 2 BIFF8 for Excel,
	 * 4 and 5 for the native formats of those layouts, 3 for the native ones with long rows.
	 */
	final short getCalcEngineFileType()
	{
		if (isExcelFile())
			return (short) (getBiffVersion() >= 8 ? 2 : 1);
		if (fileVersion >= 1792)
			return 3;
		return (short) (getBiffVersion() >= 8 ? 5 : 4);
	}

	public final int getMaxRow()
	{
		return maxRow;
	}

	public final int getMaxCol()
	{
		return maxColumn;
	}

	public final int position()
	{
		return position;
	}

	public final void position(int position)
	{
		this.position = position;
	}

	public final int limit()
	{
		return recordEnd;
	}

	public final int capacity()
	{
		return maxRecordSize;
	}

	final void ensureTempBuffer(int size)
	{
		if (tempBuffer == null || tempBuffer.length < size)
			tempBuffer = new byte[Math.max(size, 64)];
	}

	/**
	 * Reads a little-endian short at an offset of the buffer.
	 */
	final short getShort(int offset)
	{
		return (short) ((recordBuffer[offset] & 0xFF) | recordBuffer[offset + 1] << 8);
	}

	final int getInt(int offset)
	{
		return (recordBuffer[offset] & 0xFF) | (recordBuffer[offset + 1] & 0xFF) << 8
				| (recordBuffer[offset + 2] & 0xFF) << 16 | recordBuffer[offset + 3] << 24;
	}

	/**
	 * A row is of the default size when its height and its height-follows-the-font flag are the
	 * sheet's default ones.
	 */
	static boolean isDefaultSize(boolean defaultSynced, int defaultSize, boolean synced, int size)
	{
		return synced == defaultSynced && size == defaultSize;
	}

	static void throwInvalidPassword() throws ProtectionErrors
	{
		throw new ProtectionErrors(EncryptionException.eInvalidPassword);
	}

	public static int b2i(boolean b)
	{
		return b ? 1 : 0;
	}
}
