/*
 * Contract for a workbook: sheet insertion, deletion, moving and copying, defined names,
 * recalculation and iteration settings, reading and writing in several source and target forms,
 * protection and listener registration. It extends GroupLockable and ObjectMarker, so
 * implementations carry their methods as well. Many of its methods declare LocalizedException.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.drawing.DrawingMarker;
import app.paint.Font;
import app.paint.Palette;
import pivot.PivotEventSource;
import resource.ResourceLocator;
import view.GroupLockable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Workbook extends GroupLockable, ObjectMarker
{
	public void addBookListener(BookListener bl);

	public void checkRecalc();

	public void copyAll(final Workbook copyFromBook) throws LocalizedException;

	public DatabaseFilter createDatabase();

	public void deleteDefinedName(final String name) throws LocalizedException;

	/**
	 * Deletes by index range; the deleteSheet overloads instead take a SheetSelection or CellArea
	 * and declare CopyException, ErrorDefinitions and ProtectionErrors.
	 */
	public void deleteSheets(final int start, final int count) throws LocalizedException;

	public void deleteSheet(SheetSelection comm) throws CopyException, ErrorDefinitions, ProtectionErrors;

	public void deleteSheet(CellArea comm) throws CopyException, ErrorDefinitions, ProtectionErrors;

	public Workbook findBook(final String bookName);

	public void forceRecalc();

	public String formatRCNr(final int r1, final int c1, final boolean auto, final boolean toR1C1);

	public void gc(final boolean force, final boolean closeDisplayFile);

	public AutoFillList getAutoFiller();

	public BookView getHeadlessBookViewInfo();

	/**
	 * Bounds come as both rows and then both columns, unlike the row, column order of formatRCNr.
	 */
	public CellFormat getCellFormat(final int starRow, final int endRow, final int starCol, final int endCol, final int which, final int options) throws LocalizedException;

	public short getColWidthUnits();

	public Font getDefaultFont();

	public CellStyle getDefaultFormat();

	public String getDefinedName(String defName, int a, int b) throws LocalizedException;

	public int getDefinedNameCount();

	public DrawingMarker getDrawingGroup();

	public SaveRequest getDocument();

	public ResourceLocator getExcelTemplate(final boolean presume);

	public PivotEventSource getPivotGroup();

	public String getGroupName();

	public String getHyperlinkBase();

	public int getIterationMax();

	public double getIterationMaxChange();

	public long getModifiedCount();

	public String getName();

	public String getCodeName() ;

	public Palette getPalette();

	public ReadResult getReadResults();

	public RegionList getRegion(String name,int which, int row, int col, CalcContext sourceSheet) throws LocalizedException;

	public Worksheet2 getSheet(final int index);

	public int getSheetCount();

	/**
	 * The two getValueFormats forms share a row argument but take either a column or a
	 * CalcContext.
	 */
	public String[] getValueFormats(final int row, final int col);

	public String[] getValueFormats(final int row, final CalcContext sourceSheet);

	public boolean hasDrawingGroup();

	public boolean hasPivotGroup();

	public void initBook();

	public void insertSheets(final int start, final int count) throws LocalizedException;

	public void insertSheet(SheetSelection comm) throws CopyException, ErrorDefinitions, ProtectionErrors;

	public boolean isAutoRecalc();

	public boolean isColWidthInTwips();

	public boolean isIterationEnabled();

	public boolean isPrecisionAsDisplayed();

	/**
	 * The read overloads split by return type: forms taking FileWriteOptions return a ReadResult
	 * and the others a short; the stream and name forms also declare IOException.
	 */
	public short read(final byte[] blob) throws LocalizedException;

	public ReadResult read(final byte[] blob, final FileWriteOptions options) throws LocalizedException;

	public short read(final InputStream in) throws IOException, LocalizedException;

	public ReadResult read(final InputStream in, final FileWriteOptions options) throws IOException, LocalizedException;

	public short read(final InputStream in, final short type) throws IOException, LocalizedException;

	public short read(final String name) throws IOException, LocalizedException;

	public ReadResult read(final String name, final FileWriteOptions options) throws IOException, LocalizedException;

	/**
	 * Unlike read(byte[]), the readFromBlob forms also declare IOException.
	 */
	public short readFromBlob(final byte[] blob) throws IOException, LocalizedException;

	public ReadResult readFromBlob(final byte[] blob, final FileWriteOptions options) throws IOException, LocalizedException;

	public void recalc() throws LocalizedException;

	public void removeBookListener(BookListener bl);

	public void setAutoRecalc(final boolean isAuto);

	/**
	 * The setDefinedName forms take the sheet as an index or a Worksheet2; the index forms with an
	 * address take scope as a short, so an int scope needs a cast there, while the Worksheet2
	 * forms take an int scope.
	 */
	public void setDefinedName(String name, String labelNotation, int atSheet, int scope) throws LocalizedException;

	public void setDefinedName(String name, String labelNotation, int atSheet, int address, short scope) throws LocalizedException;

	public void setDefinedName(String name, String labelNotation, int atSheet, int address, boolean active, boolean deleted, short scope) throws LocalizedException;

	public void setDefinedName(String name, String labelNotation, Worksheet2 atSheet, int address, int scope) throws LocalizedException;

	public void setDefinedName(String name, String labelNotation, Worksheet2 atSheet, int address, int scope, short options) throws LocalizedException;

	public void setDefinedName(String name, String labelNotation, Worksheet2 atSheet, int address, int scope, boolean active, boolean deleted, short options) throws LocalizedException;

	public void setExcelTemplate(final ResourceLocator name);

	public void setGroupName(final String me) throws LocalizedException;

	public void setHyperlinkBase(final String base);

	/**
	 * Iteration is set through three separate setters, each with a matching get or is method.
	 */
	public void setIterationEnabled(final boolean b);

	public void setIterationMax(final int max);

	public void setIterationMaxChange(final double min);

	public void setNumSheets(final int num) throws LocalizedException;

	public void setPrecisionAsDisplayed(final boolean me);

	public void setName(final String newName);

	public void setCodeName(final String newName) throws LocalizedException ;

	public void setHeadlessBookViewInfo(BookView topDefaults);

	/**
	 * Every write form takes a Worksheet2; the forms with no stream or name return the bytes,
	 * while the stream and name forms return a boolean and declare IOException.
	 */
	public byte[] write(final Worksheet2 defSheet, final short type) throws LocalizedException;

	public byte[] write(final Worksheet2 defSheet, final SaveOptions options) throws LocalizedException;

	public boolean write(final Worksheet2 defSheet, final OutputStream out, final short type) throws IOException, LocalizedException;

	public boolean write(final Worksheet2 defSheet, final OutputStream out, final SaveOptions options) throws IOException, LocalizedException;

	public boolean write(final Worksheet2 defSheet, final OutputStream out, final short type, final short addOptions) throws IOException, LocalizedException;

	public boolean write(final Worksheet2 defSheet, final String name, final short type) throws IOException, LocalizedException;

	public boolean write(final Worksheet2 defSheet, final String name, final SaveOptions options) throws IOException, LocalizedException;

	/**
	 * Takes neither a sheet nor options, unlike the other writeToBlob form.
	 */
	public byte[] writeToBlob() throws LocalizedException;

	public byte[] writeToBlob(final Worksheet2 defSheet, final SaveOptions options) throws LocalizedException;

	public int convertColWidth(int w, boolean toTwips);

	public void setModifiedCount(long n);

	public CopyOptions getNullCopyInfo();

	/**
	 * Declaring GenericRecord in the throws clause means it is a Throwable subtype.
	 */
	void setProtection(boolean structure, String password, int prohibitedActions) throws GenericRecord, LocalizedException;

	boolean isProtected();

	boolean isPasswordProtected();

	int getProtectionFlags();

	/**
	 * isProhibited answers with a boolean, while checkProhibited reports through ProtectionErrors.
	 */
	boolean isProhibited(int what);

	void checkProhibited(int what) throws ProtectionErrors;

	/**
	 * moveSheet and copySheet each take an atSheet index with either a SheetSelection or a
	 * CellArea, and declare ErrorDefinitions.
	 */
	void moveSheet(int atSheet, SheetSelection sel) throws ErrorDefinitions;

	void moveSheet(int atSheet, CellArea sel) throws ErrorDefinitions;

	void copySheet(int atSheet, SheetSelection sel) throws ErrorDefinitions;

	void copySheet(int atSheet, CellArea sel) throws ErrorDefinitions;
}
