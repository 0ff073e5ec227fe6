/*
 * Writes a workbook as binary BIFF records, choosing each record's layout from the BIFF version,
 * getExcelVersion and the F1 version that the base writer reports. writeBook first emits the
 * workbook globals. It then writes one substream per cache sheet and one per sheet through
 * writeSheet. Finally it seeks back and patches each sheet directory entry with the position of
 * that sheet's BOF. Records are built in the inherited recordBuffer through start, put and write,
 * so helpers append to whatever record the caller has opened. sharedStrings is filled in writeBook
 * and read again for text cells. anchorSet and sharedRanges hold each sheet's shared formulas, and
 * objectOffset tracks drawing record sizes between Escher writer callbacks.
 */
package sheet;

import app.binary.ObjectUtil;
import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CodecBase;
import app.binary.ExtendedLocaleInfo;
import app.binary.FormatFlag;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;

import bitmap.decode.BmpDecoder;
import bitmap.decode.BmpEncoder;
import bitmap.decode.ImageDecoder;
import bitmap.decode.PixelImage;
import bitmap.PngDecoder;

import buffer.GrowableBuffer;

import app.drawing.AutoShape;
import app.drawing.ClientAnchor;
import app.drawing.ClientShapeWriter;
import app.drawing.DrawingClient3;
import app.drawing.EscherShapeWriter;
import app.drawing.GroupShapeImpl;
import app.drawing.Picture;
import app.drawing.PictureShape;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.ShapeSheet;
import app.drawing.ShapeUtils;

import R.Hyperlink;
import R.HyperlinkWriter;

import app.drawing.ImageFormats.ImageFormat;

import app.paint.ByteBuilder;
import app.paint.CellBorder;
import app.paint.FillPatterns;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.ObjectBounds;
import app.paint.Palette;
import app.paint.SpatialIndex;
import app.paint.RichText;
import app.paint.TextStyle;

import pivot.PivotCacheWriter;

import resource.CipherOutput;
import resource.StorageFile;
import resource.StorageOwner;
import resource.WritableOutput;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.zip.Deflater;

public class BiffBookWriter extends BiffRecordWriter implements
		ClientShapeWriter, StorageOwner, FormatRecordWriter {
	/**
	 * Maps each distinct cell text to its SharedString entry. It is created only when
	 * getExcelVersion is 8 or more and is filled while the shared string table is written. Each
	 * text cell is looked up here again so its record can carry the entry's index.
	 */
	Hashtable sharedStrings;
	/**
	 * In BIFF8 output this becomes the 0x0161 value. In older output it decides whether an empty
	 * 0x0162 record is written.
	 */
	boolean templateFlag;
	StorageFile rootStorage;
	/**
	 * When set on an isExcelFile file, writeBook adds an empty 0x00D3 record.
	 */
	boolean viewOnly;
	/**
	 * The view whose window rectangle, tab settings and per-sheet view settings are written. It is
	 * fixed at construction.
	 */
	final BookView bookView;
	/**
	 * Shared-formula ranges found for the sheet being written. The set is reused across sheets and
	 * cleared at the start of each buildSharedFormulas call, so ranges from one sheet never match
	 * cells of the next.
	 */
	AnchorSet anchorSet;
	/**
	 * Per-column cache of the last shared range that held a cell in that column, so consecutive
	 * rows of one range skip the anchorSet lookup. It is cleared per sheet and, before F1 version
	 * 1793, widened in steps of 256 when a row reaches further columns.
	 */
	CellRange2[] sharedRanges = new CellRange2[256];
	// hyperlink writer
	private HyperlinkWriter hyperlinkWriter;
	// pivot table writer
	private PivotCacheWriter pivotCacheWriter;

	/**
	 * A book view from the options is used only when it exists and belongs to this same book.
	 * Otherwise the book's headless view is taken, so a view of another book never reaches the
	 * output.
	 */
	BiffBookWriter(Book book, StorageFile rootStorage,
			WritableOutput _out, boolean bExactInternal, DocumentFormat cf,
			boolean bTemplate, boolean bViewOnly,
			WorkbookSettings workbookSettings, BookViewOptions options)
			throws Exception {
		super(book, _out, bExactInternal, cf, true, workbookSettings, options);
		BookView view = BookView.fromAPI(options.getBookView());
		bookView = view == null || view.getBook() != book ? book
				.getHeadlessBookViewInfo() : view;
		this.rootStorage = rootStorage;
		templateFlag = bTemplate;
		viewOnly = bViewOnly;
	}

	/**
	 * The writer is created on first use and then kept, so every sheet's hyperlinks go through the
	 * same instance. getPivotCacheWriter below does the same for pivot caches and ranges.
	 */
	private HyperlinkWriter getHyperlinkWriter() {
		if (hyperlinkWriter == null) {
			hyperlinkWriter = new HyperlinkWriter(this);
		}
		return hyperlinkWriter;
	}

	private PivotCacheWriter getPivotCacheWriter() {
		if (pivotCacheWriter == null) {
			pivotCacheWriter = new PivotCacheWriter(this);
		}
		return pivotCacheWriter;
	}

	public StorageFile getRootStorage() {
		return rootStorage;
	}

	/**
	 * Builds the flag word from bits stored on the workbook. Without noStreams, bit 0 is set. With
	 * noStreams, bit 0 stays clear, 0x80000000 and 0x04000000 are always added, and bits 27 to 30
	 * come from the workbook. Example: noStreams false with bofBit3 and bofBit8 gives 0x1 | 0x8 |
	 * 0x100 = 0x109, and noStreams true with only bofBit4 gives 0x84000010.
	 */
	int getBofFlags(boolean noStreams) {
		int flags = noStreams ? 0 : 0x1;
		if (workbook.bofBit3)
			flags |= 0x8;
		if (workbook.bofBit4)
			flags |= 0x10;
		if (workbook.bofBit5)
			flags |= 0x20;
		if (workbook.bofBit8)
			flags |= 0x100;
		if (noStreams) {
			flags |= 0x80000000;
			if (workbook.bofBit30)
				flags |= 0x40000000;
			if (workbook.bofBit29)
				flags |= 0x20000000;
			if (workbook.bofBit28)
				flags |= 0x10000000;
			if (workbook.bofBit27)
				flags |= 0x08000000;
			flags |= 0x04000000;
		}
		return flags;
	}

	/**
	 * Writes the BOF record that opens a substream, in one of three layouts. F1 version 2818 and
	 * later writes an 'A','c' marker, version numbers, the substream type, fixed values and
	 * getBofFlags(true). Other BIFF8 output writes version 0x600 or 0x700, and appendAlias drops
	 * the fields between the type and the trailing int. Older output writes 0x500.
	 */
	public void writeBOF(short type, boolean appendAlias) throws Exception {
		start(0x0809);
		if (getF1Version() >= 2818) {
			put((byte) 'A');
			put((byte) 'c');
			if (getF1Version() >= 3104) {
				putShort((short) 0);
				putShort((short) getF1Version());
				putShort((short) 3104);
			} else
				putShort((short) getF1Version());
			putShort(type);
			putShort((short) 1675);
			putShort((short) 3072);
			putInt(getBofFlags(true));
		} else if (getBiffVersion() >= 8) {
			putShort((short) (getF1Version() < 1793 ? 0x600 : 0x700));
			putShort(type);
			if (!appendAlias) {
				putShort((short) 6214);
				putShort((short) 1997);
				putInt(getBofFlags(this.isF1File()));
			}
			// The trailing int is 0x206, except for F1 version 1553, which gets 6.
			if (getF1Version() != 1553)
				putInt(0x206);
			else
				putInt(6);
		} else {
			// Pre-BIFF8 output caps maxStringLen at 255 as a side effect of writing a BOF. Nothing
			// in this class sets it back, so every string written after this point uses the
			// smaller cap.
			maxStringLen = 0xff;
			putShort((short) 0x500);
			putShort(type);
			if (!appendAlias) {
				putInt(0x7CC126B);
			}
		}
		write();
	}

	/**
	 * Writes the globals substream, then the cache sheets, then every sheet, in a fixed order.
	 * Index tables are settled before any record carries an index. Each sheet directory record
	 * gets a placeholder that is filled once that sheet's BOF position is known. Cipher and
	 * deflater setup happen right after the BOF, so every later record goes through them.
	 */
	void writeBook(DocumentFormat docFormat) throws Exception {
		int tab = -1;
		setDocumentFormat(docFormat, true);
		assert ((getBiffVersion() < 8) == (docFormat.getExcelVersion() < 8));
		// The two document formats tested here refuse a book with any password-protected sheet.
		// The exception is thrown before a single record is written.
		if (docFormat == DocumentFormat.FORMULA_ONE_3_WORKBOOK
				|| docFormat == DocumentFormat.FORMULA_ONE_6_WORKBOOK) {
			for (int i = 0; i < workbook.getSheetCount(); i++) {
				if (workbook.getSheet(i).isPasswordProtected())
					throw new LocalizedException((short) 65);
			}
		}
		// The locale flag differs between F1 and other files. writeCustomFormat repeats the same
		// choice, and both feed FormatFlag.unparse.
		CalcContext localeInfo = workbook.getGroup().getBasicLocaleInfo(
				this.isF1File() ? 0x40000000 : 0x40000001);
		// True only for F1 files that carry old records. It selects the appendAlias layout in
		// writeBOF, drops the 4-byte position field from sheet directory records, and stops cache
		// sheets from recording compatPos.
		boolean exportStreamAliases = isF1File() && hasOldRecords;

		// Each collection whose getLegacyNewIndex value ends up in a record is set to identity
		// here, before the first record is started. Fonts, formats, validation rules and caches
		// are then referenced by the same numbers under which they are written.
		workbook.prepareSave();
		workbook.prepareIndexes();
		workbook.caches.setNewIndexToIdentity();
		workbook.m_formats.setNewIndexToIdentity();
		workbook.m_fonts.setNewIndexToIdentity();
		workbook.m_valFormats.setNewIndexToIdentity();
		workbook.m_validationRules.setNewIndexToIdentity();
		// the names are written in their order, as the name tokens of the formulas count them
		workbook.definedNames.setNewIndexToIdentity();
		if (workbook.hasPivotGroup())
			workbook.getPivotGroupImpl().resetIndexes();
		// Type 5 opens the workbook globals. Sheets use 0x10, 0x20 or 0x40 below, and cache sheets
		// use 0x10.
		writeBOF((short) 0x5, exportStreamAliases);
		// F1 files before version 11 get an extra record holding the F1 version, or 0 below 1553.
		// From version 1793 it also holds a flag word equal to what getBofFlags(true) builds.
		if (this.isF1BeforeVersion11()) {
			start(0xf7e9);
			if (getF1Version() >= 1553)
				putInt(getF1Version());
			else
				putInt(0);
			if (getF1Version() >= 1793) {
				int value = 0;
				if (workbook.bofBit3)
					value |= 0x08;
				if (workbook.bofBit4)
					value |= 0x10;
				if (workbook.bofBit5)
					value |= 0x20;
				if (workbook.bofBit8)
					value |= 0x100;
				value |= 0x80000000;
				if (workbook.bofBit30)
					value |= 0x40000000;
				if (workbook.bofBit29)
					value |= 0x20000000;
				if (workbook.bofBit28)
					value |= 0x10000000;
				if (workbook.bofBit27)
					value |= 0x08000000;
				value |= 0x04000000;
				putInt(value);
			}
			write();
		}
		// Reads as (below 2818 and (below 1793 or no aliases)) or 3104 and above. That case
		// encrypts record by record after a FILEPASS record. The other case writes a 0xF7F1
		// header, wraps the whole output in CipherOutput and sets up a Deflater.
		if (this.getF1Version() < 2818
				&& (this.getF1Version() < 1793 || !exportStreamAliases)
				|| this.getF1Version() >= 3104) {
			if (openPassword != null && openPassword.length() > 0) {
				// The cipher is given the stream position plus 4, the offset just past this
				// record's 4-byte header.
				cipher = new BiffCipher(workbook.getGroup(), getBiffVersion(),
						encryptionType, (int) (out.getPosition() + 4L),
						openPassword);
				start(0x2f);
				position += cipher.getFILEPASS(recordBuffer, position);
				write();
				// encrypting is switched on only after the FILEPASS record is written, so that
				// record itself stays plain and the records after it are encrypted.
				encrypting = true;

				// The book keeps the password and encryption type, so its file-sharing state
				// matches what was written.
				workbook.fileSharing.password = openPassword;
				workbook.fileSharing.encryptionType = encryptionType;
			}
		} else {
			start(0xF7F1);
			if (openPassword != null && openPassword.length() > 0) {
				// The offset here is 0 because the cipher wraps the whole output stream instead of
				// starting at a record body.
				cipher = new BiffCipher(workbook.getGroup(), getBiffVersion(),
						encryptionType, 0, openPassword);
				putShort((short) cipher.getSizeOfFILEPASS());
				position += cipher.getFILEPASS(recordBuffer, position);
				write();

				// After this swap, every byte written to out passes through the cipher. That
				// includes the following records and the deflater output drained at the end of
				// writeBook.
				CipherOutput cs = new CipherOutput(out, cipher);
				out.release();
				out = cs;

				workbook.fileSharing.password = openPassword;
				workbook.fileSharing.encryptionType = encryptionType;
			} else {
				putShort((short) 0x0);
				write();
			}
			// The deflater and its 512-byte buffer are set up here. At the end of writeBook the
			// deflater is finished and drained into out.
			deflater = new Deflater();
			deflateBuffer = new byte[512];
		}
		// Non-F1 files get fixed records. BIFF8 adds 0x00E1 holding 1200, 0x00C1 holding two zero
		// bytes, and an empty 0x00E2.
		if (!this.isF1File()) {
			if (getBiffVersion() >= 8) {
				start(0x00e1);
				putShort((short) 1200);
				write();

				start(0x00c1);
				put((byte) 0);
				put((byte) 0);
				write();

				start(0x00e2);
				write();
			}

			// The 0x005C record always ends at position 116. If the fixed text ends at or before
			// 114, spaces fill up to 114 and 'F','1' take the last two bytes. Example: text ending
			// at 80 gets 34 spaces, then 'F' at 114 and '1' at 115. A longer text is padded with
			// spaces only.
			start(0x005c);
			writeString("***Exemplar For Java Trial User***");
			if (position <= 114) {
				while (position < 114)
					put((byte) ' ');
				put((byte) 'F');
				put((byte) '1');
			} else {
				while (position < 116)
					put((byte) ' ');
			}
			write();
		}

		// The hash is recomputed only when none is stored or the stored one doesn't match
		// modifyPassword. Saving again with the same password therefore keeps the stored hash and
		// user name.
		if (modifyPassword != null && modifyPassword.length() != 0) {
			if ((workbook.fileSharing.passwordHash == 0)
					|| !workbook.fileSharing.testSavePassword(modifyPassword)) {
				CodecBase ucs = LocaleUtil.getTextConverter(workbook.getGroup());
				CharBuffer cb = new CharBuffer(modifyPassword);
				// The buffer allows two bytes per character for the converter's output, and only
				// the returned length is hashed.
				byte[] bb = new byte[modifyPassword.length() * 2];
				int length = ucs.fromUnicode(bb, cb, 0, cb.m_nLength);
				workbook.fileSharing.passwordHash = PasswordEncryption.encryptPassword(bb,
						length, true);
				workbook.fileSharing.userName = workbook.getGroup().getUserName();
			}
			// When a modify password is set, every file type gets this record: a zero short, the
			// hash, then the user name from fileSharing.
			start(0x005b);
			putShort((short) 0);
			putShort(workbook.fileSharing.passwordHash);
			writeString(workbook.fileSharing.getSavePasswordUser());
			write();
		} else {
			// Without a modify password, the book's stored hash and user are cleared, so its
			// in-memory state matches a file that has no such record.
			workbook.fileSharing.passwordHash = 0;
			workbook.fileSharing.userName = null;
		}
		// Non-F1 files record the code page: codePage in pre-BIFF8 output, and always 1200 in
		// BIFF8.
		if (!this.isF1File()) {
			start(0x0042);
			if (getBiffVersion() < 8)
				putShort(codePage);
			else
				putShort((short) 1200);
			write();

			// BIFF8 writes the template record in both cases, holding 0 or 1. Older output writes
			// the empty record only for templates.
			if (getBiffVersion() >= 8) {
				start(0x0161);
				putShort((short) (templateFlag ? 1 : 0));
				write();
			} else {
				if (templateFlag) {
					start(0x0162);
					write();
				}
			}
		}
		if (viewOnly && this.isExcelFile()) {
			start(0x00d3);
			write();
		}

		// The workbook code name is written for F1 version 2818 and later, or getExcelVersion 8
		// and later. writeSheet ends each sheet with the same record type holding the sheet's code
		// name.
		if (getF1Version() >= 2818 || this.getExcelVersion() >= 8) {
			start(0x1BA);
			writeString(workbook.codeName);
			write();
		}

		FormulaRecordWriter calcWriter = getCalcWriter();
		// Pre-BIFF8 output needs extern sheets and defined names early in the globals. BIFF8
		// writes defined names later, after the supporting books and shared tables.
		boolean preserveExternLinks = getBiffVersion() < 8
				&& calcWriter != null;
		if (preserveExternLinks) {
			calcWriter.writeExternSheets(null, this);
			writeDefinedNames();
		}

		// F1 files before version 11 have no protection records, so a protected book there only
		// flags lost data. Otherwise three records follow: one from bit 30 of the protection
		// flags, one from bit 31, and the protection hash. Each is 0 when the book is unprotected.
		if (this.isF1BeforeVersion11()) {
			if (workbook.bookProtected)
				this.setLostData();
		} else {
			start(0x0019);
			putShort((short) (workbook.bookProtected
					&& (workbook.getProtectionFlags() & 0x40000000) != 0 ? 1
					: 0));
			write();

			start(0x0012);
			putShort((short) (workbook.bookProtected && (workbook.getProtectionFlags() & 0x80000000) != 0 ? 1
					: 0));
			write();

			start(0x0013);
			putShort(workbook.bookProtected ? workbook.protectionHash : (short) 0);
			write();
		}

		// F1 files get a 14-short view record. Slots 0 to 4 start at 0 and slots 5 to 9 start at
		// -1 (all bits set). Slot 9 then loses one bit per disabled view feature, and slot 4 gains
		// 0x1, 0x2 and 0x4 for pixel widths, type markers and the edit bar. The loop fills only
		// the first ten slots, and slots 10 to 13 are set below.
		if (this.isF1File()) {
			for (int i = 0; i < 10; i++) {
				shortBuffer[i] = (short) (i >= 5 ? -1 : 0);
			}
			if (!bookView.isScrollToLastRC()) {
				shortBuffer[9] &= (~0x0001);
			}
			// Bits 1 to 3 of slot 9 keep only the bits of showTabs shifted left by one, and all
			// other bits pass unchanged. Example: showTabs 2 gives the mask ~0xE | 0x4, so bit 2
			// stays set while bits 1 and 3 are cleared.
			shortBuffer[9] &= (~0x000E | (bookView.getShowTabs() << 1));
			if (!bookView.isShowEditBarCellRef()) {
				shortBuffer[9] &= (~0x0010);
			}
			if (!bookView.isAllowDesigner()) {
				shortBuffer[9] &= (~0x0020);
			}
			if (!bookView.isBorder()) {
				shortBuffer[9] &= (~0x0040);
			}
			if (!bookView.isEditBarMinimized()) {
				shortBuffer[9] &= (~0x0080);
			}
			if (workbook.pixelWidthMode)
				shortBuffer[4] |= 0x0001;
			if (bookView.isShowTypeMarkers())
				shortBuffer[4] |= 0x0002;
			if (bookView.isShowEditBar())
				shortBuffer[4] |= 0x0004;
			shortBuffer[10] = (short) bookView.getEditBarRows();
			shortBuffer[11] = (short) bookView.getEditBarPositionWidth();
			// The split ratio is scaled by 500 and rounded by adding 0.5 before the cast: 0.25
			// gives 125.5, written as 125.
			shortBuffer[12] = (short) (bookView.getEditBarSplitXRatio() * 0x1f4
					+ 0.5);
			shortBuffer[13] = (short) bookView.getEditBarSplitRow();
			start(0xF7EA);
			putShorts(shortBuffer, 0, 14);
			write();
		}

		// Bits 0x10 and 0x08 are set as soon as any one sheet's view shows a vertical or
		// horizontal scrollbar. Hidden, iconic and tab visibility then add 1, 2 and 0x20.
		short activeTab = 0;
		for (int i = workbook.getSheetCount(); i-- > 0;) {
			Worksheet sheet = workbook.getSheetImpl(i);
			SheetView2 viewInfo = sheet.findViewInfoOrDefault(bookView);
			if (viewInfo.getShowVScrollbar() != 0)
				activeTab |= 0x10;
			if (viewInfo.getShowHScrollbar() != 0)
				activeTab |= 0x08;
		}
		if (bookView.isHidden())
			activeTab |= 1;
		if (bookView.isIconic())
			activeTab |= 2;
		if (bookView.getShowTabs() != 0)
			activeTab |= 0x20;

		start(0x003D);
		ObjectBounds windowRect = bookView.getWindowRect();
		int width = windowRect.right - windowRect.left;
		int height = windowRect.bottom - windowRect.top;
		// If either dimension of the window rectangle is 0, both are replaced by the fixed size
		// 0x1C20 by 0x10E0, while left and top are kept.
		if (width == 0 || height == 0) {
			width = 0x1C20;
			height = 0x10E0;
		}
		putShort((short) windowRect.left);
		putShort((short) windowRect.top);
		putShort((short) width);
		putShort((short) height);
		putShort(activeTab);
		putShort((short) bookView.getActiveSheetIndex());
		putShort((short) bookView.getFirstShownSheetTab());
		putShort((short) bookView.getSelectedSheetCount());
		// The tab ratio is written in thousandths, so 0.6 gives 600.
		putShort((short) (bookView.getSheetTabRatio() * 1000));
		write();

		if (!this.isF1File()) {
			start(0x0022);
			putShort((short) 0);
			write();
		}
		start(0x000E);
		putShort((short) b2i(!workbook.m_bPrecisionAsDisplayed));
		write();

		// Writes one font record per font, except index 4, which is skipped, so the fifth record
		// written holds font 5. Italic, strikeout, outline and shadow set 0x2, 0x8, 0x10 and 0x20.
		// Bold becomes weight 700 and anything else 400.
		for (int i = 0; i < workbook.getFontCount(); i++) {
			Font font = workbook.getFont(i);
			if (i == 4)
				continue;
			short flags = 0;
			if (font.m_bItalic)
				flags |= 0x0002;
			if (font.m_bStrikeout)
				flags |= 0x0008;
			if (font.m_bOutline)
				flags |= 0x0010;
			if (font.m_bShadow)
				flags |= 0x0020;
			start(0x0031);
			putShort((short) font.m_nHeight);
			putShort(flags);
			// With default 0x7FFF, adjustColorIndex moves the automatic colors 0 and 1 to 64 and
			// 65, and other palette indexes pass unchanged.
			putShort((short) adjustColorIndex(font.m_nPalIndex, 0x7FFF));
			putShort((short) (font.m_bBold ? 700 : 400));
			putShort((short) 0);// NotUsed
			put((byte) b2i(font.m_bUnderline));
			put((byte) 0);// NotUsed
			put((byte) font.m_iCharSet);
			put((byte) 0);// Reserved
			// This byte holds the length prepareString reports for the name capped at 255. The
			// text itself is emitted afterwards by writeString().
			put((byte) prepareString(font.m_name, 0xff));
			writeString();
			write();
		}

		ExtendedLocaleInfo extendedLocaleInfo = workbook.getGroup().getExtendedLocaleInfo();
		// Built-in number formats are written only for the codes listed in m_valueFormatsToWrite,
		// each under its own code, and hidden ones are skipped. Custom formats are numbered from
		// the end of the whole built-in table, by their position in the book.
		byte[] builtinFormats = extendedLocaleInfo.m_valueFormatsToWrite;
		for (int i = 0; i < builtinFormats.length; i++) {
			FormatFlag valueFormat = workbook.getValueFormat(builtinFormats[i]);
			if (valueFormat.isHidden())
				continue;
			valueFormat.unparse(workbook.formatMode, localeInfo, m_cb);
			start(0x041e);
			putShort((short) builtinFormats[i]);
			this.writeString(m_cb);
			write();
		}
		int customFormats = workbook.getValueFormatCount();
		for (int i = extendedLocaleInfo.m_valueFormats.length; i < customFormats; i++) {
			FormatFlag valueFormat = workbook.getValueFormat(i);
			if (valueFormat.m_bHidden) {
				continue;
			}
			valueFormat.unparse(workbook.formatMode, localeInfo, m_cb);
			start(0x041e);
			putShort((short) i);
			this.writeString(m_cb);
			write();
		}

		int styleCount = workbook.getFormatCount();
		// Format records carry 6 shorts of packed settings before BIFF8 and 8 from BIFF8. The
		// slots are zeroed for each format because shortBuffer is shared across iterations.
		byte itemsAllowed = (byte) (getBiffVersion() < 8 ? 6 : 8);

		for (int i = 0; i < styleCount; i++) {
			CellStyle style = workbook.getFormat(i);
			for (int j = 0; j < itemsAllowed; j++)
				shortBuffer[j] = 0;
			if (style.m_bLocked)
				shortBuffer[0] |= 0x0001;
			if (style.m_bHidden)
				shortBuffer[0] |= 0x0002;
			if (style.isStyle)
				shortBuffer[0] |= 0x0004;
			if (style.isCopyFlag()) {
				shortBuffer[0] |= 0x0008;
			}
			// The parent reference takes bits 4 to 15 of slot 0. A style with no parent uses
			// 0x0FFF, and a cell format uses its parent's index. A cell format whose parent index
			// is above 20 is written with parent 0. Example: a cell format whose parent is at
			// index 15 adds 0xF0.
			int fmtRef = 0;
			if (style.parentStyle == null) {
				if (style.isStyle)
					fmtRef = 0x0fff;
			} else
				fmtRef = style.parentStyle.getLegacyNewIndex();
			if (!style.isStyle && fmtRef > 20)
				fmtRef = 0;
			shortBuffer[0] |= fmtRef << 4;
			shortBuffer[1] = (short) style.getHorizontalAlignment();
			if (style.m_bWrap)
				shortBuffer[1] |= 0x0008;
			shortBuffer[1] |= style.m_eVAlignment << 4;
			// BIFF8 keeps the angle as it is, except that 91 becomes 255 and a negative angle -n
			// becomes 90 + n, so -45 is written as 135. Older output knows only -90 (written as 2)
			// and 90 (written as 3), and every other angle becomes 0.
			int rotation = style.m_eOrientation;
			if (getBiffVersion() >= 8) {
				if (rotation == 91) {
					rotation = 255;
				} else if (rotation < 0) {
					rotation = 90 - rotation;
				}
			} else if (rotation == -90) {
				rotation = 2;
			} else if (rotation == 90) {
				rotation = 3;
			} else {
				rotation = 0;
			}
			shortBuffer[1] |= rotation << 8;
			// The used-attribute bits sit in slot 1 before BIFF8 and in slot 2 from BIFF8.
			byte usedFlagsIndex = (byte) (getBiffVersion() < 8 ? 1 : 2);
			if (style.m_bUseFormat)
				shortBuffer[usedFlagsIndex] |= 0x0400;
			if (style.m_bUseFont)
				shortBuffer[usedFlagsIndex] |= 0x0800;
			if (style.m_bUseAlignmentAndWrap)
				shortBuffer[usedFlagsIndex] |= 0x1000;
			if (style.m_bUseBorder)
				shortBuffer[usedFlagsIndex] |= 0x2000;
			if (style.m_bUsePattern)
				shortBuffer[usedFlagsIndex] |= 0x4000;
			if (style.m_bUseLockedAndHidden)
				shortBuffer[usedFlagsIndex] |= 0x8000;
			// Non-F1 files with no fill or a pattern fill default the colors to 64 and 65. Every
			// other case uses 65 and 64. These defaults decide whether adjustColorIndex lifts
			// automatic colors.
			int def_fg = 65, def_bg = 64;
			if (!this.isF1File()
					&& (style.m_nFillPattern == 0 || FillPatterns
							.isPattern(style.m_nFillPattern))) {
				def_fg = 64;
				def_bg = 65;
			}
			byte fgnd = style.m_nFGColor, bgnd = style.m_nBGColor;
			// Before BIFF8, or in F1 files before version 1793, a patterned fill stores foreground
			// and background the other way round, so the two are swapped before packing.
			if ((getBiffVersion() < 8 || this.getF1Version() < 1793)
					&& FillPatterns.isPattern(style.m_nFillPattern)) {
				byte t = fgnd;
				fgnd = bgnd;
				bgnd = t;
			}
			CellBorder border = style.m_border;
			if (getBiffVersion() >= 8) {
				// BIFF8 packing works slot by slot. Slot 2 gets the indent in bits 0 to 3 and the
				// reading order in bits 6 and 7. Slot 3 gets the four border styles as 4-bit
				// fields in the order left, right, top, bottom. Slot 4 gets the left and right
				// border colors as 7-bit fields, plus 0x4000 for diagonal down and 0x8000 for
				// diagonal up.
				shortBuffer[2] |= (short) (style.getIndent() & 0x0f
						| ((style.m_eReadingOrder << 6) & 0xC0));
				shortBuffer[3] = (short) (border.m_nLeftStyle | border.m_nRightStyle << 4
						| border.m_nTopStyle << 8 | border.m_nBottomStyle << 12);
				shortBuffer[4] = (short) (borderColorBits(
						(short) (border.m_nLeftStyle), (short) (border.m_nLeftColor))
						| (borderColorBits((short) (border.m_nRightStyle),
								(short) (border.m_nRightColor)) << 7)
						| (border.m_bDiagonalDown ? 0x4000 : 0)
						| (border.m_bDiagonalUp ? 0x8000 : 0));
				// fmtRef is reused as 32-bit scratch space: top color at bit 0, bottom at 7,
				// diagonal at 14, diagonal style from 21 and fill pattern from 26. Slots 5 and 6
				// take its low and high halves. Example: pattern 1 with no borders gives
				// 0x04000000, so slot 5 is 0 and slot 6 is 0x0400.
				fmtRef = borderColorBits((short) (border.m_nTopStyle),
						(short) (border.m_nTopColor))
						| (borderColorBits((short) (border.m_nBottomStyle),
								(short) (border.m_nBottomColor)) << 7)
						| (borderColorBits((short) (border.m_nDiagonalStyle),
								(short) (border.m_nDiagonalColor)) << 14)
						| border.m_nDiagonalStyle << 21 | style.m_nFillPattern << 26;
				shortBuffer[5] = (short) fmtRef;
				shortBuffer[6] = (short) (fmtRef >>> 0x10);
				shortBuffer[7] = (short) (adjustColorIndex(fgnd, def_fg) | (adjustColorIndex(
						bgnd, def_bg) << 7));
				if (style.m_isPivotRangeButton)
					shortBuffer[7] |= 0x4000;
			} else {
				// Pre-BIFF8 output has no reading-order field. Order 1 sets 0x80 in slot 1, and
				// order 2 sets 0x8000 in slot 2. Colors, pattern and borders then fill slots 2 to
				// 5 in the older bit layout.
				switch (style.m_eReadingOrder) {
				case 1:
					shortBuffer[1] |= 0x80;
					break;
				case 2:
					shortBuffer[2] |= 0x8000;
					break;
				default:
					break;
				}
				shortBuffer[2] |= adjustColorIndex(fgnd, def_fg);
				shortBuffer[2] |= adjustColorIndex(bgnd, def_bg) << 7;
				if (style.m_isPivotRangeButton)
					shortBuffer[2] |= 0x2000;
				shortBuffer[3] = (short) (style.m_nFillPattern
						| border.m_nBottomStyle << 6 | borderColorBits(
						(short) (border.m_nBottomStyle), (short) (border.m_nBottomColor)) << 9);
				shortBuffer[4] = (short) (border.m_nTopStyle | border.m_nLeftStyle << 3
						| border.m_nRightStyle << 6 | borderColorBits(
						(short) (border.m_nTopStyle), (short) (border.m_nTopColor)) << 9);
				shortBuffer[5] = (short) (borderColorBits(
						(short) (border.m_nLeftStyle), (short) (border.m_nLeftColor))
						| (borderColorBits((short) (border.m_nRightStyle),
								(short) (border.m_nRightColor)) << 7));
			}
			// Each format record starts with the font index and number format index, followed by
			// the packed slots. F1 files append the validation rule index and extraFlags.
			start(0x00E0);
			putShort((short) style.m_font.getLegacyNewIndex());
			putShort((short) style.m_valueFormat.getLegacyNewIndex());
			putShorts(shortBuffer, 0, itemsAllowed);
			if (this.isF1File()) {
				putShort((short) style.getValidationRule()
						.getLegacyNewIndex());
				putShort(style.extraFlags);
			}
			write();
		}

		// Non-F1 files get six 0x0293 records, each holding a fixed pair of values.
		if (!this.isF1File()) {
			start(0x0293);
			putShort((short) 0x8010);
			putShort((short) 0xFF03);
			write();
			start(0x0293);
			putShort((short) 0x8011);
			putShort((short) 0xFF06);
			write();
			start(0x0293);
			putShort((short) 0x8012);
			putShort((short) 0xFF04);
			write();
			start(0x0293);
			putShort((short) 0x8013);
			putShort((short) 0xFF07);
			write();
			start(0x0293);
			putShort((short) 0x8000);
			putShort((short) 0xFF00);
			write();
			start(0x0293);
			putShort((short) 0x8014);
			putShort((short) 0xFF05);
			write();
		}
		Palette pal = workbook.getPalette();
		// A palette that differs from the standard one is written in full: 0x38 entries for
		// indexes 8 through 63, each as red, green, blue and a zero byte.
		if (!pal.isStandardPalette()) {
			start(0x0092);
			putShort((short) 0x38);
			for (int i = 0x08; i <= 0x3f; i++) {
				int rgb = pal.getRGB(i);
				put((byte) Palette.getRValue(rgb));
				put((byte) Palette.getGValue(rgb));
				put((byte) Palette.getBValue(rgb));
				put((byte) 0);
			}
			write();
		}
		// Non-F1 files write pivot caches here, before the sheet directory. F1 files write them
		// later, after the calc writer's shared tables.
		if (!isF1File() && this.workbook.hasPivotGroup()
				&& workbook.getPivotGroupImpl().getCacheCount() > 0) {
			this.getPivotCacheWriter().writeCaches();
		}
		// Writes one directory record per sheet. In non-F1 files the record's stream position is
		// saved in sheetIndex2, so the 4-byte zero written next can later be patched with the
		// sheet's BOF position.
		for (int i = 0; i < workbook.getSheetCount(); i++) {
			Worksheet sheet = workbook.getSheetImpl(i);
			if (!this.isF1File())
				sheet.sheetIndex2 = getPosition();
			start(0x85);
			// With exportStreamAliases the position field is left out entirely. Nothing patches it
			// either, because patching runs only for non-F1 files and exportStreamAliases is only
			// set for F1 files.
			if (!exportStreamAliases)
				putInt(0);
			put((byte) sheet.hiddenState);
			// Sheet type 1 maps to 2 and type 2 maps to 1. F1 files before version 1793 can't hold
			// type 1, so they flag lost data and write 0. The sheet BOF written later maps the
			// same types to 0x20 and 0x40.
			int type = 0;
			switch (sheet.m_eSheetType) {
			case 1:
				if (!this.isF1File() || this.getF1Version() >= 1793) {
					type = 2;
				} else {
					this.setLostData();
				}
				break;
			case 2:
				type = 1;
				break;
			default:
				break;
			}
			put((byte) type);
			put((byte) prepareString(sheet.sheetName, 0xff));
			writeString();
			write();
		}
		// nNumStrings counts every text cell, repeats included. The list running from firstString
		// to lastString holds each distinct text once, in first-seen order.
		int nNumStrings = 0;
		SharedString lastString = null;
		SharedString firstString = null;
		if (this.getExcelVersion() >= 8)
			sharedStrings = new Hashtable();
		// BIFF8 only. Writes the country codes of the UI and format locales, then the calc
		// writer's supporting books. From F1 version 1793 it also writes the calc writer's shared
		// tables and formulas, and defined names follow.
		if (getBiffVersion() >= 8) {
			start(0x008C);
			putShort((short) LocaleUtil.getCountryCode(workbook.getGroup()
					.getUILocale()));
			putShort((short) LocaleUtil.getCountryCode(workbook.getGroup()
					.getFormatLocale()));
			write();
			if (calcWriter != null) {
				calcWriter.prepareAllTablesForWrite();
				calcWriter.writeSupBooks(this);
				if (getF1Version() >= 1793) {
					calcWriter.writeSharedFields(this);
					calcWriter.writeSharedGroupings(this);
					calcWriter.writeSharedVNames(this);
					calcWriter.writeSharedVRefs(this);
					calcWriter.writeFormulas(this);
				}
			}
			if (this.isF1File() && this.workbook.hasPivotGroup()
					&& workbook.getPivotGroupImpl().getCacheCount() > 0) {
				this.getPivotCacheWriter().writeCaches();
			}
			writeDefinedNames();

			if (!this.isF1File()) {
				start(0x01C1);
				putShort((short) 0x01C1);
				putShort((short) 0x0000);
				putShort((short) 0xbe22);
				putShort((short) 0x0001);
				write();
			}

			// The drawing group is written only when it exists and is not transient, and the file
			// is either non-F1 or F1 version 2818 or later.
			if (workbook.hasDrawingGroup()
					&& !workbook.getDrawingGroupImpl().isTransient()
					&& (this.getF1Version() >= 2818 || !this.isF1File())) {
				start(0x00EB);
				ByteBuffer buf = getEscherShapeWriter().write(
						workbook.getDrawingGroupImpl());
				writeByteBuffer(buf, buf.limit());
				write();
			}

			// Non-F1 BIFF8 files build the shared string table from every sheet. A row past maxRow
			// ends that sheet's scan, and a column past maxColumn ends that row's scan, each
			// flagging lost data. These are the same limits used when the cells themselves are
			// written.
			if (!this.isF1File()) {
				sharedStrings.clear();

				for (int i = 0; i < workbook.getSheetCount(); i++) {
					Worksheet sheet = workbook.getSheetImpl(i);
					for (int row = 0; row < sheet.getRowCount(); row++) {
						if (row > maxRow) {
							this.setLostData();
							break;
						}
						CellColumn rowCells = sheet.getRow(row);
						if (rowCells == null)
							continue;
						int nFirstCol = rowCells.getCell1();
						int nLastCol = rowCells.getCell2();
						if (nFirstCol == -1)
							continue;
						for (; nFirstCol <= nLastCol; nFirstCol++) {
							FormattedCell cell = rowCells.getCell(nFirstCol);
							if (nFirstCol > maxColumn) {
								this.setLostData();
								break;
							}
							// Only constant text cells are shared. Formulas with text results
							// write their text in a separate record.
							if (cell == null || cell.isFormula() || !cell.isText())
								continue;
							nNumStrings++;
							if (sharedStrings.get(cell.m_text) != null)
								continue;
							SharedString sharedString = new SharedString();
							sharedString.text = cell.m_text;
							sharedString.next = null;
							if (lastString == null) {
								sharedString.index = 0;
								lastString = sharedString;
								firstString = sharedString;
							} else {
								sharedString.index = lastString.index + 1;
								lastString.next = sharedString;
								lastString = sharedString;
							}
							sharedStrings.put(cell.m_text, sharedString);
						}
					}
				}
				// Sizes blocks at about 15 strings each, with at most 127 blocks and at least 8
				// strings per block. Example: 100 strings give 7 blocks of 15. 5000 strings give
				// 334 blocks, capped to 127, so 40 per block and then 125 blocks. 3 strings give 1
				// block, raised to 8 per block. No strings give one block of 8.
				int nEffectiveStrings = (lastString != null ? lastString.index + 1
						: 0);
				int nBlocks;
				if (nEffectiveStrings == 0)
					nBlocks = 1;
				else
					nBlocks = (nEffectiveStrings + 15 - 1) / 15;
				if (nBlocks > 127)
					nBlocks = 127;

				// strings per block
				int nStringsPerBlock = (nEffectiveStrings + nBlocks - 1)
						/ nBlocks;
				if (nStringsPerBlock < 8)
					nStringsPerBlock = 8;
				if (nEffectiveStrings != 0)
					nBlocks = (nEffectiveStrings + nStringsPerBlock - 1)
							/ nStringsPerBlock;
				// Each block records its absolute stream position and its offset inside the
				// current record. Block 0 is set before the loop, so even an empty table has one
				// entry.
				int[] rgnBlockOffsets = new int[nBlocks];
				int[] rgnBlockRowOffsets = new int[nBlocks];

				start(0xFC);
				putInt(nNumStrings);
				putInt(nEffectiveStrings);

				SharedString sharedString = firstString;
				rgnBlockOffsets[0] = getPosition() + position;
				rgnBlockRowOffsets[0] = position;
				for (; sharedString != null; sharedString = sharedString.next) {
					if ((sharedString.index % nStringsPerBlock) == 0) {
						int nBlock = sharedString.index / nStringsPerBlock;
						rgnBlockOffsets[nBlock] = getPosition() + position;
						rgnBlockRowOffsets[nBlock] = position;
					}
					CharBuffer cb = sharedString.text;
					// The size estimate is two bytes per character plus 3 header bytes, plus 2
					// bytes and then 4 per font run when the text has runs. If it doesn't fit in
					// what is left of the record, forceContinue starts a continuation record
					// before the string begins.
					int nLength = cb.getLength() * 2 + 3;
					FontRunList fontRuns = ByteBuilder.getTextRuns(cb);
					if (fontRuns != null && fontRuns.getNumFonts() != 0)
						nLength += 2 + fontRuns.getNumFonts() * 4;
					if (recordEnd - position < nLength)
						forceContinue();
					putShort((short) prepareString(sharedString.text));
					this.writeString();
				}
				write();
				// The index record starts with nStringsPerBlock, then lists for each block its
				// stream position, its offset in the record and a zero short.
				start(0xFF);
				putShort((short) nStringsPerBlock);
				for (int i = 0; i < nBlocks; i++) {
					putInt(rgnBlockOffsets[i]);
					putShort((short) rgnBlockRowOffsets[i]);
					putShort((short) 0);
				}
				write();
			}
		}
		// Validation rules are written only to F1 files. From version 1553 a record holds the text
		// and formula, and before version 11 a second, older record follows. Non-F1 files drop
		// every rule that has a formula and flag lost data.
		int nValidations = workbook.getValidationRuleCount();
		for (int iVR = 0; iVR < nValidations; iVR++) {
			FormulaValue rule = workbook.getValidationRule(iVR);

			if (this.isF1File()) {
				if (this.getF1Version() >= 1553) {
					this.start(0xF7FD);
					this.writeString(rule.text);
					if (this.getF1Version() >= 1793) {
						writeFormulaIndex(rule.m_formula);
					} else {
						putShort((short) prepareFormula(rule.m_formula, 0, 0, 0));
						writeFormula();
					}
					this.write();
				}
				if (this.isF1BeforeVersion11()) {
					// The older record stores the text as one byte per character: the low 8 bits
					// of each char go straight into recordBuffer, followed by a zero byte. Before
					// version 1793 the formula tokens come after the text.
					short nLength = (short) (rule.text == null ? 0
							: rule.text.length());
					this.start(0xF7FC);
					this.putShort(nLength);
					if (this.getF1Version() >= 1793) {
						writeFormulaIndex(rule.m_formula);
					} else {
						this.putShort((short) prepareFormula(rule.m_formula,
								0, 0, 0));
					}
					for (int i = 0; i < nLength; i++) {
						recordBuffer[position++] = (byte) (rule.text
								.charAt(i));
					}
					this.put((byte) 0);
					if (this.getF1Version() < 1793) {
						writeFormula();
					}
					write();
				}
			} else if (rule.m_formula != null) {
				this.setLostData();
			}
		}

		// Cache sheets need F1 version 1793 or later and a non-view role, or they are lost. A
		// count record comes first, then each cache sheet as its own 0x10 BOF substream closed by
		// a 0x000A record.
		if (workbook.caches.getSize() > 0) {
			if (this.getF1Version() < 1793 || this.getDocumentRole() == ViewMode.VIEW) {
				this.setLostData();
			} else {
				if (this.isF1BeforeVersion11()) {
					start(0xF7DE);
					this.putShort((short) 0x8);
				} else {
					start(0xF7DA);
				}
				this.putShort((short) workbook.caches.getSize());
				this.write();
				for (int i = 0; i < workbook.caches.getSize(); i++) {
					Worksheet cacheSheet = workbook.getCacheSheet(i)
							.getSheet();
					if (!exportStreamAliases) {
						cacheSheet.compatPos = getPosition();
					}
					this.writeBOF((short) 0x10, exportStreamAliases);
					writeSheet(cacheSheet, docFormat, exportStreamAliases);
					start(0xa);
					write();
				}

			}
		}
		// Closes the globals substream. Each sheet substream below is closed with the same record.
		start(0x000A);
		write();

		for (int i = 0; i < workbook.getSheetCount(); i++) {
			Worksheet sheet = workbook.getSheetImpl(i);
			// compatPos is taken just before writeBOF, so it holds the stream position of this
			// sheet's BOF. The patch loop below writes that position into the directory record.
			if (!this.isF1File())
				sheet.compatPos = getPosition();
			short type = 0x10;
			switch (sheet.m_eSheetType) {
			case 1:
				if (!this.isF1File() || this.getF1Version() >= 1793) {
					type = 0x20;
				} else {
					this.setLostData();
				}
				break;
			case 2:
				type = 0x40;
				break;
			default:
				break;
			}
			// Chart sheets (BOF type 0x20) get only their chart body. All other sheet types go
			// through writeSheet.
			writeBOF(type, exportStreamAliases);
			if (type == 0x20) {
				writeChartSheet(sheet);
			} else {
				writeSheet(sheet, docFormat, exportStreamAliases);
			}
			start(0x000a);
			write();
		}
		// Back to each BoundSheet8 and populates its lbPlyPos with the offset
		// to its accompanied BOF
		if (!this.isF1File()) {
			for (int i = 0; i < workbook.getSheetCount(); i++) {
				Worksheet sheet = workbook.getSheetImpl(i);
				// Each sheet directory record is patched with the stream position of its sheet's
				// BOF. The seek skips the 4-byte record header to reach the placeholder written at
				// 685. recordBuffer is borrowed as scratch, and position is reset on both
				// sides so no record state leaks.
				out.seek(sheet.sheetIndex2 + 4);
				position = 0;
				putInt(sheet.compatPos);
				out.write(recordBuffer, 0, 4);
				position = 0;
			}
		}
		// finish marks the end of input. deflate is then called until the deflater reports
		// finished, and each non-empty chunk goes to out, which may be the CipherOutput wrapper.
		if (deflater != null) {
			deflater.finish();
			while (!deflater.finished()) {
				int dSize = deflater.deflate(deflateBuffer);
				if (dSize > 0)
					out.write(deflateBuffer, 0, dSize);
			}
		}

		if (tab > 0) {
			workbook.deleteSheets(tab, workbook.getSheetCount() - tab);
		}

		if (calcWriter != null && calcWriter.hadUnsupportedFeature())
			setLostData();
	}

	/**
	 * Writes nothing when the sheet has no chart.
	 */
	void writeChartSheet(Worksheet sheet) throws Exception {
		ChartImpl chart = sheet.getChartSheetFcChartImpl();
		if (chart != null) {
			ChartBiffWriter chartWriter = new ChartBiffWriter(chart, this, true);
			chartWriter.writeChartBody();
		}
	}

	/**
	 * Non-F1 files only. Finds rectangles of cells that hold the same Formula object, at most 16
	 * columns by 16 rows and at least 8 cells, marks those cells shared, and adds each range to
	 * anchorSet for writeSheet. Example: one formula filled into B2:E3 (4 by 2 = 8 cells) becomes
	 * shared. Filled into B2:D3 (6 cells), it stays unshared.
	 */
	public void buildSharedFormulas(Worksheet sheet) {
		if (this.isF1File())
			return;
		if (anchorSet == null)
			anchorSet = new AnchorSet();
		else
			anchorSet.clear();

		CellColumn nextRowCells = sheet.getRow(0);
		for (int row = 0; row < sheet.getRowCount(); row++) {
			CellColumn rowCells = nextRowCells;
			// nextRowCells always holds the row below rowCells, or null past getRow2(), so the code can look one
			// row down.
			nextRowCells = row >= sheet.getRow2() ? null : sheet.getRow(row + 1);
			if (rowCells == null)
				continue;
			int nFirstCol = rowCells.getCell1();
			int nLastCol = rowCells.getCell2();
			int nDownFirstCol = nextRowCells != null ? nextRowCells.getCell1() : -1;
			int nDownLastCol = nextRowCells != null ? nextRowCells.getCell2() : -1;
			if (nFirstCol == -1)
				continue;
			for (; nFirstCol <= nLastCol; nFirstCol++) {
				FormattedCell cell = rowCells.getCell(nFirstCol);
				if (cell == null || !cell.isUnsharedFormula())
					continue;
				Formula formula = cell.getFormula();
				if (formula.isNoSharedFormulas())
					continue;
				// This cell is unshared formula and not explicitly marked
				int nSharedFirstCol = nFirstCol;
				// Extends right while the next cell holds the very same Formula object. The loop
				// stops one past the last match, hence the decrement. Example: starting at column
				// 3, with 3 to 6 matching and 7 different, nSharedLastCol ends at 6.
				int nSharedLastCol = nSharedFirstCol + 1;
				// Columns first through first + 15 are allowed, 16 in all, because the test is
				// strictly below maxLastCol.
				int maxLastCol = nSharedFirstCol + 16;// Limit it to 16
				for (; nSharedLastCol <= nLastCol && nSharedLastCol < maxLastCol; nSharedLastCol++) {
					cell = rowCells.getCell(nSharedLastCol);
					if (cell == null || !cell.isUnsharedFormula()
							|| cell.getFormula() != formula)
						break;
				}
				nSharedLastCol--;
				// Check next row
				int nSharedFirstRow = row;
				int nSharedLastRow = row;

				// When there is no next row, nDownLastCol is -1. The column test then fails before
				// nextRowCells.getCell is reached, so the null nextRowCells is never used.
				correctSharedFormula: if (nSharedFirstCol >= nDownFirstCol
						&& nSharedLastCol <= nDownLastCol
						&& (cell = nextRowCells.getCell(nSharedFirstCol)) != null
						&& cell.isUnsharedFormula() && cell.getFormula() == formula) {
					// The row below joins only when its first cell, last cell and every interior
					// cell of the span hold the same formula. Any mismatch leaves the labeled
					// block, and the range stays one row tall.
					if (nSharedLastCol > nSharedFirstCol) {
						cell = nextRowCells.getCell(nSharedLastCol);
						if (cell != null && cell.isUnsharedFormula()
								&& cell.getFormula() == formula) {
							for (int i = nSharedFirstCol + 1; i < nSharedLastCol; i++) {
								cell = nextRowCells.getCell(i);
								if (cell == null || !cell.isUnsharedFormula()
										|| cell.getFormula() != formula)
									break correctSharedFormula;
							}
							++nSharedLastRow;
						}
					} else
						++nSharedLastRow;
				}

				// check following rows
				if (nSharedLastRow > nSharedFirstRow) {
					int nSharedMaxRow = nSharedFirstRow + 16;// Limit it to 16
					findFollowingRows: for (nSharedLastRow++; nSharedLastRow <= sheet
							.getRowCount()
							&& nSharedLastRow < nSharedMaxRow; nSharedLastRow++) {
						CellColumn irTemp = sheet.getRow(nSharedLastRow);
						// A row whose cell span doesn't cover the whole column range ends the
						// rectangle.
						if (irTemp == null
								|| nSharedFirstCol < irTemp.getCell1()
								|| nSharedLastCol > irTemp.getCell2())
							break;
						cell = irTemp.getCell(nSharedFirstCol);
						if (cell == null || !cell.isUnsharedFormula()
								|| cell.getFormula() != formula)
							break;
						if (nSharedLastCol > nSharedFirstCol) {
							cell = irTemp.getCell(nSharedLastCol);
							if (cell == null || !cell.isUnsharedFormula()
									|| cell.getFormula() != formula)
								break;
							for (int i = nSharedFirstCol + 1; i < nSharedLastCol; i++) {
								cell = irTemp.getCell(i);
								if (cell == null || !cell.isUnsharedFormula()
										|| cell.getFormula() != formula)
									break findFollowingRows;
							}
						}
					}
					--nSharedLastRow;
				}
				// Rectangles of fewer than 8 cells stay unshared. A single row can still qualify:
				// 10 matching cells side by side make 10 cells and are shared.
				int nSharedCells = (nSharedLastCol - nSharedFirstCol + 1)
						* (nSharedLastRow - nSharedFirstRow + 1);
				if (nSharedCells < 2 * 4)
					continue;
				else {
					// Each cell is marked shared, so when later rows of the rectangle are scanned,
					// isUnsharedFormula is false and those cells are skipped. Setting nFirstCol to
					// the last column makes the loop increment resume right after the rectangle.
					for (int i = nSharedFirstRow; i <= nSharedLastRow; i++) {
						CellColumn irTemp = sheet.getRow(i);
						for (int j = nSharedFirstCol; j <= nSharedLastCol; j++) {
							cell = irTemp.getCell(j);
							cell.setSharedFormula();
						}
					}
					CellRange2 cr = new CellRange2(nSharedFirstRow,
							nSharedFirstCol, nSharedLastRow, nSharedLastCol);
					anchorSet.insert(cr);
					nFirstCol = nSharedLastCol;
				}
			}
		}
	}

	/**
	 * Writes one sheet's records between the BOF and the closing record that the caller adds.
	 * Shared formulas are built first because the cell loop reads each cell's shared flag and
	 * looks up ranges in anchorSet.
	 */
	void writeSheet(Worksheet sheet, DocumentFormat docFormat, boolean bExactInternal)
			throws Exception {
		buildSharedFormulas(sheet);

		// The cached ranges belong to the previous sheet and would match wrong cells here.
		if (sharedRanges != null) {
			for (int i = sharedRanges.length; i-- > 0;) {
				sharedRanges[i] = null;
			}
		}

		PrintSetup ps = sheet.layout;
		SheetView2 viewInfo = sheet.findViewInfoOrDefault(bookView);
		// The workbook's calculation settings are repeated in every sheet: auto recalc, iteration
		// count, iteration flag, maximum change and recalc before save.
		start(0x000D);
		putShort((short) b2i(workbook.autoRecalc));
		write();
		start(0x000C);
		putShort((short) workbook.m_nMaxIterations);
		write();
		if (!this.isF1File()) {
			start(0x000F);
			putShort((short) 1);
			write();
		}
		start(0x0011);
		putShort((short) b2i(workbook.m_bIteration));
		write();
		start(0x0010);
		putDouble(workbook.m_nMaxChange);
		write();
		start(0x005F);
		putShort((short) b2i(workbook.recalcBeforeSave));
		write();
		start(0x002A);
		putShort((short) b2i(ps.showRowHeading || ps.showColHeading));
		write();
		start(0x002B);
		putShort((short) b2i(ps.showGridLines));
		write();

		// Before F1 version 1793, an outline record gives the row and column level counts, each
		// raised by one when non-zero, and a size of 4 + 13 per level. Example: a row outline
		// level of 2 writes count 3 and size 43.
		if (getF1Version() < 1793) {
			start(0x0080);
			short rowOutlineMax = 0;
			short colOutlineMax = 0;
			short rowOutlineCount = (short) sheet.m_rowInfo.maxOutlineLevel;
			short colOutlineCount = (short) sheet.m_colInfo.maxOutlineLevel;
			if (rowOutlineCount > 0) {
				rowOutlineCount++;
				rowOutlineMax = (short) (4 + rowOutlineCount * 13);
			}
			if (colOutlineCount > 0) {
				colOutlineCount++;
				colOutlineMax = (short) (4 + colOutlineCount * 13);
			}
			putShort(rowOutlineMax);
			putShort(colOutlineMax);
			putShort(rowOutlineCount);
			putShort(colOutlineCount);
			write();
		}
		OutlineInfo rowInfos = sheet.m_rowInfo;

		// Before F1 version 1793, the default row height comes from the longest run of rows
		// instead. The first run with the largest span wins. Example: with runs 0 to 9 and 10 to
		// 99, the second run's size and hiddenByDefault are taken.
		int rowHeight = rowInfos.getDefaultSize();
		boolean fShowGroups = rowInfos.hiddenByDefault;
		if (getF1Version() < 1793) {
			int maxSpan = 0;
			for (LineInfo run = rowInfos.head; run != null; run = run.next) {
				int start = run.getFirstRC();
				int end = run.getLastRC();
				int last = end - start;
				if (last > maxSpan) {
					maxSpan = last;
					rowHeight = run.size;
					fShowGroups = run.hiddenByDefault;
				}
			}
		}

		boolean hasHiddenFirstRow = false;
		start(0x0225);
		short collapseBits = 0;
		if (!fShowGroups)
			collapseBits |= 0x0001;
		// Looks at the run that covers index 0x3FFFFFFF. If it starts at or below 0x1FFFFFFF and
		// is hidden, bit 0x2 is set, and hasHiddenFirstRow tells the run loop below to leave that
		// run out.
		LineInfo firstRow = sheet.m_rowInfo.getInfo(0x3FFFFFFF);
		if (firstRow.getFirstRC() <= 0x1fffffff && firstRow.isHidden()) {
			collapseBits |= 0x0002;
			hasHiddenFirstRow = true;
		}
		putShort(collapseBits);
		putShort((short) rowHeight);
		write();
		// Pre-BIFF8 output repeats a country record in each sheet, holding 1 and 1.
		if (getBiffVersion() < 8) {
			start(0x008c);
			putShort((short) 1);
			putShort((short) 1);
			write();
		}

		start(0x0081);
		// The base value is 0x0401, or 0x0501 with fit to page. 0x40 and 0x80 are added when the
		// row or column summaryBelow is false, and 0x4000 is added when m_bLotusEvaluation is set.
		int wsbool = ps.m_bFitToPage ? 0x0501 : 0x0401;
		if (!sheet.m_rowInfo.summaryBelow)
			wsbool |= 0x0040;
		if (!sheet.m_colInfo.summaryBelow)
			wsbool |= 0x0080;
		if (sheet.m_bLotusEvaluation)
			wsbool |= 0x4000;
		putShort((short) wsbool);
		write();
		// Row breaks use maxColumn as their extent, and column breaks use maxRow.
		writeBreaks(ps.rowBreaks, 0x001b, maxColumn);
		writeBreaks(ps.colBreaks, 0x001a, maxRow);

		// Header and footer records are always written, empty when there is no text. isExcelFile
		// files cut text longer than 255 characters to 255 and flag lost data.
		start(0x0014);
		if (ps.header != null && ps.header.length() > 0) {
			String str = ps.header;
			if ((isExcelFile()) && str.length() > 0xff) {
				str = str.substring(0, 0xff);
				this.setLostData();
			}
			writeString(str);
		}
		write();
		start(0x0015);
		if (ps.footer != null && ps.footer.length() > 0) {
			String str = ps.footer;
			if ((isExcelFile()) && str.length() > 0xff) {
				str = str.substring(0, 0xff);
				this.setLostData();
			}
			writeString(str);
		}
		write();

		start(0x0083);
		putShort((short) b2i(ps.m_bHCenter));
		write();

		start(0x0084);
		putShort((short) b2i(ps.m_bVCenter));
		write();

		start(0x0026);
		putDouble(ps.m_dLeftMargin);
		write();

		start(0x0027);
		putDouble(ps.m_dRightMargin);
		write();

		start(0x0028);
		putDouble(ps.m_dTopMargin);
		write();

		start(0x0029);
		putDouble(ps.m_dBottomMargin);
		write();

		// Bit 0x2 is set when landscape is off, and 0x80 is set when automatic page numbering is
		// off.
		short grbit = 0;
		if (ps.m_bLeftToRight)
			grbit |= 0x0001;
		if (!ps.m_bLandscape)
			grbit |= 0x0002;
		if (ps.m_bNew)
			grbit |= 0x0004;
		if (ps.m_bNoColor)
			grbit |= 0x0008;
		if (!ps.m_bAutoPageNumbering)
			grbit |= 0x0080;
		start(0x00a1);
		putShort(ps.m_sPaperSize);
		putShort(ps.m_sScale);
		putShort((short) ps.m_iPageStart);
		putShort((short) ps.m_iFitWidth);
		putShort((short) ps.m_iFitHeight);
		putShort(grbit);
		putShort(ps.m_sRes);
		putShort(ps.m_sVRes);
		putDouble(ps.m_dHeaderMargin);
		putDouble(ps.m_dFooterMargin);
		putShort((short) ps.m_iNumCopies);
		write();

		// Non-F1 files write copyInProgress in a 0x0012 record, and again in a 0x0063 record when
		// isAllowed(1) is false. F1 files write the protect level only when it is non-zero.
		if (!this.isF1File()) {
			start(0x0012);
			putShort((short) (sheet.copyInProgress ? 1 : 0));
			write();
			if (!sheet.isAllowed(1)) {
				start(0x0063);
				putShort((short) (sheet.copyInProgress ? 1 : 0));
				write();
			}
		}
		if (!this.isF1File() || sheet.protectLevel != 0) {
			start(0x0013);
			putShort(sheet.protectLevel);
			write();
		}
		// Pre-BIFF8 output writes extern sheets per sheet. BIFF8 wrote them once in the globals.
		if (getBiffVersion() < 8) {
			FormulaRecordWriter calcWriter = getCalcWriter();
			if (calcWriter != null)
				calcWriter.writeExternSheets(sheet, this);
		}

		if (!this.isF1File()) {
			start(0x0055);// DefColWidth
			putShort((short) 8);
			write();
		}

		// The filter writes its own records. A filter that hides data is preceded by an empty
		// 0x009b record.
		if (sheet.hasDataFilter()) {
			if (sheet.getDataFilter().isHidingData()) {
				start(0x009b);// Hide filtered data
				write();
			}
			sheet.getDataFilter().write(this);
		}
		// When row1 is -1, the used range is written as starting at 0,0. Ends past maxRow or
		// maxColumn are clamped and flag lost data. Both ends are written one past the last row
		// and column, so rows 0 to 9 become 0 and 10. BIFF8 uses ints for rows, older output uses
		// shorts.
		CellRange2 activeRange = new CellRange2();
		sheet.getActiveRange(activeRange);
		if (activeRange.getRow1() == -1) {
			activeRange.setRow1(0);
			activeRange.setCol1(0);
		}
		start(0x0200);
		if (activeRange.getRow2() > maxRow) {
			this.setLostData();
			activeRange.setRow2(maxRow);
		}
		if (activeRange.getCol2() > maxColumn) {
			this.setLostData();
			activeRange.setCol2(maxColumn);
		}
		if (getBiffVersion() >= 8) {
			putInt(activeRange.getRow1());
			putInt(activeRange.getRow2() + 1);
		} else {
			putShort((short) activeRange.getRow1());
			putShort((short) (activeRange.getRow2() + 1));
		}
		putShort((short) activeRange.getCol1());
		putShort((short) (activeRange.getCol2() + 1));
		putShort((short) 0);// reserved
		write();

		short hdrflags = (short) (viewInfo.getShowSelections()
				| (viewInfo.getShowHScrollbar() << 3) | (viewInfo
				.getShowVScrollbar() << 6));

		short grbitHdr = (short) (b2i(viewInfo.isAllowResize())
				| (b2i(viewInfo.isAllowFillRange()) << 1)
				| (b2i(viewInfo.isAllowMoveRange()) << 2)
				| (b2i(viewInfo.isAllowSelections()) << 3)
				| (b2i(viewInfo.isAllowFormulas()) << 4)
				| (b2i(viewInfo.isAllowInCellEditing()) << 5)
				| (b2i(viewInfo.isShowRowHeading()) << 6)
				| (b2i(viewInfo.isShowColHeading()) << 7)
				| (b2i(ps.showRowHeading) << 8) | (b2i(ps.showColHeading) << 9)
				| (b2i(viewInfo.isAllowArrows()) << 10)
				| (b2i(viewInfo.isAllowTabs()) << 11)
				| (b2i(viewInfo.isRowMode()) << 12)
				| (b2i(sheet.copyInProgress) << 13)
				| (b2i(viewInfo.isAllowDelete()) << 14) | (b2i(viewInfo
				.isEnterMovesDown()) << 15));

		// Top-left, row and column texts are written only to F1 files; other files flag lost data.
		// Row and column texts are walked from the last index down, and any text past maxRow or
		// maxColumn is dropped as lost.
		String text = sheet.getTopLeftText();
		if (text != null) {
			if (this.isF1File()) {
				start(0xf7ee);
				writeString(text);
				write();
			} else {
				this.setLostData();
			}
		}
		for (int it = sheet.rowTexts.getSize(); it-- > 0;) {
			text = sheet.getRowText(it);
			if (text == null) {
				continue;
			}
			if (this.isF1File() && it <= this.maxRow) {
				start(0xf7ed);
				writeRow(it);
				writeString(text);
				write();
			} else {
				this.setLostData();
			}
		}
		for (int it = sheet.colGroups.getSize(); it-- > 0;) {
			text = sheet.getColText(it);
			if (text == null) {
				continue;
			}
			if (this.isF1File() && it <= this.maxColumn) {
				start(0xf7ec);
				writeCol(it);
				writeString(text);
				write();
			} else {
				this.setLostData();
			}
		}

		// ColumnInfo
		int colNext = 0;
		// Column runs come from colInfo in order, and each record starts at colNext, one past the
		// end of the previous run. A record is written only for a non-default width, a non-default
		// format, or any flag (hidden, collapsed, outline level). Example: runs ending at 2 and 5,
		// the second hidden, give one record for columns 3 to 5 with flag 0x0001.
		for (LineInfo run = sheet.m_colInfo.head; run != null; run = run.next) {
			short colFlags = (short) (run.outlineLevel << 8);
			int colWidth = run.size;
			if (run.isHidden())
				colFlags |= 0x0001;
			if (run.collapsed) {
				colFlags |= 0x1000;
			}
			if (!run.useDefaultSize || run.format != workbook.getDefaultFormat()
					|| colFlags != 0) {
				// Non-F1 files in pixel-width mode convert the stored width through ColumnMetrics
				// before writing it.
				if (workbook.pixelWidthMode && !this.isF1File()) {
					ColumnMetrics cm = new ColumnMetrics(3, sheet, viewInfo,
							viewInfo, false, sheet.m_book.getTextLayout());
					colWidth = cm.convertColWidth(colWidth, false);
				}
				if (colNext <= maxColumn) {
					start(0x7D);
					writeCol(colNext);
					writeCol(run.endIndex, true);
					putShort((short) colWidth);
					putShort((short) run.format.getLegacyNewIndex());
					putShort(colFlags);
					putShort((short) 0);
					write();
				} else {
					this.setLostData();
				}
			}
			// colNext advances for every run, whether written or not, so a skipped run still moves
			// the start of the next record.
			colNext = run.endIndex + 1;
		}

		// Before F1 version 1793, writes one row record per row that has cells, a non-default
		// height or any flag, up to the sheet's row count. row keeps its value afterwards, so the
		// run loop below starts where this loop stopped.
		int row = 0;
		if (getF1Version() < 1793) {
			for (; row < sheet.getRowCount(); row++) {
				LineInfo rowInfo = rowInfos.getInfo(row);
				short miyRw = (short) rowInfo.outlineLevel;
				short ixfe = (short) (workbook
						.getDefaultFormat().getLegacyNewIndex());
				if (rowInfo.collapsed)
					miyRw |= 0x0010;
				if (rowInfo.isHidden())
					miyRw |= 0x0020;
				if (rowInfo.format != workbook.getDefaultFormat()
						&& sheet.isCellStyleUsed(rowInfo.format)) {
					ixfe = (short) rowInfo.format.getLegacyNewIndex();
					miyRw |= 0x0080;
				}

				// A row without cells keeps colLast at -1, so its span is written as 0 to 0.
				int colFirst = 0;
				int colLast = -1;// Marker for empty
				CellColumn rowCells = sheet.getRow(row);
				if (rowCells != null) {
					colFirst = rowCells.getCell1();
					colLast = rowCells.getCell2();
					if (colFirst == -1)
						colFirst = 0;
				}
				// A row counts as extra-sized when it doesn't use the default size and its size
				// differs from the default row height chosen above.
				boolean fExType = false;
				if (!rowInfo.useDefaultSize
						&& !isDefaultSize(fShowGroups, rowHeight,
								rowInfo.hiddenByDefault, rowInfo.size))
					fExType = true;
				if (rowCells != null || fExType || miyRw != 0) {
					if (!rowInfo.hiddenByDefault)
						miyRw |= 0x0040;
					if (row > maxRow) {
						this.setLostData();
						break;
					}
					start(0x0208);
					writeRow(row);
					// Columns above 255 are clamped and flag lost data. The end is written one
					// past the last column.
					putShort((short) clampColumn(colFirst));
					putShort((short) (clampColumn(colLast) + 1));
					// F1 files mark a row that is not extra-sized with 0x8000 in the height.
					putShort((short) (rowInfo.size | (isF1File() && !fExType ? 0x8000
							: 0)));
					putShort((short) 0);
					putShort((short) 0);
					putShort((short) (0x100 | miyRw));// grbit
					putShort(ixfe);
					write();
				}
			}
		}

		// From F1 version 1793, all row runs share one record, opened here and written after the
		// loop, with one entry per run.
		if (getF1Version() >= 1793) {
			start(0x0208);
		}

		// Walks row runs from the current row up to maxRow, stepping each time to one past the
		// run's last row. paddingRow is the run covering index 0x3FFFFFFF, the same run tested for
		// hidden above.
		LineInfo paddingRow = rowInfos.getInfo(0x3FFFFFFF);
		LineInfo rowInfo;
		for (; row <= maxRow; row = rowInfo.getLastRC() + 1) {
			rowInfo = rowInfos.getInfo(row);
			short miyRw = (short) rowInfo.outlineLevel;
			short ixfe = 0xf;
			if (rowInfo.collapsed)
				miyRw |= 0x0010;
			if (rowInfo.isHidden())
				miyRw |= 0x0020;
			if (rowInfo.format != workbook.getDefaultFormat()
					&& sheet.isCellStyleUsed(rowInfo.format)) {
				ixfe = (short) rowInfo.format.getLegacyNewIndex();
				miyRw |= 0x0080;
			}
			// From F1 version 1793, each run writes one entry and the loop moves on to the next
			// run. The entry holds the run's last row, the size (with 0x8000 when default), the
			// flags and the format index.
			if (getF1Version() >= 1793) {
				if (!rowInfo.hiddenByDefault)
					miyRw |= 0x0040;
				writeRow(rowInfo.getLastRC());
				putShort((short) (rowInfo.size | (rowInfo.useDefaultSize ? 0x8000 : 0)));
				putShort((short) (0x100 | miyRw));// grbit
				putShort((short) (rowInfo.format.getLegacyNewIndex()));
				continue;
			}
			// A default-sized run with no flags is skipped, except when it lies before the padding
			// run and hasHiddenFirstRow is set. The padding run itself is skipped when
			// hasHiddenFirstRow is set, the case that also set bit 0x2 in the 0x0225 record.
			boolean isDefaultRow = isDefaultSize(fShowGroups, rowHeight,
					rowInfo.hiddenByDefault, rowInfo.size);
			if (isDefaultRow && miyRw == 0
					&& (row >= paddingRow.getFirstRC() || !hasHiddenFirstRow)) {
				continue;
			}
			if (rowInfo == paddingRow) {
				if (hasHiddenFirstRow)
					continue;
			}
			if (!rowInfo.hiddenByDefault)
				miyRw |= 0x0040;
			// A run that is not skipped is expanded into one record per row, without a cell span,
			// until the run ends or maxRow is passed.
			for (; row <= rowInfo.getLastRC(); row++) {
				if (row > maxRow) {
					this.setLostData();
					break;
				}
				start(0x0208);
				writeRow(row);
				putShort((short) 0);
				putShort((short) 0);
				putShort((short) (rowInfo.size | (isF1File() && isDefaultRow ? 0x8000
						: 0)));
				putShort((short) 0);// reserved
				putShort((short) 0);// reserved
				putShort((short) (0x100 | miyRw));// grbit
				putShort(ixfe);
				write();
			}
		}
		if (getF1Version() >= 1793) {
			write();
		}
		// If a save abort is requested on the workbook, a plain Exception stops the write between
		// the row records and the cells.
		if (workbook.abortSave)
			throw new Exception();

		// Cell records are written here only before F1 version 1793. A row past maxRow stops all
		// cells and flags lost data, and a column past maxColumn ends that row.
		if (getF1Version() < 1793) {
			int[] thisRowMerges = new int[1];
			for (row = 0; row < sheet.getRowCount(); row++) {
				if (row > maxRow) {
					this.setLostData();
					break;
				}
				CellColumn rowCells = sheet.getRow(row);
				if (rowCells == null)
					continue;// No cells in this row
				int colFirst = rowCells.getCell1();
				int colLast = rowCells.getCell2();

				// sharedRanges is widened to the next multiple of 256 above colLast, keeping the
				// old entries. Example: length 256 and colLast 300 give a new array of 512.
				if (this.getF1Version() < 1793
						&& colLast >= this.sharedRanges.length) {
					int i = this.sharedRanges.length;
					for (; i <= colLast; i += 256)
						;
					CellRange2[] newRanges = new CellRange2[i];
					System.arraycopy(sharedRanges, 0, newRanges, 0,
							sharedRanges.length);
					sharedRanges = newRanges;
				}
				if (colFirst == -1)
					continue;
				for (; colFirst <= colLast; colFirst++) {
					FormattedCell cell = rowCells.getCell(colFirst);
					if (colFirst > maxColumn) {
						this.setLostData();
						break;
					}
					if (cell == null)
						continue;

					// Formula record: row, column, format index, the 8-byte cached value, flags
					// (0x1 for always calc, 0x8 for shared but not array) and a zero int. The body
					// that follows depends on the kind of formula.
					if (cell.isFormula()) {
						Formula formula = cell.getFormula();
						short formulaFlags = 0x0000;

						if (cell.isAlwaysCalc()) {
							formulaFlags |= 0x0001;
						}
						start(0x0006);
						writeRow(row);
						writeCol(colFirst);
						putShort((short) cell.m_format
								.getLegacyNewIndex());
						// getExcelValue writes the 8 bytes straight into recordBuffer, so position
						// is moved past them by hand.
						cell.getExcelValue(recordBuffer, position);
						position += 8;
						boolean shared = false;
						boolean array = false;
						array = formula.isArrayFormula();
						shared = cell.isSharedFormula();
						if (!array && shared)
							formulaFlags |= 0x8;
						putShort(formulaFlags);
						putInt(0); // chn

						// Array formula cells carry only a reference to the array's top-left cell.
						// Only that top-left cell also writes the 0x0221 record with the range and
						// the tokens.
						if (array) {
							putShort((short) 0x5);
							put((byte) 0x1);
							writeRow(formula.getArrayRow1());
							writeCol(formula.getArrayCol1());
							write();

							if (row == formula.getArrayRow1()
									&& colFirst == formula.getArrayCol1()) {
								start(0x0221);
								writeRow(formula.getArrayRow1());
								writeRow(formula.getArrayRow2());
								put((byte) formula.getArrayCol1());
								put((byte) formula.getArrayCol2());
								putShort(formulaFlags);
								putInt(0); // chn

								putShort((short) prepareFormula(formula, row,
										colFirst, 8192));
								writeFormula();
								write();
							}
						} else if (!shared) {
							// Ordinary formulas encode their tokens relative to this cell's row
							// and column.
							putShort((short) prepareFormula(formula, row,
									colFirst, 8192));
							writeFormula();
							write();
						} else {
							// Finds the range for a shared cell in three steps: the range cached
							// for this column, then the one cached for the column to the left,
							// then anchorSet.findItem. The result is stored for this column, so
							// the next row of the same range hits the cache.
							CellRange2 sharedRange = sharedRanges[colFirst];
							if (sharedRange == null
									|| !sharedRange.contains(row, colFirst)) {
								boolean found = false;
								if (colFirst > 0) {
									sharedRange = sharedRanges[colFirst - 1];
									if (found = (sharedRange != null && sharedRange
											.contains(row, colFirst)))
										sharedRanges[colFirst] = sharedRange;
								}
								if (!found) {
									sharedRanges[colFirst] = sharedRange = (CellRange2) anchorSet
											.findItem(row, colFirst, null);
								}
							}

							// Like array cells, a shared cell writes a short 5, a byte 1 and the
							// range's top-left row and column instead of its own tokens.
							putShort((short) 0x5);
							put((byte) 0x1);
							writeRow(sharedRange.getRow1());
							writeCol(sharedRange.getCol1());
							write();

							// Only the range's top-left cell writes the 0x04BC record, holding the
							// range and the tokens encoded relative to 0,0.
							if (row == sharedRange.getRow1()
									&& colFirst == sharedRange.getCol1()) {
								start(0x04bc);
								writeRow(sharedRange.getRow1());
								writeRow(sharedRange.getRow2());
								put((byte) sharedRange.getCol1());
								put((byte) sharedRange.getCol2());
								putShort((short) 0); // unused
								putShort((short) prepareFormula(formula, 0, 0, 0));
								writeFormula();
								write();
							}
						}
						// A formula with a text result is followed by a record holding the text.
						if (cell.isText()) {
							start(0x0207);
							putShort((short) prepareString(cell.m_text));
							writeString();
							write();
						}
					} else if (cell.isNumber()) {
						// getRK reports whether the number fits the compact form and leaves that
						// form in thisRowMerges[0]. Neighbouring cells that also fit and are not
						// formulas share one 0x00BD record of format and value pairs, closed by
						// the last column. Example: columns 2 to 4 fit and 5 is text, giving one
						// record that starts at 2, holds three pairs and ends with 4. colFirst
						// stays at 4, and the for loop moves on to 5.
						if (cell.getRK(thisRowMerges)) {// We can emit a RK
														// record
							int rk = thisRowMerges[0];
							FormattedCell cellNext;
							if (colFirst < colLast
									&& colFirst < maxColumn
									&& (cellNext = rowCells
											.getCell(colFirst + 1)) != null
									&& !cellNext.isFormula()
									&& cellNext.getRK(thisRowMerges)) {
								// At least two cells left
								start(0x00bd);
								writeRow(row);
								writeCol(colFirst);
								putShort((short) cell.m_format
										.getLegacyNewIndex());
								putInt(rk); // First rk record
								putShort((short) cellNext.m_format
										.getLegacyNewIndex());
								putInt(thisRowMerges[0]);
								colFirst++; // Already filled
								while (colFirst < colLast
										&& colFirst < maxColumn
										&& (cellNext = rowCells
												.getCell(colFirst + 1)) != null
										&& !cellNext.isFormula()
										&& cellNext.getRK(thisRowMerges)) {
									putShort((short) cellNext.m_format
											.getLegacyNewIndex());
									putInt(thisRowMerges[0]);
									colFirst++;
								}
								putShort((short) colFirst);
							} else {
								// We can only emit one cell
								start(0x027E);
								writeRow(row);
								writeCol(colFirst);
								putShort((short) cell.m_format
										.getLegacyNewIndex());
								putInt(rk);
							}
						} else {
							// Numbers that don't fit the compact form are written as a full
							// double.
							start(0x0203);
							writeRow(row);
							writeCol(colFirst);
							putShort((short) cell.m_format
									.getLegacyNewIndex());
							putDouble(cell.m_nNumber);
						}
						write();
					} else if (cell.isText()) {
						// From getExcelVersion 8, text cells are written as an index into the
						// shared string table built in writeBook. Older output writes the text
						// inline.
						if (this.getExcelVersion() >= 0x8) {
							SharedString str = (SharedString) sharedStrings
									.get(cell.m_text);
							start(0x00fd);
							writeRow(row);
							writeCol(colFirst);
							putShort((short) cell.m_format
									.getLegacyNewIndex());
							putInt(str.index);
							write();
						} else {
							start(0x0204);
							writeRow(row);
							writeCol(colFirst);
							putShort((short) cell.m_format
									.getLegacyNewIndex());
							putShort((short) prepareString(cell.m_text));
							writeString();
							write();
						}
					} else if (cell.isLogical() || cell.isError()) {
						// Booleans and errors share one record type: 0x05 for F1 files before
						// 2818, 0x0205 otherwise. The second byte tells them apart, 0 for a
						// boolean and 1 for an error code.
						start(this.isF1File() && getF1Version() < 2818 ? 0x05 : 0x0205);
						writeRow(row);
						writeCol(colFirst);
						putShort((short) cell.m_format
								.getLegacyNewIndex());
						if (cell.isLogical()) {
							put((byte) b2i(cell.getLogical()));
							put((byte) 0x0);
						} else {
							put((byte) cell.getExcelError());
							put((byte) 0x1);
						}
						write();
					} else {
						// A blank followed by another empty non-formula cell starts a 0x00BE run
						// of format indexes, extended while more such blanks follow and closed by
						// the last column. A lone blank gets a 0x0201 record.
						FormattedCell cellNext = (colFirst < colLast
								&& colFirst < maxColumn ? rowCells
								.getCell(colFirst + 1) : null);
						if (cellNext == null || cellNext.isFormula()
								|| !cellNext.isEmpty()) {
							start(0x0201);
							writeRow(row);
							writeCol(colFirst);
							putShort((short) cell.m_format
									.getLegacyNewIndex());
						} else {
							// At least two blanks in a row
							start(0x00be);
							writeRow(row);
							writeCol(colFirst);
							putShort((short) cell.m_format
									.getLegacyNewIndex());
							putShort((short) cellNext.m_format
									.getLegacyNewIndex());
							colFirst++;
							while (colFirst < colLast
									&& colFirst < maxColumn
									&& (cellNext = rowCells
											.getCell(colFirst + 1)) != null
									&& !cellNext.isFormula()
									&& cellNext.isEmpty()) {
								putShort((short) cellNext.m_format
										.getLegacyNewIndex());
								colFirst++;
							}
							putShort((short) colFirst);
						}
						write();
					}
				}// for col
			}// for row
		}

		// F1 files before version 11 write legacy shape records, and only above version 1553.
		// Other files write the Escher drawing with its drawing selection, if any, followed by
		// note records.
		if (sheet.hasDrawing()) {
			if (this.isF1BeforeVersion11()) {
				if (this.getF1Version() > 1553) {
					for (int j = 0; j < sheet.getDrawingImpl().getShapeCount(); j++) {
						writeShape(sheet, sheet.getDrawingImpl()
								.getShapeImpl(j));
					}
				}
			} else {
				ShapeSelection dgSelection = null;
				Selection selection = viewInfo.getSelection();
				if (selection.isDrawingSelection()) {
					dgSelection = selection.getDrawingSelection();
				}
				writeDrawing(sheet.getDrawingImpl(), dgSelection, sheet);
				writeNotes(sheet);
			}
		}

		// Each pivot range goes through the shared pivot cache writer.
		for (int j = 0; j < sheet.getPivotRangeCount(); j++) {
			this.getPivotCacheWriter().write(
					sheet.getPivotRangeImpl(j));
		}

		// The window record comes before the pane and selection records.
		writeSheetView(sheet);

		// Split positions are ints from F1 version 1793 and shorts before it. With frozen panes,
		// the pane value is 0 when split both ways, 1 when split only in x, and 2 otherwise.
		// Unfrozen views write the active pane.
		if (viewInfo.isSplit()) {
			start(0x0041);
			int x = viewInfo.getSplitX();
			int y = viewInfo.getSplitY();
			if (getF1Version() >= 1793) {
				putInt(x);
				putInt(y);
			} else {
				putShort((short) x);
				putShort((short) y);
			}
			writeRow(viewInfo.getTopRowInLowerPane());
			writeCol(viewInfo.getLeftColInRightPane());
			if (viewInfo.isFrozenPanes()) {
				putShort((short) (viewInfo.isSplitX() ? (viewInfo
						.isSplitY() ? 0 : 1) : 2));
			} else
				putShort((short) (viewInfo.getActivePane()));
			write();
		}
		// Put out the selections
		for (int iPane = 0; iPane < 4; ++iPane) {
			Selection iter;
			// With frozen panes, every visible pane writes the active pane's selection. An empty
			// selection is replaced by one at 0,0.
			if (viewInfo.isVisiblePane(iPane)) {
				if (getF1Version() < 1793) {
					int iters;
					iter = viewInfo.getSelection(viewInfo
							.isFrozenPanes() ? viewInfo.getActivePane()
							: iPane);
					if (iter.getAreaCount() == 0) {
						iter = new Selection(viewInfo);
						iter.setSelection(0, 0);
					}
					iters = iter.getAreaCount();
					// Areas take 6 bytes each, so each record holds at most (recordEnd - 13) / 6
					// of them. A pane with more areas spans several records.
					int maxAreasPerPane = (recordEnd - 13) / 6;
					// Example: 250 areas at 100 areas per record go out in three records holding
					// 100, 100 and 50 areas. Each record repeats the pane, the active cell and the
					// active area.
					for (int currentArea = 0; currentArea < iters; currentArea += maxAreasPerPane) {
						// Pane ID
						start(0x001d);
						put((byte) iPane);
						writeRow(iter.getActiveRow());
						writeCol(iter.getActiveCol());
						// Active area
						putShort((short) iter.getCurArea());
						int loopEnd = iters - currentArea;
						if (loopEnd > maxAreasPerPane) {
							loopEnd = maxAreasPerPane;
						}
						putShort((short) loopEnd);
						for (int i = 0; i < loopEnd; i++) {
							CellRange3 range = iter.getAreaConst(currentArea + i);
							putShort((short) range.getRow1());
							putShort((short) range.getRow2());
							put((byte) range.getCol1());
							put((byte) range.getCol2());
						}
						write();
					}
					continue;
				}
				// Write pane id and active cell
				start(0x001d);
				iter = viewInfo.getSelection(viewInfo
						.isFrozenPanes() ? viewInfo.getActivePane()
						: iPane);
				if (iter.getAreaCount() == 0) {
					iter = new Selection(viewInfo);
					iter.setSelection(0, 0);
				}
				put((byte) iPane);
				writeRow(iter.getActiveRow());
				writeCol(iter.getActiveCol());
				putShort((short) iter.getCurArea());// Active area
				// From F1 version 1793, all areas go into one record, and each bound uses writeRow
				// or writeCol instead of fixed shorts and bytes.
				short nAllAreas = (short) iter.getAreaCount();
				putShort(nAllAreas);
				for (int iArea = 0; iArea < nAllAreas; ++iArea) {
					CellRange3 range = iter.getAreaConst(iArea);
					writeRow(range.getRow1());
					writeRow(range.getRow2());
					writeCol(range.getCol1());
					writeCol(range.getCol2());
				}
				write();
			}
		}

		// When dirtyFlag is set, the print order goes into a 0x0867 record. F1 files before
		// version 11 have no such record, so any order other than 0x4400 flags lost data.
		if (sheet.dirtyFlag) {
			if (this.isF1BeforeVersion11()) {
				if (sheet.printOrder != 0x4400) {
					this.setLostData();
				}
			} else {
				this.start(0x0867);
				this.putShort((short) 0x00);
				this.putInt((int) 0x00);
				this.putInt(0x00);
				this.putShort((short) 0x2);
				this.put((byte) 0x1);
				this.putInt((int) 0xffffffff);
				this.putInt(sheet.printOrder);
				this.write();
			}
		}
		// The zoom is written as scale over 100, so 75 gives 75 and 100.
		writeSheetZoom(viewInfo);

		// Non-F1 files write 32 bytes, one bit per column for the first 256 columns, all set at
		// first. Each run that is hidden or not default-sized clears the bits from one past the
		// previous run's end to its own end. Example: a previous run ending at 4 and a hidden run
		// ending at 9 clear bits 5 to 9, that is bits 5 to 7 of byte 0 and bits 0 and 1 of byte 1.
		if (!this.isF1File()) {
			int maxBytes = 32;
			start(0x00AB);
			putShort((short) maxBytes);
			ObjectUtil.memset(recordBuffer, position, maxBytes, (byte) -1);
			int prevLast = 0;
			for (LineInfo run = sheet.m_colInfo.head; run != null; run = run.next) {
				if (run.useDefaultSize && !run.isHidden()) {
					prevLast = run.endIndex + 1;
					continue;
				}
				for (int c = prevLast; c <= run.endIndex && c < maxBytes * 8; c++)
					recordBuffer[position + c / 8] &= (~(1 << (c & 0x07)));
				prevLast = run.endIndex + 1;
			}
			position += maxBytes;

			write();
		}

		// Default column width, converted through ColumnMetrics for non-F1 files in pixel-width
		// mode.
		start(0x0099);
		int stdWidth = sheet.m_colInfo.getDefaultSize();
		if (workbook.pixelWidthMode && !this.isF1File()) {
			ColumnMetrics cm = new ColumnMetrics(3, sheet, viewInfo,
					viewInfo, false, sheet.m_book.getTextLayout());
			stdWidth = cm.convertColWidth(stdWidth, false);
		}
		putShort((short) stdWidth);
		write();

		CellAnchor mergedRanges = null;
		// Merged ranges are chained through setNextHit into a list in reverse iteration order.
		// clearAnchorHits below unlinks them after writing.
		SpatialIndex.Iterator iter = sheet.getMergedCellsIterator();
		while (iter.next()) {
			CellAnchor merged = (CellAnchor) iter.get();
			merged.setNextHit(mergedRanges);
			mergedRanges = merged;
		}
		iter.release();
		if (mergedRanges != null) {
			if (getBiffVersion() >= 8) {
				int count = 0;
				for (CellAnchor merged = mergedRanges; merged != null; merged = merged
						.getNextHit()) {
					count++;
				}
				// From F1 version 1793, every range goes into one record with an int count.
				// Otherwise ranges go into records of at most 1023 each, with a short count.
				// Example: 2500 ranges give records of 1023, 1023 and 454. Pre-BIFF8 output flags
				// lost data.
				if (getF1Version() >= 1793) {
					start(0x00E5);
					putInt(count);
					for (CellAnchor merged = mergedRanges; merged != null; merged = merged
							.getNextHit()) {
						writeRow(merged.getRow1());
						writeRow(merged.getRow2());
						writeCol(merged.getCol1());
						writeCol(merged.getCol2());
					}
					write();
				} else {
					CellAnchor merged = mergedRanges;
					int i = 0;
					while (i < count) {
						int convert = i + 1023;
						if (convert > count)
							convert = count;
						start(0x00E5);
						putShort((short) (convert - i));
						for (; i < convert; i++) {
							writeRow(merged.getRow1());
							writeRow(merged.getRow2());
							writeCol(merged.getCol1());
							writeCol(merged.getCol2());
							merged = merged.getNextHit();
						}
						write();
					}
				}
			} else {
				this.setLostData();
			}
		}
		AnchorSet.clearAnchorHits(mergedRanges);

		int nConditionalFormats = sheet.getConditionalFormatInfoCount();
		// Pre-BIFF8 output can't hold conditional formats. Before F1 version 1793, at most 0x7FFF
		// blocks are written and the rest are flagged as lost.
		if (nConditionalFormats > 0) {
			if (getBiffVersion() < 8)
				this.setLostData();
			else {
				if (this.getF1Version() < 1793
						&& nConditionalFormats > 0x7FFF) {
					nConditionalFormats = 0x7FFF;
					this.setLostData();
				}
				for (int c = 0; c < nConditionalFormats; ++c) {
					ConditionalFormatInfo conditions = sheet.getConditionalFormatInfo(c);
					writeConditionalFormats(conditions);
				}
			}
		}
		writeHyperlinks(sheet);
		if (getF1Version() >= 2818 || this.getExcelVersion() >= 8) {
			start(0x1BA);
			writeString(sheet.codeName);
			write();
		}
	}

	/**
	 * Hyperlinks are written only for F1 version 1793 and later, or getExcelVersion 8 and later.
	 * Each link goes through the shared hyperlink writer.
	 */
	private void writeHyperlinks(Worksheet sheet) throws Exception {
		if (getF1Version() >= 1793 || this.getExcelVersion() >= 8) {
			Hyperlink link;
			for (int i = 0, l = sheet.getHyperlinkCount(); i < l; i++) {
				link = sheet.getHyperlink(i);
				getHyperlinkWriter().write(link);
			}
		}
	}

	/**
	 * Before F1 version 1793, more than 1024 ranges are split into chunks of up to 1024, written
	 * from the end of the list backwards by recursion. Example with 2500: the first pass keeps
	 * ranges 1476 to 2499 in a clone and drops them from rest. The second pass keeps 452 to 1475.
	 * The last pass writes rest itself with ranges 0 to 451.
	 */
	private void writeConditionalFormats(ConditionalFormatInfo conditions)
			throws Exception {
		int nConditionalRanges = conditions.getAreaCount();
		if (getF1Version() < 1793 && nConditionalRanges > 1024) {
			ConditionalFormatInfo rest = (ConditionalFormatInfo) conditions.clone(this.getBook()
					.getNullCopyInfo());
			int remaining;
			for (int pending = nConditionalRanges; pending > 0; pending = remaining) {
				int left = pending < 1024 ? pending : 1024;
				remaining = pending - left;
				ConditionalFormatInfo chunk = left != 1024 ? rest : (ConditionalFormatInfo) rest
						.clone(this.getBook().getNullCopyInfo());
				for (int k = remaining - 1; k >= 0; k--) {
					chunk.removeArea(chunk.getArea(k), false);
				}
				writeConditionalFormats(chunk);
				for (int k = pending - 1; k >= remaining; k--) {
					rest.removeArea(rest.getArea(k), false);
				}
			}
		} else {
			// Header record: format count, cross-sheet flag, bounding box, range count (an int
			// from F1 version 1793, a short before) and every range. One record per format
			// follows.
			int nConditionalFormats = conditions.getConditionalFormatCount();
			start(0x01B0);
			putShort((short) nConditionalFormats);
			boolean crossSheet = conditions.isCrossSheet();
			putShort((short) (crossSheet ? 1 : 0));
			CellRange3 rangeBox = conditions.getBounds();
			writeRow(rangeBox.getRow1());
			writeRow(rangeBox.getRow2());
			writeCol(rangeBox.getCol1());
			writeCol(rangeBox.getCol2());
			if (this.getF1Version() >= 1793) {
				putInt(nConditionalRanges);
			} else {
				putShort((short) (nConditionalRanges));
			}
			for (int c = 0; c < nConditionalRanges; ++c) {
				CellRange2 cr = conditions.getArea(c);
				writeRow(cr.getRow1());
				writeRow(cr.getRow2());
				writeCol(cr.getCol1());
				writeCol(cr.getCol2());
			}
			write();
			for (int c = 0; c < nConditionalFormats; ++c) {
				ConditionalFormat cf = conditions.getConditionalFormat(c);
				start(0x1B1);
				put((byte) cf.getType());
				put((byte) cf.getOperator());
				// codesSizePos marks where the two formula sizes go. Before version 1793, four
				// zero bytes hold that place until the tokens are encoded after the format block.
				int codesSizePos = position;
				if (this.getF1Version() >= 1793) {
					writeFormulaIndex(cf.m_formula1.m_formula);
					writeFormulaIndex(cf.m_formula2.m_formula);
				} else {
					putInt(0);
				}
				writeCustomFormat(cf);
				// the formulas with cell references for the first cell of the ranges, as the
				// reader reads them
				if (this.getF1Version() < 1793) {
					if (cf.m_formula1 != null) {
						int encodedSize = prepareFormula(
								cf.m_formula1.m_formula, rangeBox.getRow1(), rangeBox.getCol1(), 0x2000);
						// Sizes are patched in low byte first, so an encoded size of 0x0123 writes
						// 0x23 and then 0x01.
						recordBuffer[codesSizePos] = (byte) encodedSize;
						recordBuffer[codesSizePos + 1] = (byte) (encodedSize >> 8);
						writeFormula();
					}
					if (cf.m_formula2 != null) {
						int encodedSize = prepareFormula(
								cf.m_formula2.m_formula, rangeBox.getRow1(), rangeBox.getCol1(), 0x2000);
						recordBuffer[codesSizePos + 2] = (byte) encodedSize;
						recordBuffer[codesSizePos + 3] = (byte) (encodedSize >> 8);
						writeFormula();
					}
				}
				write();
			}
		}
	}

	/**
	 * A border without a style writes color 0. Otherwise the color is adjusted against default 64,
	 * so the automatic color 0 becomes 64.
	 */
	short borderColorBits(short borderStyle, short borderColor) {
		return (short) (borderStyle == 0 ? 0
				: adjustColorIndex((int) borderColor, 64));
	}

	/**
	 * Only a default above 0x3f shifts the automatic colors 0 and 1 up by 0x40, to the system
	 * colors 64 and 65 that the reader takes back to 0 and 1; every other index is written as it is.
	 */
	int adjustColorIndex(int nIndex, int nDefaultIndex) {
		// Examples: (1, 65) gives 65, (1, 0) gives 1, and (5, 64) gives 5.
		if ((nIndex < 0x02 && nDefaultIndex > 0x3f))
			nIndex += 0x40;
		return nIndex;
	}

	/**
	 * Writes nothing when there are no breaks. Each break is written as a short. getExcelVersion 8
	 * or later, and F1 version 1553, add a zero and nSize after each break.
	 */
	void writeBreaks(PageBreaks breaks, int type, int nSize) throws Exception {
		int count = breaks.count;
		if (count == 0)
			return;
		start(type);
		putShort((short) count);
		for (int i = 0; i < count; i++) {
			putShort((short) breaks.breaks[i]);
			if (getExcelVersion() >= 8 || this.getF1Version() == 1553) {
				putShort((short) 0);
				putShort((short) nSize);
			}
		}
		write();
	}

	/**
	 * Example: 300 becomes 255 and flags lost data, while -1, which empty rows pass in, comes back
	 * unchanged.
	 */
	int clampColumn(int col) throws Exception {
		if (col > 255) {
			this.setLostData();
			col = 255;
		}
		return col;
	}

	/**
	 * A null formula is written as index -1.
	 */
	public void writeFormulaIndex(Formula codes) throws Exception {
		if (codes != null)
			putInt(codes.getLegacyNewIndex());
		else
			putInt(-1);
	}

	/**
	 * Writes every defined name in book order. Field order: flags, scope, name length, formula
	 * size or index, sheet fields, four zero text lengths, the name itself, and then, before F1
	 * version 1793, the formula tokens.
	 */
	void writeDefinedNames() throws Exception {
		for (int i = 0; i < workbook.getDefinedNameCount(); i++) {
			DefinedName dn = workbook.getDefinedName(i);
			// The formula is dropped when the name has stripFlag and either the save callback asks
			// to strip parameters or the file is an isExcelFile file.
			boolean stripFormula = dn.stripFlag
					&& (getDocumentSaveCallback().isStripParameters() || this
							.isExcelFile());
			short grbit = 0;
			if (dn.hidden)
				grbit |= 0x0001;
			if (dn.hasDefaultFlag)
				grbit |= 0x0002;
			if (dn.hidden2)
				grbit |= 0x0004;
			if (dn.global)
				grbit |= 0x0008;
			if (dn.external)
				grbit |= 0x0010;
			if (dn.builtIn)
				grbit |= 0x0020;
			// The order goes into bits 6 and up. Only F1 files also carry read-only 0x8000,
			// parameter 0x1000, strip 0x2000, and 0x4000 for virtual names.
			grbit |= (dn.order << 0x6);
			if (this.isF1File() && dn.readOnly) {
				grbit |= 0x8000;
			}
			if (this.isF1File() && dn.parameter) {
				grbit |= 0x1000;
			}
			if (this.isF1File() && dn.stripFlag) {
				grbit |= 0x2000;
			}
			if (this.isF1File() && (dn.virtualRef || dn.virtualFlag)) {
				grbit |= 0x4000;
			}

			// BIFF8 gives a sheet's built-in name (print area, titles) as 3-D references to its sheet
			Formula formula = dn.builtIn && dn.m_sheet != null && getBiffVersion() >= 8 ? dn.getSheetAreas(true)
					: dn.m_formula;
			start(0x0018);
			putShort(grbit);
			put(dn.scope);
			put((byte) prepareString(dn.getNameDirect(), 0xff));
			if (this.getF1Version() >= 1793) {
				writeFormulaIndex(stripFormula ? null : formula);
			} else
				putShort((short) prepareFormula(stripFormula ? null
						: formula, 0, 0, 0));
			// BIFF8 writes a zero shortcut, then the sheet's position plus one, or 0 for a
			// book-level name. Older output writes the extern sheet index and 1 when the name has
			// a sheet and a calc writer exists, and a zero int otherwise.
			if (getBiffVersion() >= 8) {
				putShort((short) 0); // KeyboardShortcut
				putShort((short) (dn.m_sheet == null ? 0 : workbook
						.find(dn.m_sheet) + 1)); // itab
			} else {
				FormulaRecordWriter calcWriter = getCalcWriter();
				if (dn.m_sheet != null && calcWriter != null) {
					putShort((short) calcWriter
							.getExternSheetIndex(dn.m_sheet));
					putShort((short) 0x1);// Dummy externRef
				} else {
					putInt(0); // Undetermined externRef
				}
			}
			// All four optional texts are empty, so only the name follows.
			put((byte) 0); // MenuTxtLength
			put((byte) 0); // DescriptionTxtLength
			put((byte) 0); // HelpTopicTxtLength
			put((byte) 0); // StatusbarTxtLength
			writeString(); // Since no menu, description, help or statusbar text
			if (this.getF1Version() < 1793)
				writeFormula();
			if (this.getF1Version() >= 1793)
				;
			write();
		}
	}

	/**
	 * The selected bit 0x200 is set only for sheets with a non-negative sheetIndex. BIFF8 without
	 * old records adds eight zero bytes after the top-left position.
	 */
	void writeSheetView(Worksheet sheet) throws Exception {
		SheetView2 viewInfo = sheet.findViewInfoOrDefault(bookView);
		short grbit = (short) (b2i(viewInfo.isShowFormulas())
				| (b2i(viewInfo.isShowGridLines()) << 1)
				| (b2i(viewInfo.isShowRowHeading()
						|| viewInfo.isShowColHeading()) << 2)
				| (b2i(viewInfo.isFrozenPanes()) << 3)
				| (b2i(viewInfo.isShowZeroValues()) << 4)
				| (b2i(viewInfo.isUseDefaultHdrRGB()) << 5)
				| (b2i(viewInfo.isRightToLeft()) << 6)
				| (b2i(viewInfo.isShowOutlines()) << 7)
				| (b2i(viewInfo.isFrozenWithoutSplit()) << 8) | (sheet.sheetIndex < 0 ? 0
				: (b2i(viewInfo.isSelected()) << 9)));
		start(0x023e);
		putShort(grbit);
		writeRow(viewInfo.getTopRowInUpperPane());
		writeCol(viewInfo.getLeftColInLeftPane());
		putInt(0);
		if (getBiffVersion() >= 8 && !this.hasOldRecords) {
			putShort((short) 0);
			putShort((short) 0);
			putInt(0);
		}
		write();
	}

	void writeSheetZoom(SheetView2 viewInfo) throws Exception {
		start(0xa0);
		putShort((short) viewInfo.getScale());
		putShort((short) 100);
		write();
	}

	/**
	 * Legacy shape records number shapes from 1 within each sheet. The counter resets when the
	 * sheet changes and steps back when a shape type can't be written.
	 */
	Worksheet lastSheet;
	int shapeCounter;
	EscherShapeWriter escherShapeWriter;

	/**
	 * Writes one legacy 0xF7FE shape record for F1 files. It holds the counter, object type, shape
	 * id, flags, and both anchor corners as column, offset, row, offset, followed by type-specific
	 * fields. A non-empty macro, read from shape property 896, follows in a 0xF7FF record.
	 */
	void writeShape(Worksheet sheet, ShapeImpl shape) throws Exception {
		if (sheet != lastSheet) {
			lastSheet = sheet;
			shapeCounter = 0;
		}

		ObjectAnchor clientAnchor = (ObjectAnchor) shape.getClientAnchorReadOnly();
		ShapeAnchor anchor = (ShapeAnchor) shape.m_cd;
		String macro = shape.getString((short) 896);
		start(0xF7FE);
		putInt(++shapeCounter);
		putShort(anchor.objectType);
		putShort((short) anchor.shapeId);
		// Bit 0x2 comes from m_bDontSize but is never set for type 8. Bit 0x4 comes from
		// m_bDontMove, and 0x200 is always set.
		int grbit = 0;
		if (anchor.objectType != 8) {
			if (!clientAnchor.m_bDontSize)
				grbit |= 0x0002;
		}
		if (!clientAnchor.m_bDontMove)
			grbit |= 0x0004;
		if (anchor.locked)
			grbit |= 0x0010;
		grbit |= 0x200;
		if (anchor.isPrint())
			grbit |= 0x400;
		putShort((short) grbit);
		// OC
		putShort((short) clientAnchor.getCol1());
		putShort((short) clientAnchor.m_nC1);
		putShort((short) clientAnchor.getRow1());
		putShort((short) clientAnchor.m_nR1);
		// BR
		putShort((short) clientAnchor.getCol2());
		putShort((short) clientAnchor.m_nC2);
		putShort((short) clientAnchor.getRow2());
		putShort((short) clientAnchor.m_nR2);

		putShort((short) 0);
		putZeros(2);
		// The macro length byte is filled only for isExcelFile files, which are also the only
		// files where writeTextBody writes the macro.
		put((byte) (this.isExcelFile() && macro != null ? macro.length() : 0));
		putZeros(3);

		switch (anchor.objectType) {
		case 1:// LineObject
			writeLineStyle(shape, anchor);
			writeShapeStyle(shape);
			int flipFlags;
			// Flip code: both flips give 2, horizontal only 1, vertical only 3, none 0.
			if (shape.m_bFlipH) {
				flipFlags = shape.m_bFlipV ? 2 : 1;
			} else if (shape.m_bFlipV) {
				flipFlags = 3;
			} else {
				flipFlags = 0;
			}
			put((byte) flipFlags);
			put((byte) 0);
			write();
			break;
		case 2:// Rectangle
		case 3:// Ellipse
			writeShapeHeader(shape, anchor);
			writeTextBody(shape, macro);
			write();
			break;

		case 6:// TextBox
			writeShapeHeader(shape, anchor);
			SheetTextbox textbox = (SheetTextbox) shape.m_ct;
			RichText richText = textbox.text;
			// The run table size counts one 8-byte entry per font plus a closing entry, matching
			// what writeTextRuns writes.
			int lenTxt = prepareString(richText.getText());
			putShort((short) lenTxt);
			putZeros(2);
			putShort((short) ((richText.getNumFonts() + 1) * 8));
			putZeros(4);

			writeTextboxFlags(textbox);
			putZeros(12);

			writeTextBody(shape, macro);
			writeString();
			// The text is padded to an even position before the run table.
			if (position % 2 != 0)
				put((byte) 0);
			writeTextRuns(textbox, lenTxt);
			write();

			break;
		case 8:// picture
			PictureShape pc = (PictureShape) shape;
			// A picture without an image flags lost data. Without image bytes, value stays 0 and
			// the storage record gets size 0.
			if (pc.hasImage()) {

				writeShapeHeader(shape, anchor);
				Picture img = pc.getImageObj();
				ImageFormat format = img.getFormat();

				ByteBuffer bit_buf = img.getImageBuf();
				byte[] img_bits = bit_buf != null ? bit_buf.array() : null;
				int value = img_bits != null ? 0x9 : 0;
				int environment = 1;
				if (img_bits != null) {
					if (format == Picture.eFormatError
							|| format == Picture.eFormatEMF)
						return;
					// Unknown formats are decoded by the best matching decoder, shrunk and
					// re-encoded as BMP; if no decoder is found, the method returns. PNG is
					// re-encoded the same way, and DIB only when shrinking changed the image or
					// the data starts with a 'BM' header. PICT and WMF set value 2, JPG sets 0,
					// and PICT also sets environment 2.
					if (format == Picture.eFormatUnknown) {
						ImageDecoder decoder = ImageDecoder
								.getBestDecoder(img_bits, 0);
						if (decoder == null)
							return;
						BmpEncoder encoder = new BmpEncoder();
						img_bits = encoder.encode(decoder.decode(img_bits, 0).shrink());
						if (decoder.lostData() || encoder.lostData())
							this.setLostData();
					} else if (format == Picture.eFormatPICT) {
						value = 2;
						environment = 2;
					} else if (format == Picture.eFormatWMF) {
						value = 2;
					} else if (format == Picture.eFormatJPG) {
						value = 0;
					} else if (format == Picture.eFormatPNG) {
						PngDecoder decoder = new PngDecoder();
						BmpEncoder encoder = new BmpEncoder();
						img_bits = encoder.encode(decoder.decode(img_bits, 0).shrink());
						if (decoder.lostData() || encoder.lostData())
							this.setLostData();
					} else if (format == Picture.eFormatDIB) {
						BmpDecoder decoder = new BmpDecoder();
						PixelImage image = decoder.decode(img_bits, 0);
						PixelImage shrinked = image.shrink();
						if (image != shrinked
								|| (img_bits.length > 14
										&& img_bits[0] == 'B' && img_bits[1] == 'M')) {
							BmpEncoder encoder = new BmpEncoder();
							img_bits = encoder.encode(shrinked);
							if (decoder.lostData() || encoder.lostData())
								this.setLostData();
						}
					}
				}
				putShort((short) value);
				putZeros(8);
				putShort((short) 0);
				putZeros(4);
				writeTextBody(shape, macro);
				putZeros(4);
				write();

				// Write blip storage
				start(0x007f);
				putShort((short) value);
				putShort((short) environment);
				if (img_bits != null) {
					int pos = 0;
					putInt(img_bits.length);// cb
					do {
						put(img_bits, pos, Math.min(2068,
								img_bits.length - pos));
						pos += 2068;
						if (pos < img_bits.length)
							startContinueRecord();
					} while (pos < img_bits.length);
				} else {
					putInt(0);// cb
				}
				write();

			} else
				this.setLostData();
			break;
		// The chart's own records follow the shape record through ChartBiffWriter.
		case 5:// Chart
			writeShapeHeader(shape, anchor);
			ChartImpl ch = (ChartImpl) shape;
			putShort((short) 8);
			putZeros(16);
			writeTextBody(shape, macro);
			write();

			ChartBiffWriter chart_writer = new ChartBiffWriter(ch, this, false);
			chart_writer.writeChartBody();
			break;
		default:
			this.setLostData();
			shapeCounter--;
			return;
		}
		if (macro != null && macro.length() > 0) {
			start(0xF7FF);
			writeString(macro);
			write();
		}
	}

	/**
	 * Writes only for isExcelFile files with a non-empty macro: its length (a short from
	 * getExcelVersion 8, a byte before), the text, and a pad byte to reach an even position.
	 */
	void writeTextBody(ShapeImpl shape, String macro) throws Exception {
		if (this.isExcelFile()) {
			if (macro != null && macro.length() > 0) {
				int lenTxt = macro.length();
				if (getExcelVersion() >= 8)
					putShort((short) lenTxt);
				else
					put((byte) lenTxt);
				writeString(macro);

				if (position % 2 != 0)
					put((byte) 0);
			}
		}
	}

	void writeShapeHeader(ShapeImpl shape, ShapeAnchor anchor) throws Exception {
		writeShapeColors(shape, anchor);
		writeLineStyle(shape, anchor);
		putShort((short) 0);
	}

	/**
	 * When property 384 is 0, the foreground index is written first and the background second;
	 * otherwise the order is reversed.
	 */
	void writeShapeColors(ShapeImpl shape, ShapeAnchor anchor) throws Exception {
		boolean solidFill = shape.getInt((short) 384) == 0;
		int bgIndex = ShapeUtils.getPaletteIndex(workbook.getPalette(),
				shape.getInt((short) 385), 5);
		int fgIndex = ShapeUtils.getPaletteIndex(workbook.getPalette(),
				shape.getInt((short) 387), 5);

		put((byte) adjustColorIndex(solidFill ? fgIndex : bgIndex, 0));
		put((byte) adjustColorIndex(solidFill ? bgIndex : fgIndex, 0));
		put((byte) EscherPropertyUtil.getGRObjectPattern(shape));
		// solidFill is reused for the last byte, which is 1 only when property 385 is an automatic
		// color, property 384 was 0, and property 443 is true.
		solidFill = ShapeUtils.isAutomaticColor(workbook.getPalette(),
				shape.getInt((short) 385))
				&& solidFill
				&& shape.getBool((short) 443);
		put((byte) (solidFill ? 1 : 0));
	}

	/**
	 * Default 64 lifts the automatic colors 0 and 1 to 64 and 65.
	 */
	void writeLineStyle(ShapeImpl shape, ShapeAnchor anchor) throws Exception {
		int color = shape.getInt((short) 448);
		put((byte) adjustColorIndex(ShapeUtils.getPaletteIndex(
				workbook.getPalette(), color, 0), 64));
		put((byte) EscherPropertyUtil.getGRObjectPenStyle(shape));
		putShort((short) EscherPropertyUtil.getGRObjectPenWeight(shape));
		put((byte) (anchor.movable ? 1 : 0));
	}

	/**
	 * Packs a line-end style code, width and length into one short. An end style wins, with a
	 * different code when a start style is also set, and width and length then come from the end.
	 * Example: end style 2 with a start style gives 13, and width 1 with length 2 gives 13 | 16 |
	 * 512 = 541. A start-only style 1 gives 9.
	 */
	void writeShapeStyle(ShapeImpl shape) throws Exception {
		int startStyle = shape.getInt((short) 464);
		int startWidth = shape.getInt((short) 466);
		int startLength = shape.getInt((short) 467);
		int endStyle = shape.getInt((short) 465);
		int endWidth = shape.getInt((short) 468);
		int endLength = shape.getInt((short) 469);
		byte style = 0;
		int width = 0;
		int length = 0;
		boolean hasStart = startStyle != 0;
		if (endStyle != 0) {
			switch (endStyle) {
			case 1:
				style = (byte) (hasStart ? 4 : 2);
				break;
			case 2:
				style = (byte) (hasStart ? 13 : 5);
				break;
			case 3:
				style = (byte) (hasStart ? 14 : 6);
				break;
			case 4:
				style = (byte) (hasStart ? 15 : 7);
				break;
			case 5:
				style = (byte) (hasStart ? 3 : 1);
				break;
			default:
				break;
			}
			width = endWidth;
			length = endLength;
		} else if (hasStart) {
			switch (startStyle) {
			case 1:
				style = 9;
				break;
			case 2:
				style = 10;
				break;
			case 3:
				style = 11;
				break;
			case 4:
				style = 12;
				break;
			case 5:
				style = 8;
				break;
			default:
				break;
			}
			width = startWidth;
			length = startLength;
		}

		putShort((short) (style | (width << 4) | (length << 8)));
	}

	EscherShapeWriter getEscherShapeWriter() {
		if (escherShapeWriter == null) {
			escherShapeWriter = new EscherShapeWriter(this);
		}
		return escherShapeWriter;
	}

	/**
	 * F1 files before version 11 can't hold drawings and flag lost data. Otherwise the Escher
	 * writer serializes the shapes into buf, calling back writeClientData and writeClientTextbox
	 * to record offsets. writeShapeAnchors then copies buf up to each offset into drawing records,
	 * with OBJ and TXO records in between, and the remainder follows.
	 */
	void writeDrawing(ShapeSheet shapes, ShapeSelection selection, Object owner)
			throws Exception {
		if (this.isF1BeforeVersion11()) {
			this.setLostData();
		} else {
			// Offsets left over from an earlier write are reset first, so only offsets recorded
			// during this write are used.
			resetAnchorHits(shapes.getPatriarchGroupShape());
			start(0xEC);
			ByteBuffer buf = getEscherShapeWriter().write(shapes, owner);
			int bufferPos = writeShapeAnchors(shapes.getPatriarchGroupShape(),
					buf, 0);
			writeByteBuffer(buf, buf.limit() - bufferPos);
			// The record is written only when it holds something past its 4-byte header.
			if (position() > 4) {
				write();
			}

			// The selection is split across 0xED records, each taking as much as fits in the
			// remaining capacity.
			if (selection != null) {
				ByteBuffer selBuf = getEscherShapeWriter().write(selection);
				while (selBuf.hasRemaining()) {
					start(0xED);
					int length = Math.min(selBuf.remaining(), this.capacity()
							- this.position());
					writeByteBuffer(selBuf, length);
					write();
				}
			}
		}
	}

	/**
	 * Every shape of object type 0x19 gets a note record with its row, column, visibility 0, id
	 * and author, ended by a zero byte.
	 */
	private void writeNotes(Worksheet sheet) throws Exception {
		ShapeObject shape = sheet.getFirstGRObject();
		while (shape != null) {
			ShapeImpl imp = shape.getShapeImpl();
			ShapeAnchor anchor = (ShapeAnchor) imp.m_cd;
			if (anchor.objectType == 0x19) {
				short row = ((AutoShape) imp).getRow();
				short col = ((AutoShape) imp).getCol();
				int visible = 0;
				short id = (short) anchor.getID();
				String author = ((AutoShape) imp).getAuthor();
				start(0x001c);// Note
				putShort(row);
				putShort(col);
				putShort((short) visible);
				putShort(id);
				writeString(author);
				put((byte) 0);
				write();
			}
			shape = shape.getNextObject();
		}
	}

	/**
	 * -1 marks that no offset has been recorded. Groups are walked recursively so nested shapes
	 * are reset too.
	 */
	private void resetAnchorHits(GroupShapeImpl shape) throws Exception {
		for (int i = 0; i < shape.getShapeCount(); i++) {
			ShapeImpl child = shape.getShapeImpl(i);
			((ShapeAnchor) child.m_cd).extraFlags = -1;
			if (child.hasClientTextbox()) {
				((SheetTextbox) child.m_ct).clientTextboxPos = -1;
			}
			if (child.isGroup())
				resetAnchorHits((GroupShapeImpl) child);
		}
	}

	/**
	 * Walks shapes depth-first, with pos holding how far buf has been copied. Example: client data
	 * at 120 and a textbox at 300 copy bytes 0 to 119, write OBJ, copy bytes 120 to 299, write
	 * TXO, and return 300.
	 */
	private int writeShapeAnchors(GroupShapeImpl shape, ByteBuffer buf, int pos)
			throws Exception {
		for (int i = 0; i < shape.getShapeCount(); i++) {
			ShapeImpl child = shape.getShapeImpl(i);
			int clientPos = ((ShapeAnchor) child.getClientData()).extraFlags;
			if (clientPos >= 0) {
				writeByteBuffer(buf, clientPos - pos);
				pos = clientPos;
				writeObj(child);
			}
			if (child.hasClientTextbox()) {
				clientPos = ((SheetTextbox) child.m_ct).clientTextboxPos;
				if (clientPos >= 0) {
					writeByteBuffer(buf, clientPos - pos);
					pos = clientPos;
					writeTXO(child);
				}
			}
			if (child.isGroup())
				pos = writeShapeAnchors((GroupShapeImpl) child, buf, pos);
		}
		return pos;
	}

	/**
	 * Flag 0x1 comes from m_bDontMove and 0x2 from m_bDontSize. Both corners follow as column,
	 * offset, row, offset shorts.
	 */
	public void writeClientAnchor(GrowableBuffer buf, Object owner,
			ClientAnchor anchor, DrawingClient3 client) throws Exception {
		ObjectAnchor objectAnchor = (ObjectAnchor) anchor;
		Worksheet.fromDrawingClient(client);
		int grbit = 0;
		if (objectAnchor.m_bDontMove)
			grbit |= 0x1;
		if (objectAnchor.m_bDontSize)
			grbit |= 0x2;
		buf.putShort((short) grbit);
		// OC
		buf.putShort((short) objectAnchor.getCol1());
		buf.putShort(objectAnchor.m_nC1);
		buf.putShort((short) objectAnchor.getRow1());
		buf.putShort(objectAnchor.m_nR1);
		// BR
		buf.putShort((short) objectAnchor.getCol2());
		buf.putShort(objectAnchor.m_nC2);
		buf.putShort((short) objectAnchor.getRow2());
		buf.putShort(objectAnchor.m_nR2);
	}

	/**
	 * Running count of drawing bytes written through advanceObjectOffset. padObjectRecord sizes
	 * the next record from it.
	 */
	int objectOffset;

	/**
	 * position - 4 is the body length of the record in progress. It is added to the count, and the
	 * record is written.
	 */
	void advanceObjectOffset() throws Exception {
		objectOffset += position - 4;
		write();
	}

	/**
	 * Below 8228 counted bytes, starts a 236 (0xEC) record, the type writeDrawing uses, passing 0
	 * and 8228 - objectOffset. At or past 8228 it starts a 60 (0x3C) record instead. Either way
	 * the drawing bytes copied next have an open record.
	 */
	void padObjectRecord() throws Exception {
		if (objectOffset < 8228) {
			start(236, 0, 8228 - objectOffset);
		} else {
			start(60);
		}
	}

	/**
	 * Only records where in buf this shape's client data sits. writeShapeAnchors later inserts the
	 * OBJ record at that point.
	 */
	public void writeClientData(GrowableBuffer buf, Object owner,
			ShapeImpl shape) throws Exception {
		((ShapeAnchor) shape.m_cd).extraFlags = buf.position();
	}

	/**
	 * Flushes the current drawing record, then writes the OBJ record. It holds a common sub-record
	 * with type, id, flags and 12 zero bytes, a group sub-record for groups, and the type-specific
	 * sub-records. An end sub-record follows unless the payload returned true. Charts then add
	 * their chart records, and padObjectRecord reopens a record for the drawing bytes that follow.
	 */
	public void writeObj(ShapeImpl shape) throws Exception {
		advanceObjectOffset();
		ShapeAnchor anchor = (ShapeAnchor) shape.m_cd;
		start(0x5D);
		putShort((short) 0x0015);// ft
		putShort((short) 0x0012);// cb
		putShort(anchor.objectType);
		putShort((short) anchor.shapeId);
		int grbit = 0;
		if (anchor.locked)
			grbit |= 0x0001;
		if (anchor.isPrint())
			grbit |= 0x0010;
		if (anchor.alwaysLocked)
			grbit |= 0x0100;
		if (anchor.sizeable) {
			grbit |= 0x2000;
		}
		if (anchor.movable) {
			grbit |= 0x4000;
		}
		putShort((short) grbit);
		// unused
		putZeros(12);
		if (shape.isGroup()) {
			putShort((short) 0x0006);// ft: GrpObj
			putInt(2);
		}
		if (!writeObjectPayload(shape)) {
			putShort((short) 0x0);// ft: end
			putShort((short) 0x0);// cb
		}
		write();

		switch (anchor.objectType) {
		case 5:
			ChartImpl ch = (ChartImpl) shape;
			ChartBiffWriter chart_writer = new ChartBiffWriter(ch, this, false);
			chart_writer.writeChartBody();
			break;
		default:
			break;
		}
		padObjectRecord();
	}

	/**
	 * Returns true only for types 18 and 20. Their list sub-record comes last and is sized to the
	 * rest of the record, so no end sub-record follows.
	 */
	boolean writeObjectPayload(ShapeImpl shape) throws Exception {
		switch (((ShapeAnchor) shape.m_cd).objectType) {
		case 7:
			return false;
		case 11:
			return writeCheckBoxFixed((short) 11, shape);
		case 18:
		case 20:
			writeComboBoxFixed();
			writeLinkedFormula((short) 14, shape);
			return writeListFormula((short) 20, shape);
		case 25:
			return writeDropDownFixed((short) 26, shape);
		default:
			return false;
		}
	}

	/**
	 * Fixed values for the sub-record that types 18 and 20 write before their formulas.
	 */
	void writeComboBoxFixed() throws Exception {
		putShort((short) 12);
		putShort((short) 20);
		putInt(0x0);// flags
		putShort((short) 0);
		putShort((short) 0);
		putShort((short) 64);
		putShort((short) 1);
		putShort((short) 10);
		putShort((short) 0);
		putShort((short) 16);
		putShort((short) 1);
	}

	/**
	 * Writes fixed fields, then the linked formula under sub-record type 20.
	 */
	boolean writeCheckBoxFixed(short nType, ShapeImpl shape) throws Exception {
		putShort((short) 10);
		putShort((short) 12);
		putInt(0x0);
		putInt(0x0);
		putShort((short) 0);
		putShort((short) 1);
		putShort((short) 18);
		putShort((short) 8);
		putInt(0);
		putShort((short) 0);
		putShort((short) 1);
		writeLinkedFormula((short) 20, shape);
		return false;
	}

	boolean writeDropDownFixed(short nType, ShapeImpl shape) throws Exception {
		putShort((short) 0xD);// ft
		putShort((short) 0x0016);// cb
		putInt(0);
		putInt(0);
		putInt(0);
		putInt(0);
		putShort((short) 0);
		putShort((short) 16);
		putShort((short) 0);
		return false;
	}

	/**
	 * Writes nothing when the list model has no formula. From F1 version 1793 the body is 4 bytes
	 * holding the formula index. Before that, the size is 6 plus the token length, padded to even.
	 * Example: 7 token bytes give size 14 and a trailing zero byte.
	 */
	void writeLinkedFormula(short nType, ShapeImpl shape) throws Exception {
		Formula formula = ((ListControl2) ((ShapeAnchor) shape.m_cd).formulaHolder
				.getModel()).getClearFormula();
		if (formula != null) {
			putShort(nType);
			if (this.getF1Version() >= 1793) {
				putShort((short) 4);
				writeFormulaIndex(formula);
			} else {
				int len = prepareFormula(formula, 0, 0, 0);
				boolean odd = (len & 0x1) != 0;// pad every 16 bit to the next
				int cb = 6 + len;
				if (odd)
					cb++;
				putShort((short) cb);
				putShort((short) len);
				putShort((short) 0);// NotUsed
				putShort((short) 0);// NotUsed
				writeFormula();
				if (odd)
					put((byte) 0);
			}
		}
	}

	boolean writeListFormula(short nType, ShapeImpl shape) throws Exception {
		ShapeAnchor anchor = (ShapeAnchor) shape.m_cd;
		ListControl2 model = (ListControl2) anchor.formulaHolder.getModel();
		putShort((short) 19);
		// The size is whatever room is left in the record, since this sub-record ends it.
		putShort((short) (recordEnd - position));
		Formula formula = model.getAppendFormula();
		if (this.getF1Version() >= 1793) {
			writeFormulaIndex(formula);
		} else {
			if (formula == null) {
				putShort((short) 0);
			} else {
				int len = prepareFormula(formula, 0, 0, 0);
				boolean odd = (len & 0x1) != 0;// pad every 16 bit to the next
				int cb = 6 + len;
				if (odd)
					cb++;
				putShort((short) cb);
				putShort((short) len);
				putShort((short) 0);// NotUsed
				putShort((short) 0);// NotUsed
				writeFormula();
				if (odd)
					put((byte) 0);
			}
		}
		putShort((short) model.getNumItems());
		putShort((short) model.getSelection());
		// 0x8 marks a list without 3D shading. Combo types add the list type in bits 8 to 15, and
		// bit 0 when that type is non-zero. Type 18 stops after the flags and a zero. Type 20 adds
		// edit flags (0x8 for special color), max lines, min width and a zero int.
		int grbit = 0;
		if (!model.is3DShading())
			grbit |= 0x0008;
		int edt_list = 0;
		switch (anchor.objectType) {
		case 18:
		case 20:
			ComboBoxControl.Model comboBoxModel = (ComboBoxControl.Model) model;
			ListControl list_control = comboBoxModel.getHandler();
			grbit |= ((list_control.getType() & 0xff) << 8);
			if (list_control.getType() != 0)
				grbit |= 0x1;
			putShort((short) grbit);
			putShort((short) 0);
			if (anchor.objectType == 18)
				break;
			edt_list |= comboBoxModel.getType();
			if (comboBoxModel.getUseSpecialColor()) {
				edt_list |= 0x8;
			}
			putShort((short) edt_list);
			putShort((short) comboBoxModel.getMaxLines());
			putShort((short) comboBoxModel.getMinWidth());
			putInt(0);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Records where in buf this shape's text box sits, so writeShapeAnchors can insert the TXO
	 * record there.
	 */
	public void writeClientTextbox(GrowableBuffer buf, Object owner,
			ShapeImpl shape) throws Exception {
		((SheetTextbox) shape.m_ct).clientTextboxPos = buf.position();
	}

	/**
	 * Flushes the current drawing record and writes the TXO header. The text and its run table
	 * then go into two separate 0x3C records. Empty text writes neither and clears pendingString,
	 * so the prepared text is not emitted by a later record.
	 */
	public void writeTXO(ShapeImpl shape) throws Exception {
		advanceObjectOffset();
		SheetTextbox textbox = (SheetTextbox) shape.m_ct;
		RichText richText = textbox.text;
		start(0x01b6);
		writeTextboxFlags(textbox);
		// reserved3
		putZeros(6);
		int lenTxt = prepareString(richText.getText());
		putShort((short) lenTxt);

		int numFonts = richText.getNumFonts();
		// The run table size is one 8-byte entry per font plus the closing entry, or 0 for empty
		// text.
		putShort((short) (lenTxt != 0 ? (numFonts + 1) * 8 : 0));
		putZeros(4);

		write();
		if (lenTxt > 0) {
			start(0x003c);
			writeString();
			write();

			start(0x003c);
			writeTextRuns(textbox, lenTxt);
			write();
		} else {
			pendingString = null;
		}

		padObjectRecord();
	}

	/**
	 * Horizontal alignment goes into bits 1 to 3, vertical alignment into bits 4 to 6, and locked
	 * text sets 0x200. The orientation follows as a short.
	 */
	private void writeTextboxFlags(SheetTextbox textbox) throws Exception {
		RichText richText = textbox.text;
		short grbit = 0;
		grbit |= TextStyle.unfixHorzAlignment(richText.getHorizontalAlignment()) << 1;
		grbit |= TextStyle.unfixVertAlignment(richText.getVerticalAlignment()) << 4;
		if (textbox.lockText)
			grbit |= 0x0200;
		putShort(grbit);
		putShort((short) richText.getOrientationType());
	}

	/**
	 * Writes one 8-byte entry per run: character position, font index and four zero bytes. A
	 * closing entry at the text length ends the table, which is why sizes count numFonts + 1
	 * entries.
	 */
	private void writeTextRuns(SheetTextbox textbox, int lenTxt) throws Exception {
		RichText richText = textbox.text;
		FontRunList runs;
		int numFonts = richText.getNumFonts();
		for (int j = 0; j < numFonts; j++) {
			runs = richText.getRuns();
			putShort((short) (runs.getFontPos(j)));
			putShort((short) (runs.getFont(j).getLegacyNewIndex()));
			putZeros(4);
		}

		putShort((short) lenTxt);
		putShort((short) 0);

		putZeros(4);
	}

	/**
	 * One distinct shared text. index is its position in the table, and next links the entries in
	 * first-seen order.
	 */
	public class SharedString {
		CharBuffer text;
		int index;
		SharedString next;
	}

	/**
	 * Writes the format block of a conditional format rule. The first option byte flags defined
	 * alignment parts, while the second and third flag undefined protection, border and pattern
	 * parts. A block byte then lists which blocks follow, written in this order: number format,
	 * font, alignment, border, pattern, protection.
	 */
	public void writeCustomFormat(CellFormatStyle style) throws Exception {
		int optionBits = 0;

		if (style.isHAlignDefined()) {
			optionBits |= 0x01;
		}
		if (style.isVAlignDefined()) {
			optionBits |= 0x02;
		}
		if (style.isWrapDefined()) {
			optionBits |= 0x04;
		}
		if (style.isRotateDefined()) {
			optionBits |= 0x08;
		}
		if (style.isJustifyDefined()) {
			optionBits |= 0x10;
		}
		if (style.isIndentDefined()) {
			optionBits |= 0x20;
		}
		if (style.isShrinkToFitDefined()) {
			optionBits |= 0x40;
		}
		// Bit 0x80 is always set here. The second byte starts at 0xC0 and the third at 0xF8.
		optionBits |= 0x80;

		put((byte) optionBits);

		optionBits = 0xC0;

		if (!style.isLockedDefined()) {
			optionBits |= 0x01;
		}
		if (!style.isHiddenDefined()) {
			optionBits |= 0x02;
		}
		if (!style.isLeftBorderDefined()) {
			optionBits |= 0x04;
		}
		if (!style.isRightBorderDefined()) {
			optionBits |= 0x08;
		}
		if (!style.isTopBorderDefined()) {
			optionBits |= 0x10;
		}
		if (!style.isBottomBorderDefined()) {
			optionBits |= 0x20;
		}

		put((byte) optionBits);

		optionBits = 0xF8;

		if (!style.isFillPatternDefined()) {
			optionBits |= 0x01;
		}
		// A fill pattern defined as 0 also marks both pattern colors as undefined.
		if (!style.isPatternBGDefined()
				|| (style.isFillPatternDefined() && style.getFillPattern() == 0)) {
			optionBits |= 0x02;
		}
		if (!style.isPatternFGDefined()
				|| (style.isFillPatternDefined() && style.getFillPattern() == 0)) {
			optionBits |= 0x04;
		}

		put((byte) optionBits);

		int blockBits = 0;

		if (style.isValueFormatDefined()) {
			blockBits |= 0x02;
		}
		if (style.isFontDefined()) {
			blockBits |= 0x04;
		}
		if (style.isAlignDefined()) {
			blockBits |= 0x08;
		}
		if (style.isBorderDefined()) {
			blockBits |= 0x10;
		}
		if (style.isPatternDefined()) {
			blockBits |= 0x20;
		}
		if (style.isProtectDefined()) {
			blockBits |= 0x40;
		}

		put((byte) blockBits);

		// Bit 0x02 is always set, and 0x01 marks a custom number format.
		int formatBits = 0x02;

		if (style.isCustomValueFormat()) {
			formatBits |= 0x01;
		}

		putShort((short) formatBits);

		// A custom format writes its length plus 2 and then the unparsed text. A built-in format
		// writes a zero byte and then its index code.
		if (style.isValueFormatDefined()) {
			FormatFlag format = style.getValueFormat();
			if (style.isCustomValueFormat()) {
				CalcContext localeInfo = workbook.getGroup().getBasicLocaleInfo(
						this.isF1File() ? 0x40000000 : 0x40000001);

				format.unparse(workbook.formatMode, localeInfo, m_cb);
				putShort((short) (m_cb.length() + 2));
				this.writeString(m_cb);
			} else {
				put((byte) 0);
				put((byte) format.m_nIndexCode);
			}
		}

		// The font block has a fixed layout. Only the size, italic and strikeout bits, weight,
		// underline, color and undefined markers vary. Size and color are -1 when undefined. Bold
		// writes 0x02BC (700) and anything else 0x0190 (400), the same weights the font records
		// use.
		if (style.isFontDefined()) {
			putZeros(10);
			putShort((short) 0x3FE0);
			putZeros(6);
			putShort((short) 0x3FE0);
			putShort((short) 0x0001);
			putShort((short) 0x0050);
			putShort((short) 0x0053);
			putZeros(28);
			putShort((short) 0x0401);
			putInt(0x00DC0400);
			putInt(0x5F1300B4);

			if (style.isFontSizeDefined()) {
				putInt(style.getFontSizeTwips());
			} else {
				putInt(0xFFFFFFFF);
			}

			int fontStyleBits = 0;

			if (style.isFontItalic()) {
				fontStyleBits |= 0x02;
			}
			if (style.isFontStrikeout()) {
				fontStyleBits |= 0x80;
			}
			put((byte) fontStyleBits);
			put((byte) 0);

			putShort((short) 0x0000);

			if (style.isFontBold()) {
				putShort((short) 0x02BC);
			} else {
				putShort((short) 0x0190);
			}

			putShort((short) 0x0000);
			put((byte) style.getFontUnderline());
			putZeros(3);

			// Default 0 never lifts a color, so the automatic colors stay 0 and 1.
			if (style.isFontColorDefined()) {
				putInt(adjustColorIndex(style.getFontColor(), 0));
			} else {
				putInt(0xFFFFFFFF);
			}
			putInt(0x0);

			// The base is 0x18. 0x02 is added when the font style is undefined, and 0x80 when
			// strikeout is undefined.
			int fontUndefinedBits = 0x18;

			if (!style.isFontStyleDefined()) {
				fontUndefinedBits |= 0x02;
			}

			if (!style.isFontStrikeoutDefined()) {
				fontUndefinedBits |= 0x80;
			}

			put((byte) fontUndefinedBits);
			put((byte) 0);

			putShort((short) 0x0000);
			putInt(0x00000001);
			putInt(style.isFontUnderlineDefined() ? 0 : 1);
			// 0 marks the weight modified, only where the rule sets bold
			putInt(style.isFontStyleDefined() && style.isFontBoldDefined() ? 0 : 1);
			putInt(0x00000001);
			putInt(0x00000000);
			putInt(0x7FFFFFFF);
			putShort((short) 0x0001);
		}

		// Alignment puts the horizontal alignment in the low bits, wrap at 0x08, vertical
		// alignment from bit 4 and rotation from bit 8. The second short holds the indent, plus
		// 0x10 for shrink to fit.
		if (style.isAlignDefined()) {
			int value = 0;

			if (style.isHAlignDefined()) {
				value |= style.getHAlignment();
			}

			if (style.isWrapDefined()) {
				value |= 0x08;
			}

			if (style.isVAlignDefined()) {
				value |= (style.getVAlignment() << 4);
			}

			if (style.isRotateDefined()) {
				value |= (style.getRotation() << 8);
			}

			putShort((short) value);

			value = 0;

			if (style.isIndentDefined()) {
				value |= style.getIndent();
			}

			if (style.isShrinkToFitDefined() && style.isShrinkToFit()) {
				value |= 0x10;
			}

			putShort((short) value);
			putShort((short) 0x0000);
			putShort((short) 0x0000);
		}

		// Border packing matches the BIFF8 format record: four 4-bit styles, left and right colors
		// with the diagonal flags, then top, bottom and diagonal colors with the diagonal style
		// from bit 21.
		if (style.isBorderDefined()) {
			CellBorder border = style.getBorder();
			short lineStyles = (short) (border.m_nLeftStyle | border.m_nRightStyle << 4
					| border.m_nTopStyle << 8 | border.m_nBottomStyle << 12);
			short sideColors = (short) (borderColorBits((short) (border.m_nLeftStyle),
					(short) (border.m_nLeftColor))
					| (borderColorBits((short) (border.m_nRightStyle),
							(short) (border.m_nRightColor)) << 7));

			if (border.m_bDiagonalUp) {
				sideColors |= 0x8000;
			}
			if (border.m_bDiagonalDown) {
				sideColors |= 0x4000;
			}

			int topBottomColors = borderColorBits((short) (border.m_nTopStyle),
					(short) (border.m_nTopColor))
					| (borderColorBits((short) (border.m_nBottomStyle),
							(short) (border.m_nBottomColor)) << 7)
					| (borderColorBits((short) (border.m_nDiagonalStyle),
							(short) (border.m_nDiagonalColor)) << 14)
					| border.m_nDiagonalStyle << 21;

			putShort((short) lineStyles);
			putShort((short) sideColors);
			putInt((int) topBottomColors);
		}

		// The fill pattern starts at bit 10. The background color takes the low 7 bits and the
		// foreground starts at bit 7, with defaults 1 and 0 so automatic colors are not lifted.
		if (style.isPatternDefined()) {
			int patternBits = (style.getFillPattern() << 10);

			int patternColors = adjustColorIndex((int) style.getBGColor(), 1)
					| (adjustColorIndex((int) style.getFGColor(), 0) << 7);

			putShort((short) patternBits);
			putShort((short) patternColors);
		}

		// Locked sets 0x01 and hidden sets 0x02, each only when defined and true.
		if (style.isProtectDefined()) {
			int protectBits = 0;

			if (style.isLockedDefined() && style.isLocked()) {
				protectBits |= 0x01;
			}

			if (style.isHiddenDefined() && style.isHidden()) {
				protectBits |= 0x02;
			}

			putShort((short) protectBits);
		}
	}
}
