package sheet;

import app.binary.ReferenceException;
import app.binary.LocalizedException;
import app.filter.AutoFilter;
import pivot.PivotOperations;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A range made of one or more rectangular areas on one or more sheets. Calls that must see a
 * consistent state go between getLock and releaseLock.
 */
public interface CellArea {

	/**
	 * Locks the API object
	 */
	void getLock();

	/**
	 * Releases the lock obtain by the most recent call to getLock()
	 */
	void releaseLock();

	/**
	 * Adds a range to this range
	 * 
	 * @param top Row number of top-left corner of range
	 * @param left Column number of top-left corner of range
	 * @param bottom Row number of bottom-right corner of range
	 * @param right Column number of bottom-right corner of range
	 * @throws InvalidArgException
	 * @throws LocalizedException
	 */
	int addArea(int top, int left, int bottom, int right)
			throws InvalidArgException, LocalizedException;

	/**
	 * Adds the specified sheet to a Selection
	 * 
	 * @param sheet
	 * @throws InvalidArgException
	 * @throws LocalizedException
	 */
	void addSheet(Worksheet2 sheet) throws InvalidArgException, LocalizedException;

	/**
	 * Apply advanced filter
	 * 
	 * @param criteria
	 * @param copy
	 * @param duplicates
	 * @param copyRange
	 * @throws LocalizedException
	 */
	void advancedFilter(CellArea criteria, boolean copy, boolean duplicates,
			CellArea copyRange) throws LocalizedException;

	/**
	 * Applies an auto filter to this range
	 * 
	 * @throws LocalizedException
	 */
	AutoFilter autoFilter() throws LocalizedException;

	/**
	 * Checks if the selection contains the cell
	 * 
	 * @param row Row number of the cell
	 * @param col Column number of the cell
	 * @throws InvalidArgException
	 * @throws LocalizedException
	 * @return true if the selection contains the cell, false otherwise
	 */

	boolean contains(int row, int col) throws InvalidArgException, LocalizedException;

	/**
	 * Sheet membership test. Unlike the cell overload, it declares no exceptions.
	 */
	boolean contains(Worksheet2 sheet);

	/**
	 * Get an area facade from this instance
	 * 
	 * @param index Index of the area to return
	 * @throws ReferenceException
	 * @throws LocalizedException
	 * @return An Area() facade for this selection
	 */
	CellArea getArea(int index) throws ReferenceException, LocalizedException;

	/**
	 * Get an Area view of a range for use in other objects
	 * 
	 * @param range Range object to return the Area for
	 * @param index Index of the area to return
	 * @throws ReferenceException
	 * @throws LocalizedException
	 * @return An Area() facade for this selection
	 */
	CellArea getArea(CellArea range, int index) throws ReferenceException,
			LocalizedException;

	/**
	 * Returns the formatting attributes of the cells in the range
	 * 
	 * @throws LocalizedException
	 */
	CellFormat getCellFormat() throws LocalizedException;

	/**
	 * Returns the formatting attributes of a cell
	 * 
	 * @param row Row number of the cell
	 * @param col Column number of the cell
	 * @throws LocalizedException
	 * @return The format of the cell
	 */
	CellFormat getCellFormat(int row, int col) throws LocalizedException;

	/**
	 * Returns the index of the area containing the row and column
	 * 
	 * @param row
	 * @param col
	 * @throws InvalidArgException
	 * @throws LocalizedException
	 * @return Index of the containing area
	 */
	int getContainingArea(int row, int col) throws InvalidArgException, LocalizedException;

	/**
	 * Returns the contents of the range as a string
	 * 
	 * @throws CopyException
	 * @throws LocalizedException
	 * @return A string representing the selection's contents
	 */
	String getEntry() throws CopyException, LocalizedException;

	/**
	 * Gets the pivot range range
	 */
	PivotOperations getPivotRangeRange();

	/**
	 * Sheets are indexed in the list that addSheet, setSheet and removeSheet change. getSheetCount
	 * gives the size of that list.
	 */
	Worksheet2 getSheet(int index) throws ReferenceException, LocalizedException;

	int getSheetCount();

	/**
	 * Corners follow setArea's order: row1 and col1 are top-left, row2 and col2 are bottom-right.
	 */
	int getRow1();

	int getCol1();

	int getRow2();

	int getCol2();

	/**
	 * Number of areas. getArea, removeArea and getContainingArea all use indexes into this list.
	 */
	int getAreaCount();

	/**
	 * Removes an area from this range
	 * 
	 * @param index Index of the area to remove
	 * @throws ReferenceException
	 * @throws LocalizedException
	 */
	void removeArea(int index) throws ReferenceException, LocalizedException;

	/**
	 * Remove sheet from list of sheets
	 * 
	 * @param index Index of sheet to remove
	 * @throws CopyException
	 * @throws ReferenceException
	 * @throws LocalizedException
	 */
	void removeSheet(int index) throws CopyException, ReferenceException, LocalizedException;

	/**
	 * Besides copy errors, applying a format can fail on sheet protection, which isSheetProtected
	 * reports.
	 */
	void setCellFormat(CellFormat aAttr) throws ProtectionErrors, ErrorTypes, CopyException,
			LocalizedException;

	/**
	 * Sets the row and column positions of this selection
	 * 
	 * @param row1 Top row
	 * @param col1 Left column
	 * @param row2 Bottom row
	 * @param col2 Right column
	 * @throws InvalidArgException
	 * @throws LocalizedException
	 */
	void setArea(int row1, int col1, int row2, int col2) throws InvalidArgException,
			LocalizedException;

	/**
	 * Sets the text of each cell in the area
	 * 
	 * @param item Text to enter in the selection
	 * @throws CopyException
	 * @throws LocalizedException
	 */
	int setEntry(String item) throws CopyException, LocalizedException;

	void setSheet(Worksheet2 sheet);

	/**
	 * Flags for whole-header selection. Their setters declare no exceptions, unlike setArea.
	 */
	boolean isRowHeaderSelected();

	boolean isColHeaderSelected();

	boolean isTopLeftHeaderSelected();

	void setRowHeaderSelected(boolean b);

	void setColHeaderSelected(boolean b);

	void setTopLeftHeaderSelected(boolean b);

	/**
	 * Checks whether the selected sheet is protected
	 */
	boolean isSheetProtected();

	/**
	 * Saves the selection in a file using format
	 * 
	 * @param file
	 * @param format
	 * @throws LocalizedException
	 * @throws IOException
	 */
	public void write(File file, DocumentFormat format) throws LocalizedException, IOException;

	/**
	 * Saves the selection to a stream in the specified format
	 * 
	 * @param stream
	 * @param format
	 * @throws LocalizedException
	 * @throws IOException
	 */
	void write(OutputStream stream, DocumentFormat format) throws LocalizedException, IOException;

}
