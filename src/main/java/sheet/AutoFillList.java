package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.DelimitedText;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.binary.WeightTable;

/**
 * Represents a list of items, to be used when auto-filling
 * cell contents.
 */
public class AutoFillList extends SparseArray
	{
	/**
	 * Supplies the group for the weight table and resources, and is the target book when a copy
	 * stays within one book.
	 */
	Workbook book;

	/**
	 * Add a list of items to the end of autofill list.
	 * @param items the separated items
	 */
	public void addItems(String items)
		{setItems(getSize(), items);}

	/**
	 * Delete a list of items from the autofill list.
	 * @param index index of the deleted item
	 */
	public void deleteItems(int index)
		{delete(index, 1); shrink();}

	/**
	 * Returns a list of items at a specified position.
	 * @param index index of a list
	 * @return the list of items
	 */
	public String getItems(int index) {return new String(((DelimitedText)objects[index]).m_items);}

	/**
	 * Sets the items at a specified index.
	 * @param index index at which to set the items
	 * @param items separated list of items
	 */
	public void setItems(int index, String items)
		{
		DelimitedText delimitedText =
			new DelimitedText(WeightTable.getWeightTable(book.getGroup()),
							LocaleUtil.getDefaultBasicLocaleInfo().m_ctAutoFillSeparator);
		delimitedText.setItems(items);
		// Growing to index+1 lets setItems at getSize() append a list; clear then drops any list
		// already at that index.
		growSize(index+1);
		clear(index);
		objects[index] = delimitedText;
		}

	/**
	 * Create an empty copy of this object.
	 * @param copyInfo record about which resources are to be copied.
	 * @return an empty copy of this object for the destination book.
	 */
	public CopyableContainer newInstance(CopyInfo copyInfo)
		{
		CopyOptions options = (CopyOptions)copyInfo;
		// The empty copy belongs to the destination book only when copying between books.
		return new AutoFillList(options.isCopyBetweenBooks() ? options.getDstBook() : book);
		}

	AutoFillList(Workbook book)
		{
		super(DelimitedText.class);
		this.book = book;
			// Load the default autofill lists from the resources
		SheetResources res = SheetResources.getResources(book.getGroup());
		int[] autoFillResources = {1073741870, 1073741871, 1073741872, 1073741873, 1073741874, 1073741875,
				1073741876, 1073741877, 1073741878, 1073741879, 1073741880, 1073741881};
		for (int i = 0; i < autoFillResources.length; i++)
			{
			String items = res.getString(autoFillResources[i]);
			// Resource entries that are just ";" are skipped and add no list.
			if (!items.equals(";"))
				addItems(items);
			}
		}

	/**
	 * Fills each line of the source from its last cell to the far corner: each column downward,
	 * or each row rightward. A fill up or left is refused; a fill onto the source writes nothing.
	 */
	void fill(Worksheet2 sheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2,
						int dstRow2, int dstCol2, int fillType)
		throws LocalizedException
		{
		if (dstRow2 < srcRow2 || dstCol2 < srcCol2)
			throwF1Exception((short)1);
		if (dstRow2 > srcRow2)
			for (int col = srcCol1; col <= srcCol2; col++)
				fillRange(sheet, srcRow2, col, dstRow2-srcRow2, 0, srcRow2-srcRow1, 0, fillType);
		else if (dstCol2 > srcCol2)
			for (int row = srcRow1; row <= srcRow2; row++)
				fillRange(sheet, row, srcCol2, 0, dstCol2-srcCol2, 0, srcCol2-srcCol1, fillType);
		}

	/**
	 * Fills numRows cells downward, then numCols cells rightward, continuing the matched list
	 * cyclically after the start cell.
	 */
	void fillRange(Worksheet2 sheet, int thisRow, int thisColumn,
						int numRows, int numCols, int absRow, int absCol, int direction)
		throws LocalizedException
		{
		DelimitedText[] delimitedText = new DelimitedText[1];
		int[] where = new int[1];
		int[] nribence = new int[1];
		boolean recognized = matchItemsAt(sheet, thisRow, thisColumn, delimitedText, where, nribence, absRow, absCol);
		// Filling needs a match whose backward run is at least direction cells long.
		if (!recognized || nribence[0] < direction)
			{
			throwF1Exception((short)1);
			return;
			}

		int length = delimitedText[0].getNrItems();
		for (;;)	{
			if (numRows > 0) {thisRow++; numRows--;}
			else {thisColumn++; numCols--;}
			// Items wrap around: with 7 items and where at 6, the next cell gets item 6 and where
			// returns to 0.
			sheet.setText(thisRow, thisColumn, delimitedText[0].getItem(where[0]));
			where[0] = (where[0]+1)%length;
			if ((numCols|numRows) == 0) break;
			}
		}

	/**
	 * Picks the list whose item equals the cell text and that the most preceding cells continue
	 * backwards. On a tie the earlier list wins. where is set to the index after the matched item.
	 */
	boolean matchItemsAt(Worksheet2 sheet, int row, int column,
						DelimitedText[] delimitedText, int[] where,
						int[] numberOfMatches, int absRow, int absCol)
		throws LocalizedException
		{
		int i, j;
		FormattedCell cell = sheet.getCell(row, column);
		DelimitedText delimiter = null;
		int whereAt = 0;
		int bestItem = 0;
		if (cell != null && cell.isText())
			{
			for (i = 0; i < getSize(); i++)
				{
				DelimitedText cur = (DelimitedText)objects[i];
				int sz = cur.getNrItems();
				for (j = 0; j < sz; ++j)
					if (cur.equalsItem(cell.m_text, j))
						{
						int nameAt = j, n = 1, nameRow = row, nameCol = column;
						// Looks back at most the larger of absRow and absCol cells: upward when
						// absRow is nonzero, otherwise leftward. The run never exceeds the list
						// length.
						int numCells = (absRow > absCol)? absRow: absCol;
						// Count how many preceding cells continue the list backwards
						while (n < sz && numCells-- > 0)
							{
							if (absRow != 0)
								--nameRow;
							else
								--nameCol;
							FormattedCell nameCell = sheet.getCell(nameRow, nameCol);
							if (nameCell == null || !nameCell.isText()) break;
							// Stepping back from item 0 wraps to the last item of the list.
							if (nameAt == 0) nameAt = sz;
							nameAt--;
							if (!cur.equalsItem(nameCell.m_text, nameAt))
									break;
							n++;
							}
						if (n > bestItem)
							{
							whereAt = (j+1)%sz;
							delimiter = cur;
							bestItem = n;
							}
						// Only the first equal item in each list is tried.
						break;
						}
				}
			}
		// numberOfMatches may be null when the caller needs only the list and position.
		if (numberOfMatches != null)
			numberOfMatches[0] = bestItem;
		delimitedText[0] = delimiter;
		where[0] = whereAt;
		return (delimiter != null);
		}
	}
