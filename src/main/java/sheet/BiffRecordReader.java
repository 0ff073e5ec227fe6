/*
 * Decodes a stream of typed records into a working buffer and reads little-endian values from it.
 * readRecordInternal fills recordBuffer, position and recordEnd from one of three sources: the
 * stream (decrypting bodies when encrypting is set), pendingData, or a record already peeked into
 * the saved slots. Records with bit 0x800 then pass through pushPopRecordState, which may narrow
 * the body to an inner record. The typed getters read inside position..recordEnd. When a value
 * runs past recordEnd, they fall back to get(byte[],int,int), which reads the next record and
 * accepts only type 60. Strings are read the same way, record after record.
 */
package sheet;

import resource.RandomAccessInput;

import app.binary.CharBuffer;
import app.binary.FileRecoverable;
import app.binary.FormatGroup;
import app.binary.InvalidFileException;
import app.binary.LocalizedException;

import app.paint.ByteBuilder;
import app.paint.FontRun;
import app.paint.FontRunList;

import util.MathUtil;

import java.io.IOException;

public class BiffRecordReader extends RecordWriterBase implements ObjectMarker,
		FileRecoverable
{
	FormatGroup formatGroup;

	DocumentCallback documentOpenCallback;

	Object fileRecoveryCookie;

	/**
	 * Type of the record now in recordBuffer. It is -1 for types 0xf1b8..0xf7ff outside F1 files,
	 * and the inner type after pushPopRecordState unwraps a record.
	 */
	protected int recordType;

	/**
	 * Set to 0 for each record read and to 10 after an unwrap; a wrapper met while it is nonzero
	 * is treated as corrupt.
	 */
	int encryptionMode;

	/**
	 * The saved* fields form one peeked-record slot: peekRecord fills them and sets stateSaved,
	 * and the next readRecord or restoreRecord copies them back into the live fields.
	 */
	private byte[] savedBuffer;

	private int savedPosition;

	private int savedLength;

	private int savedRecordType;

	private int savedEncryptionMode;

	private int savedRecordFlags;

	/**
	 * True while the saved slot holds a record that readRecord has not yet returned.
	 */
	private boolean stateSaved = false;

	/**
	 * Type of the latest earlier record that was not type 60, updated at the start of each stream
	 * read.
	 */
	int recordFlags;

	RandomAccessInput stream;

	public interface SubReader
	{
		boolean read(int offset, Worksheet sb) throws Exception;

		void onBookFinished() throws LocalizedException;
	}

	/**
	 * input may be null; then no reference is taken and releaseStream does nothing.
	 */
	BiffRecordReader(Book book, RandomAccessInput input, boolean bOldRecords,
			DocumentFormat documentFormat, DocumentCallback documentOpenCallback,
			Object fileRecoveryCookie)
	{
		super(book, bOldRecords, documentFormat, false);
		stream = input;
		if (input != null)
			stream.addRef();
		formatGroup = new FormatGroup(book.getGroup());
		this.documentOpenCallback = documentOpenCallback;
		this.fileRecoveryCookie = fileRecoveryCookie;
	}

	/**
	 * Builds a reader over another input for the same book, flags and callbacks. When from is
	 * encrypting, the new reader gets its own clone of the cipher, reset before use.
	 */
	public BiffRecordReader(BiffRecordReader from, RandomAccessInput input)
	{
		this(from.workbook, input, from.hasOldRecords,
				from.getDocumentFormat(),
				from.documentOpenCallback , from.fileRecoveryCookie);
		if (from.encrypting)
		{
			cipher = (BiffCipher) from.cipher.clone();
			cipher.reset();
			encrypting = true;
		}
	}

	public Object getFileRecoveryCookie()
	{
		return fileRecoveryCookie;
	}

	public final int bytesLeft()
	{
		// recordEnd is the end offset of the current body in recordBuffer, not always a length
		// counted from 0, because an unwrapped inner record ends before the buffer does.
		return recordEnd - position;
	}

	/**
	 * Throws rather than reading on when size bytes would pass recordEnd; unlike the getters, it
	 * never moves into a following record.
	 */
	public final void checkBuf(int size) throws Exception
	{
		if (position + size > recordEnd)
			throwCorruptFile();
	}

	public final int get() throws InvalidFileException, IOException
	{
		// Fast path inside the current body; at recordEnd the byte comes from the next record,
		// which must be type 60.
		if (position < recordEnd)
			return recordBuffer[position++] & 0xFF;
		get(scratch, 0, 1);
		return scratch[0] & 0xFF;
	}

	public final byte getByte() throws Exception
	{
		return (byte) get();
	}

	public final double getDouble() throws InvalidFileException, IOException
	{
		// When fewer than 8 bytes remain, they are gathered across the record boundary into
		// scratch before MathUtil.bytesToDouble decodes them.
		if (position + 8 <= recordEnd)
		{
			position += 8;
			return MathUtil.bytesToDouble(recordBuffer, position - 8);
		}
		get(scratch, 0, 8);
		return MathUtil.bytesToDouble(scratch, 0);
	}

	public final float getFloat() throws Exception
	{
		return (float) getDouble();
	}

	public final int getInt() throws InvalidFileException, IOException
	{
		if (position + 4 <= recordEnd)
		{
			// (position += 4) - 4 advances first and then indexes back; the top byte is left
			// signed, which sets bit 31 directly without a mask.
			return ((recordBuffer[(position += 4) - 4] & 0xFF) |
					(recordBuffer[position - 3] & 0xFF) << 8 |
					(recordBuffer[position - 2] & 0xFF) << 16 | recordBuffer[position - 1] << 24);
		}
		get(scratch, 0, 4);
		return ((scratch[0] & 0xFF) | (scratch[1] & 0xFF) << 8 | (scratch[2] & 0xFF) << 16 | scratch[3] << 24);
	}

	public final String getString() throws Exception
	{
		return readString();
	}

	public final long getLong() throws Exception
	{
		// Assembles eight bytes little-endian one get() at a time, so each byte may come from a
		// following record. The += acts as OR because the shifted bytes never overlap.
		long res = 0L;
		for (int i = 0; i < 8; i++)
			res += ((long) get()) << (i * 8);
		return res;
	}

	public final int getRGB() throws Exception
	{
		return getInt();
	}

	/**
	 * Decodes a packed 32-bit number. If bit 1 is set, the upper 30 bits are a signed integer; if
	 * it is clear, they are the high 32 bits of a double whose low word is zero. Bit 0 divides by
	 * 100. Example: 0x193 has both bits set, and 0x193 >> 2 = 100, so the result is 1.0.
	 * 0x3FF00000 has neither bit set and gives the double 1.0.
	 */
	public final double getRK() throws Exception
	{
		int rk;

		if (position + 4 <= recordEnd)
		{
			rk = ((recordBuffer[position] & 0xFF) |
					(recordBuffer[position + 1] & 0xFF) << 8 |
					(recordBuffer[position + 2] & 0xFF) << 16 | recordBuffer[position + 3] << 24);
			position += 4;
		}
		else
			rk = getInt();

		double val;
		if ((rk & 0x02) != 0)
			val = rk >> 2;
		else
			val = Double.longBitsToDouble(((rk & 0xFFFFFFFCL) << 32));
		if ((rk & 0x01) != 0)
			val /= 100.0;
		return val;
	}

	public final short getShort() throws InvalidFileException, IOException
	{
		if (position + 2 <= recordEnd)
		{
			return (short) ((recordBuffer[(position += 2) - 2] & 0xFF) | recordBuffer[position - 1] << 8);
		}
		get(scratch, 0, 2);
		return (short) ((scratch[0] & 0xFF) | scratch[1] << 8);
	}

	public final boolean getShortBoolean() throws Exception
	{
		if (position + 2 <= recordEnd)
		{
			if (recordBuffer[(position += 2) - 2] != 0)
				return true;
			if (recordBuffer[position - 1] != 0)
				return true;
			return false;
		}
		return getShort() != 0;
	}

	public final int getWord() throws InvalidFileException, IOException
	{
		// position is advanced before the check and stepped back when the word does not fit, so
		// the slow path starts at the right byte; the char cast keeps 0..65535.
		if ((position += 2) <= recordEnd)
			return (char) ((recordBuffer[position - 2] & 0xFF) | recordBuffer[position - 1] << 8);
		position -= 2;
		get(scratch, 0, 2);
		return (char) ((scratch[0] & 0xFF) | scratch[1] << 8);
	}

	/**
	 * Reads at an absolute offset without moving position; only the upper bound is checked.
	 */
	public final int getWord(int offset) throws Exception
	{
		if (offset + 2 > recordEnd)
			throwCorruptFile();
		return (char) ((recordBuffer[offset] & 0xFF) | recordBuffer[offset + 1] << 8);
	}

	/**
	 * Consumes count bytes across records. It takes what is left of this body, then reads one byte
	 * through get(), which loads the next type-60 record, and repeats. Example: with 3 bytes left,
	 * skip(5) moves 3, takes 1 byte from the next record, then moves 1 more. skip(0) does nothing.
	 */
	public final void skip(int count) throws InvalidFileException, IOException
	{
		do
		{
			int len = count;
			if (len > bytesLeft())
				len = bytesLeft();
			position += len;
			if ((count -= len) == 0)
				break;
			get(scratch, 0, 1);
			count--;
		}
		while (true);
	}

	/**
	 * With unicodeStrings, an options byte comes first: bit 0 clear means one byte per char, bit 2
	 * adds a 4-byte extension length, and bit 3 adds a word count of font runs. Each following
	 * record must be type 60. From getBiffVersion() 8 on, each such record starts with an options
	 * byte that resets the char width. Without unicodeStrings, cch raw bytes are converted by
	 * textConverter.
	 */
	public final CharBuffer readString(ByteBuilder cbb, int cch)
			throws InvalidFileException, IOException
	{
		CharBuffer sb = cbb;
		if (unicodeStrings)
		{
			int type = get();
			// Fast path: one-byte chars, no caller buffer and the whole string in this record. The
			// loop fills from the end while position stays put, then position jumps by the length.
			if (type == 0 && sb == null && cch <= bytesLeft())
			{
				CharBuffer str = new CharBuffer(cch);
				str.m_nLength = cch;
				while (cch > 0)
					str.m_chars[--cch] = (char) (recordBuffer[position + cch] & 0xFF);
				position += str.m_nLength;
				return str;
			}
			boolean cont = (type & 1) == 0;
			boolean bExtRst = (type & 0x04) != 0;
			boolean bFarEast = (type & 0x08) != 0;
			int cRuns = bFarEast ? getWord() : 0;
			int cbExtRst = bExtRst ? getInt() : 0;
			// A new buffer is a ByteBuilder only when runs follow, since runs are stored on it; a
			// caller's buffer is cleared and its old runs dropped.
			if (cbb == null)
			{
				if (cRuns != 0)
					sb = (cbb = new ByteBuilder(cch));
				else
					sb = new CharBuffer(cch);
			}
			else
			{
				cbb.m_textRuns = null;
				cbb.clear();
				cbb.growSize(cch);
			}
			int csRead = 0;
			boolean bSplitWord = false;
			byte splitWord = 0;
			do
			{
				int csReadThishRecord = cch - csRead;
				if (cont)
				{
					if (csReadThishRecord > recordEnd - position)
						csReadThishRecord = recordEnd - position;
					for (int i = 0; i < csReadThishRecord; i++)
						sb.m_chars[sb.m_nLength++] = (char) (recordBuffer[position++] & 0xFF);
				}
				else
				{
					// A two-byte char was split by the record boundary: its low byte was kept in
					// splitWord, and the first byte here is its high byte.
					if (bSplitWord && recordEnd > position)
					{
						sb.m_chars[sb.m_nLength++] = (char) ((splitWord & 0xFF) | (recordBuffer[position++] << 8));
						bSplitWord = false;
						csReadThishRecord--;
						csRead++;
					}
					if (csReadThishRecord > ((recordEnd - position) / 2))
						csReadThishRecord = (recordEnd - position) / 2;
					for (int i = 0; i < csReadThishRecord; i++)
					{
						sb.m_chars[sb.m_nLength++] =
								(char) ((recordBuffer[position] & 0xFF) |
										(recordBuffer[position + 1] << 8));
						position += 2;
					}
					// An odd byte left at the end of the record is the low half of the next char,
					// so it is kept for the next pass.
					if (csRead + csReadThishRecord < cch && position < recordEnd)
					{
						bSplitWord = true;
						splitWord = recordBuffer[position++];
					}
				}
				csRead += csReadThishRecord;
				if (csRead == cch)
					break;
				readRecord();
				if (recordType != 60)
					throwCorruptFile();
				if (getBiffVersion() >= 8)
					cont = (get() & 1) == 0;
			}
			while (true);

			// Runs are cRuns pairs of (char position, font index) words. If the first run starts
			// after position 0, an empty FontRun comes first to cover the leading chars. Example:
			// cRuns 2 with pairs (3,5),(7,1) gives three runs: empty, position 3 with font 5,
			// position 7 with font 1.
			if (cRuns != 0)
			{
				int iPos = getWord();
				int iFnt = getWord();
				int cExtraRuns = iPos > 0 ? 1 : 0;
				int cTotalRuns = cRuns + cExtraRuns;
				FontRun[] runs = new FontRun[cTotalRuns];
				if (cExtraRuns > 0)
					runs[0] = new FontRun();
				for (int i = cExtraRuns; i < cTotalRuns; i++)
				{
					(runs[i] = new FontRun()).m_font = workbook.getFont(iFnt);
					runs[i].m_iPos = iPos;
					// The first pair was read before the loop, so only cRuns - 1 more pairs are
					// read.
					if (i + 1 == cTotalRuns)
						break;
					iPos = getWord();
					iFnt = getWord();
				}
				cbb.m_textRuns = new FontRunList(runs);
			}
			if (cbExtRst > 0)
				skip(cbExtRst);
			return sb;
		}
		if (sb == null)
			sb = new CharBuffer(cch);
		ensureTempBuffer(cch);
		get(tempBuffer, 0, cch);
		textConverter.toUnicode(sb, tempBuffer, 0, cch);
		return sb;
	}

	final CharBuffer readStringWithRuns(ByteBuilder cbb) throws Exception
	{
		// The char count is one byte before version 8 and a word from version 8 on.
		int cch = (getBiffVersion() < 8) ? get() : getWord();
		return readString(cbb, cch);
	}

	public final String readString(int cch) throws InvalidFileException, IOException
	{
		if (getBiffVersion() >= 8)
		{
			// The shared m_cb is refilled by every call.
			readString(m_cb, cch);
			return m_cb.toString();
		}
		else
		{
			// Before version 8 the string must lie inside this record. The String(byte[], hibyte,
			// offset, count) constructor maps each byte to the char of the same value.
			if (position + cch > recordEnd)
				throwCorruptFile();
			position += cch;
			return new String(recordBuffer, 0, position - cch, cch);
		}
	}

	public final String readString() throws InvalidFileException, IOException
	{
		if (getBiffVersion() < 8)
			return readString(get());
		else
			return readString(getWord());
	}

	/**
	 * Copies size bytes to buf from pos, continuing into following records, each of which must be
	 * type 60. With size 0, nothing is copied and no record is read.
	 */
	public final void get(byte[] buf, int pos, int size)
			throws InvalidFileException, IOException
	{
		int recPos = 0;
		do
		{
			int sizeThisRecord = size - recPos;
			if (sizeThisRecord > recordEnd - position)
				sizeThisRecord = recordEnd - position;
			System.arraycopy(recordBuffer, position, buf, pos, sizeThisRecord);
			pos += sizeThisRecord;
			position += sizeThisRecord;
			if ((recPos += sizeThisRecord) == size)
				break;
			readRecord();
			if (recordType != 60)
				throwCorruptFile();
		}
		while (true);
	}

	/**
	 * Checks whether the live record (pushNotPop false) or the saved one (true) wraps another
	 * record, and narrows it to the inner one if so. The body must begin with the record's own
	 * type as two little-endian bytes, which are then consumed. Type 2129 with at least 6 more
	 * bytes holds 2 bytes, then the inner type, then the inner length. The finally block stores
	 * the locals on every exit, return or throw, and an unwrap runs the check again on the inner
	 * record.
	 */
	final void pushPopRecordState(boolean pushNotPop)
			throws InvalidFileException, IOException
	{
		byte[] buf = recordBuffer;
		int pos = position, size = recordEnd, recordType = this.recordType,
				encryptionMode = this.encryptionMode, recordFlags = this.recordFlags;
		if (pushNotPop)
		{
			buf = savedBuffer;
			pos = savedPosition;
			size = savedLength;
			recordType = savedRecordType;
			encryptionMode = savedEncryptionMode;
			recordFlags = savedRecordFlags;
		}

		boolean bAlternateEof = false;
		try
		{
			if (recordType == 2057 || size < 2)
				return;
			if ((buf[pos] & 0xFF) != (recordType & 0xFF))
				return;
			if ((buf[pos + 1] & 0xFF) != ((recordType >>> 8) & 0xFF))
				return;
			// From here, every return keeps these two bytes consumed, because finally stores pos.
			pos += 2;
			if (recordType < 2050)
				return;

			if (size < 4)
				return;

			if (recordType != 2129 || size < pos + 6)
				return;

			if (encryptionMode != 0)
				throwCorruptFile();
			// the record wraps an inner record: type and length follow
			pos += 2;
			// Example: a body 51 08 xx xx 06 02 0A 00 moves pos to 2, then 4; the inner type
			// 0x0206 is read at 4 and length 10 at 6, then pos becomes 8 and size 18. The inner
			// body is bytes 8..17, so bytesLeft is 10.
			recordType = (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8;
			pos += 2;
			int innerLength = (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8;
			pos += 2;
			if (pos + innerLength > size)
				throwCorruptFile();
			size = pos + innerLength;
			encryptionMode = 10;
			bAlternateEof = true;
		}
		finally
		{
			if (pushNotPop)
			{
				savedBuffer = buf;
				savedPosition = pos;
				savedLength = size;
				savedRecordType = recordType;
				savedEncryptionMode = encryptionMode;
				savedRecordFlags = recordFlags;
				stateSaved = true;
			}
			else
			{
				recordBuffer = buf;
				position = pos;
				recordEnd = size;
				this.recordType = recordType;
				this.encryptionMode = encryptionMode;
				this.recordFlags = recordFlags;
			}
			if (bAlternateEof)
				pushPopRecordState(pushNotPop);
		}
	}

	/**
	 * Loads the next record into the live fields, or into the saved slot when bPushSubFileReader
	 * is set. A pending peek is served first: a normal read copies it back, while a second peek
	 * returns without reading. pendingData comes next, then the stream. bConstructSubFile skips
	 * the old-records form and reads a 4-byte header instead.
	 */
	final int readRecordInternal(boolean bConstructSubFile, boolean bPushSubFileReader)
			throws InvalidFileException, IOException
	{
		if (stateSaved)
		{
			if (!bPushSubFileReader)
			{
				// The copy leaves savedBuffer as its own array, reused by the next peek.
				System.arraycopy(savedBuffer, 0, recordBuffer, 0, savedBuffer.length);
				position = savedPosition;
				recordEnd = savedLength;
				recordType = savedRecordType;
				encryptionMode = savedEncryptionMode;
				recordFlags = savedRecordFlags;
				stateSaved = false;
			}
			return recordType;
		}
		if (pendingData != null)
		{
			encryptionMode = 0;
			loadBufferedRecord();
		}
		else
		{
			boolean bAlternateEof = false;

			byte[] buf = recordBuffer;
			int pos = position, size = recordEnd, recordType = this.recordType,
					encryptionMode = this.encryptionMode, recordFlags = this.recordFlags;
			// A peek reads into savedBuffer, allocated once at recordBuffer's length, so the live
			// record stays intact.
			if (bPushSubFileReader && (buf = savedBuffer) == null)
			{
				buf = savedBuffer = new byte[recordBuffer.length];
			}

			try
			{
				encryptionMode = 0;
				// Example: for records A, 60, 60, then B, reading B sets recordFlags to A.
				if (recordType != 60)
					recordFlags = recordType;
				if (hasOldRecords && !bConstructSubFile)
				{
					// Old-records form: a one-byte index picks the type and a fixed length. A
					// negative type or length means the length follows as one byte, or as 0xFF and
					// then a little-endian word.
					int oldIndex = stream.read();
					if (oldIndex < 0 || oldIndex >= m_oldRecords.length)
						throwCorruptFile();
					recordType = m_oldRecords[oldIndex];
					size = (recordType >= 0) ? m_oldLengths[oldIndex] : -1;
					if (size < 0)
					{
						size = stream.read();
						if (size == -1)
							throwCorruptFile();
						if (size == 0xFF)
						{
							if (stream.read(buf, 0, 2) != 2)
								throwCorruptFile();
							size = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
						}
					}
					if (size > maxRecordSize - 4 || stream.read(buf,
							0, size) != size)
						throwCorruptFile();
					pos = 0;
				}
				else
				{
					// The offset before the header is what cipher.nextRecord receives.
					int recordFilePosition = encrypting ? (int) stream.getPosition() : 0;
					if (stream.read(buf, 0, 4) != 4)
						throwCorruptFile();

					size = (buf[2] & 0xFF) | (buf[3] & 0xFF) << 8;
					recordType = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
					
					if (!isF1File() && recordType >= 0xf1b8 && recordType <= 0xf7ff)
						recordType = -1;
					
					// The body overwrites the header at buf[0]; a body over maxRecordSize - 4 or a
					// short read throws.
					if (size > maxRecordSize - 4 || stream.read(buf,
							0, size) != size)
						throwCorruptFile();
					if (encrypting)
					{
						cipher.nextRecord(recordFilePosition, size);
						// Types 47, 225 and 2057 pass their length to cipher.cycle instead of
						// being decrypted. Type 133 is left as read, and every other body is
						// decrypted in place.
						switch (recordType)
						{
							case 47:
							case 225:
							case 2057:
								cipher.cycle(size);
								break;
							case 133:
								break;
							default:
								cipher.decrypt(buf, 0, size);
								break;
						}
					}
					pos = 0;
					if ((recordType & 0x800) != 0)
						bAlternateEof = true;
				}
			}
			finally
			{
				if (bPushSubFileReader)
				{
					savedBuffer = buf;
					savedPosition = pos;
					savedLength = size;
					savedRecordType = recordType;
					savedEncryptionMode = encryptionMode;
					savedRecordFlags = recordFlags;
					stateSaved = true;
				}
				else
				{
					recordBuffer = buf;
					position = pos;
					recordEnd = size;
					this.recordType = recordType;
					this.encryptionMode = encryptionMode;
					this.recordFlags = recordFlags;
				}
				// Runs after the write-back, so pushPopRecordState works on the record just
				// stored, in the same slot.
				if (bAlternateEof)
					pushPopRecordState(bPushSubFileReader);
			}
		}
		return recordType;
	}

	/**
	 * Decodes one record from pendingData like the stream path, but with no decryption and no -1
	 * remap. It also checks the body against the lengths of recordBuffer and pendingData. Clearing
	 * pendingData sends the next read back to the stream.
	 */
	final void loadBufferedRecord() throws InvalidFileException, IOException
	{
		int offset = 0;
		if (hasOldRecords)
		{
			int index = pendingData[offset++] & 0xFF;
			if (index < 0 || index >= m_oldRecords.length)
				throwCorruptFile();
			recordType = m_oldRecords[index];
			recordEnd = recordType >= 0 ? m_oldLengths[index] : -1;
			if (recordEnd < 0)
			{
				recordEnd = pendingData[offset++] & 0xFF;
				if (recordEnd == 0xFF)
				{
					recordEnd = (pendingData[offset] & 0xFF) |
							((pendingData[offset + 1] & 0xFF) << 8);
					offset += 2;
				}
			}
			if (recordEnd > maxRecordSize - 4 || recordEnd > recordBuffer.length
					|| offset + recordEnd > pendingData.length)
				throwCorruptFile();
			System.arraycopy(pendingData, offset, recordBuffer, 0, recordEnd);
			position = 0;
		}
		else
		{
			recordEnd = (pendingData[offset + 2] & 0xFF) |
					(pendingData[offset + 3] & 0xFF) << 8;
			recordType = (pendingData[offset] & 0xFF) |
					(pendingData[offset + 1] & 0xFF) << 8;
			offset += 4;
			if (recordEnd > maxRecordSize - 4 || recordEnd > recordBuffer.length
					|| offset + recordEnd > pendingData.length)
				throwCorruptFile();
			System.arraycopy(pendingData, offset, recordBuffer, 0, recordEnd);
			position = 0;
			if ((recordType & 0x800) != 0)
				pushPopRecordState(false);
		}
		pendingData = null;
	}

	public final int getRecordType()
	{
		return recordType;
	}

	/**
	 * Returns the peeked record's type; the following readRecord returns that record without
	 * touching the stream.
	 */
	public final int peekRecord() throws InvalidFileException, IOException
	{
		readRecordInternal(false, true);
		return savedRecordType;
	}

	public final int readRecord() throws InvalidFileException, IOException
	{
		return readRecordInternal(false, false);
	}

	/**
	 * Same as readRecord, except that the old-records form is skipped in favour of a 4-byte
	 * header.
	 */
	final void restoreRecord() throws Exception
	{
		readRecordInternal(true, false);
	}

	public final int readRow() throws InvalidFileException, IOException
	{
		// Rows are words before getF1Version() 1792 and ints from then on; a negative int fails
		// the range check.
		int r = getF1Version() < 1792 ? getWord() : getInt();
		if (r < 0 || r > maxRow)
			throwCorruptFile();
		return r;
	}

	public final int readCol() throws InvalidFileException, IOException
	{
		// getWord is unsigned, so only the upper bound needs checking.
		int c = getWord();
		if (c > maxColumn)
			throwCorruptFile();
		return c;
	}

	public final int readExcelShortOrF1IntWithMinMaxValues() throws InvalidFileException, IOException
	{
		if (isF1File())
			return getInt();
		else
		{
			short s = getShort();
			// The short extremes widen to the int extremes: 32767 becomes Integer.MAX_VALUE, while
			// 100 stays 100.
			return s != Short.MAX_VALUE ? (s != Short.MIN_VALUE ? s : Integer.MIN_VALUE) : Integer.MAX_VALUE;
		}
	}

	public final int readExcelShortOrF1Int() throws InvalidFileException, IOException
	{
		return isExcelFile() ? getShort() : getInt();
	}

	public final int readExcelWordOrF1Int() throws InvalidFileException, IOException
	{
		return isExcelFile() ? getWord() : getInt();
	}

	public final int readExcelUnsignedByteOrF1Int() throws InvalidFileException, IOException
	{
		return isExcelFile() ? get() : getInt();
	}

	/**
	 * Sign-extends the low length bits. Example: i = 0x1F with length 5 gives -1, while 0x0F gives
	 * 15. Java masks shift counts to 5 bits, so length must be 1..31.
	 */
	public static int fixupSigned(int i, int length)
	{
		if ((i & (1 << (length - 1))) != 0)
			i |= (-1 << length);
		return i;
	}

	/**
	 * Gives back the reference taken in the constructor; nulling stream makes a second call do
	 * nothing.
	 */
	public final void releaseStream() throws IOException
	{
		if (stream == null)
			return;
		stream.release();
		stream = null;
	}

	/**
	 * Always throws; callers use it as a statement and rely on it never returning.
	 */
	public static void throwCorruptFile() throws InvalidFileException
	{
		throw new InvalidFileException();
	}

	/**
	 * The file holds a feature that is not read.
	 */
	public static void throwNotSupported() throws InvalidFileException
	{
		throw new InvalidFileException(eUnsupportedFeature);
	}

	static final LocalizedException.EType eUnsupportedFeature =
			new LocalizedException.EType(SheetResources.class, 0x40000002);

	public static void throwCorruptFile(Throwable t) throws InvalidFileException
	{
		throw new InvalidFileException(t);
	}

	public DocumentCallback getDocumentOpenCallback()
	{
		return documentOpenCallback;
	}
}
