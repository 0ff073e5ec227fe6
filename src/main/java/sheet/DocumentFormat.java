/*
 * Defines a fixed set of document formats, each with an executable code, file extensions, a bit
 * mask of capabilities and a ViewMode role. Each constructor call links the new instance in front
 * of a static chain, so the chain holds every constant, newest first. findByExecutableCode walks
 * that chain to map a code back to a format. Each is... method tests a single bit of viewFlags,
 * and isExcelSpreadsheet and isExcel97Spreadsheet combine several tests.
 */
package sheet;

/**
 * This class allows the user to enumerate the supported formats of 
 * read/write capable documents. Examples include Excel, Spreadsheet and 
 * Text formats.
 */
public final class DocumentFormat {
	
	// most recently created format; all formats are chained through next
	private static DocumentFormat head = null;

	/**
	 * Example of the mask: 2106 is 0x83A, setting the bits tested by isSpreadsheet (0x2),
	 * supportsPasswordProtection (0x8), isExcelSpreadsheet (0x10), version 8 (0x20) and the 0x800
	 * preference bit; REPORT_VIEW's 58 is 0x3A, the same mask without 0x800.
	 */
	public static final DocumentFormat EXCEL_97_WORKBOOK = new DocumentFormat((short) 11, ".xls", 2106, ViewMode.DESIGN);

	public static final DocumentFormat EXCEL_97_REPORT_VIEW = new DocumentFormat((short) 11, ".xls", 58, ViewMode.VIEW);

	public static final DocumentFormat ACTUATE_9_WORKBOOK = new DocumentFormat((short) 18, ".sod", 2095, ViewMode.DESIGN);

	public static final DocumentFormat ACTUATE_9_REPORT_EXECUTABLE = new DocumentFormat((short) 18, ".sox", 47, ViewMode.EXECUTABLE);

	public static final DocumentFormat ACTUATE_9_REPORT_INSTANCE = new DocumentFormat((short) 18, ".soi", 47, ViewMode.INSTANCE);

	public static final DocumentFormat ACTUATE_9_REPORT_VIEW = new DocumentFormat((short) 18, ".sov", 47, ViewMode.VIEW);

	/**
	 * An alias of ACTUATE_9_WORKBOOK, not a new instance, so it adds nothing to the chain and is
	 * == to that constant.
	 */
	public static final DocumentFormat CURRENT_FORMAT = ACTUATE_9_WORKBOOK;

	public static final DocumentFormat TABBED_TEXT = new DocumentFormat((short) 3, ".txt", 2112, ViewMode.DESIGN);

	public static final DocumentFormat TABBED_TEXT_VALUES_ONLY = new DocumentFormat((short) 6, ".txt", 2368, ViewMode.DESIGN);

	public static final DocumentFormat UNICODE_TEXT = new DocumentFormat((short) 15, ".txt", 2240, ViewMode.DESIGN);

	public static final DocumentFormat UNICODE_TEXT_VALUES_ONLY = new DocumentFormat((short) 16, ".txt", 2496, ViewMode.DESIGN);

	/**
	 * HTML and HTML_DATA_ONLY share code, extensions and flags, and differ only by identity.
	 */
	public static final DocumentFormat HTML = new DocumentFormat((short) -1, new String[] { ".htm", ".html" }, 3072, ViewMode.DESIGN);

	public static final DocumentFormat HTML_DATA_ONLY = new DocumentFormat((short) -1, new String[] { ".htm", ".html" }, 3072, ViewMode.DESIGN);

	public static final DocumentFormat EXCEL_5_WORKBOOK = new DocumentFormat((short) 4, ".xls", 2586, ViewMode.DESIGN);

	public static final DocumentFormat ESPREADSHEET_11_WORKBOOK = new DocumentFormat((short) 17, ".vts", 2603, ViewMode.DESIGN);

	public static final DocumentFormat FORMULA_ONE_7_WORKBOOK = new DocumentFormat((short) 13, ".vts", 2603, ViewMode.DESIGN);

	public static final DocumentFormat FORMULA_ONE_6_WORKBOOK = new DocumentFormat((short) 12, ".vts", 2595, ViewMode.DESIGN);

	public static final DocumentFormat FORMULA_ONE_3_WORKBOOK = new DocumentFormat((short) 5, ".vts", 2563, ViewMode.DESIGN);

	private final short executableCode;

	private final String[] extensions;

	private final DocumentFormat next;

	private final int viewFlags;

	private final ViewMode documentRole;

	public boolean isSpreadsheet() {
		return (viewFlags & 2) != 0;
	}

	public boolean isActuate9OrLater() {
		return (viewFlags & 4) != 0;
	}

	public ViewMode getDocumentRole() {
		return documentRole;
	}

	public boolean supportsPasswordProtection() {
		return (viewFlags & 8) != 0;
	}

	public boolean isNative() {
		return (viewFlags & 1) != 0;
	}

	public boolean isExcelSpreadsheet() {
		return isSpreadsheet() && (viewFlags & 0x10) != 0;
	}

	public boolean isExcel97Spreadsheet() {
		return isExcelSpreadsheet() && getExcelVersion() == 8;
	}

	int getExcelVersion() {
		assert isExcelSpreadsheet() || isNative();
		// Bit 0x20 alone decides: clear gives 5 and set gives 8. For example, EXCEL_5_WORKBOOK's
		// 2586 is 0xA1A with 0x20 clear, so it gives 5; the assert runs only when assertions are
		// enabled.
		return (viewFlags & 0x20) == 0 ? 5 : 8;
	}

	int getCode() {
		return getExecutableCode();
	}

	boolean isChartCapable() {
		return (viewFlags & 0x40) != 0;
	}

	boolean isFormulaCapable() {
		return (viewFlags & 0x80) != 0;
	}

	boolean isRangeCapable() {
		return (viewFlags & 0x100) != 0;
	}

	private DocumentFormat(short executableCode, String extension, int viewFlags, ViewMode documentRole) {
		this(executableCode, new String[] { extension }, viewFlags, documentRole);
	}

	private DocumentFormat(short executableCode, String[] extensions, int viewFlags, ViewMode documentRole) {
		this.executableCode = executableCode;
		this.extensions = extensions;
		this.viewFlags = viewFlags;
		this.documentRole = documentRole;
		// Linking under the class lock keeps head and next consistent. The constants are built in
		// declaration order, so FORMULA_ONE_3_WORKBOOK ends up at head.
		synchronized (DocumentFormat.class) {
			next = head;
			head = this;
		}
	}

	short getExecutableCode() {
		return executableCode;
	}

	// when several formats share a code, one with flag 0x800 is preferred
	static DocumentFormat findByExecutableCode(short code) {
		// The first match is kept unless a later one has 0x800, and each later 0x800 match
		// replaces it. Code 11 meets EXCEL_97_REPORT_VIEW first and then EXCEL_97_WORKBOOK
		// replaces it; code -1 ends on HTML. Without any 0x800 match the newest format wins, and
		// an unknown code gives null.
		DocumentFormat cf0 = null;
		for (DocumentFormat cf = head; cf != null; cf = cf.next) {
			if (cf.getExecutableCode() == code && (cf0 == null || (cf.viewFlags & 0x800) != 0)) {
				cf0 = cf;
			}
		}
		return cf0;
	}
}
