package sheet;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.LocalizedException;

public class MultiSheetEditor implements ObjectMarker
{
	CellRange2 pasteArea=new CellRange2();
	CellRange2 restArea=new CellRange2();
	CellRange2 firstArea=new CellRange2();
	SheetController view;
	BookView bookViewInfo;
	BookView2 ssView;
	Workbook book; // local book
	Worksheet sheet; // local sheet
	int sheetIndex; // index into sheets in workbook
	Selection selection;

	public MultiSheetEditor(SheetController view)
	{
		this.view=view;
		ssView=view.getSSView();
	}

	public void checkLocked(int row1,int col1,int row2,int col2,short flags)
		throws ProtectionErrors,ErrorTypes
	{
		// With only one sheet selected, bit 0x20 is cleared before the check. If none of the low
		// 12 bits are set, no sheet is checked.
		if (isSingleSheet()!=false) flags&=0xffdf;
		if ((flags&0xfff)!=0)
		{
			start();
			while (getNext())
				sheet.checkLocked(row1,col1,row2,col2,flags);
		}
	}

	public void checkLocked(short flags)
		throws ProtectionErrors,ErrorTypes
	{
		if (isSingleSheet()!=false) flags&=0xffdf;
		if ((flags&0xfff)!=0)
		{
			start();
			while (getNext())
			{
				// check selection(s)
				for (int i=0; i<selection.getAreaCount(); i++)
				{
					CellRange3 area=selection.getAreaConst(i);
					sheet.checkLocked(area.getRow1(),area.getCol1(),
						area.getRow2(),area.getCol2(),flags);
				}
			}
		}
	}

	public void clearRange(int row1,int col1,int row2,int col2,
		boolean copyrightClear,short flags,short types,boolean useUpdate)
		throws ProtectionErrors,ErrorTypes,LocalizedException
	{
		// Each step runs across all selected sheets before the next step starts. On any exception,
		// including a protection error from checkLocked, cleanupClear runs and it is rethrown.
		try
		{
			// check protection
			if ((flags&0xfff)!=0)
				checkLocked(row1,col1,row2,col2,flags);

			// prepare to clear range
			start();
			while (getNext())
				sheet.prepareForClear(row1,col1,row2,col2,copyrightClear,
					(short)0,types,useUpdate);

			// finish clear range
			start();
			while (getNext())
				sheet.finishClear();

			// cleanup clear range
			start();
			while (getNext())
				sheet.cleanupClear();
		}
		catch (Exception e)
		{
			// cleanup clear range
			start();
			while (getNext())
				sheet.cleanupClear();
			throw e;
		}
	}

	public void copyDown()
		throws ProtectionErrors,ErrorTypes,SheetErrors,LocalizedException
	{
		start();
		for (int i=0; i<selection.getAreaCount(); i++)
		{
			firstArea.copy(selection.getAreaConst(i));
			
			// Only areas with more than one row are copied. Rows 3..7 give firstArea as row 3 only
			// and restArea as rows 4..7. firstArea and restArea are shared fields, reused for each
			// area.
			if (firstArea.getNrRows()>1)
			{
				// local copy of selection range
				restArea.copy(firstArea);
				
				// reduce area to top row
				firstArea.setRow2(firstArea.getRow1());
				
				// copy range of top row down to bottom row
				restArea.setRow1(restArea.getRow1()+1);

				// copy range
				copyRange(restArea,firstArea,(short)15,
					false,(short)7);
			}
		}
	}

	public void copyRange(CellRange3 source,CellRange3 dest,short copyFlags,
		boolean progress,short eventFlags)
		throws ProtectionErrors,ErrorTypes,SheetErrors,LocalizedException
	{
		// determine whether to recalculate after copy
		boolean forceRecalc=(eventFlags&3)==2;
		try
		{
			// prepare to copy
			start();
			while (getNext())
				sheet.prepareForCopyRange(source,sheet,dest,null,copyFlags,
					progress,eventFlags,false,false,false);

			// finish copy
			start();
			while (getNext())
			{
				// check for recalc
				if (forceRecalc)
				{
					Workbook m_book=sheet.getBook();
					if (m_book.isAutoRecalc())
						m_book.checkRecalc();
				}
				sheet.finishCopyRange();
			}

			// cleanup copy range
			start();
			while (getNext())
				sheet.cleanupCopyRange();
		}
		catch (Exception e)
		{
			// cleanup copy range
			start();
			while (getNext())
				sheet.cleanupCopyRange();
			throw e;
		}
	}

	public void copyRight()
		throws SheetErrors,LocalizedException
	{
		start();
		for (int i=0; i<selection.getAreaCount(); i++)
		{
			firstArea.copy(selection.getAreaConst(i));
			
			// Only areas with more than one column are copied; the first column becomes firstArea
			// and the rest restArea.
			if (firstArea.getNrCols()>1)
			{
				// local copy of selection range
				restArea.copy(firstArea);
				
				// reduce area to left column
				firstArea.setCol2(firstArea.getCol1());
				
				// copy range of left column right to last column
				restArea.setCol1(restArea.getCol1()+1);

				// copy range
				copyRange(restArea,firstArea,(short)15,
					false,(short)7);
			}
		}
	}

	public void deleteRange(int row1,int col1,int row2,int col2,
		short deleteMethod)
		throws ProtectionErrors,ErrorTypes,SheetErrors,LocalizedException
	{
		int rowOffset=0,colOffset=0;
		switch (deleteMethod)
		{
			// 4 selects whole columns and 3 whole rows; each then falls through to the matching
			// shift case.
			case 4:
				row1=0;
				row2=1073741823;
				// fall through
			case 1:
				// Cells to the right of the deleted columns move left by its width. Deleting cols
				// 2..4 gives colOffset 3 and moves cols 5..32767 left by 3; col2 is raised to at
				// least the last column.
				colOffset=col2-col1+1;
				col1=col2+1;
				if ((col2+=colOffset)<32767) col2=32767;
				break;
			case 3:
				col1=0;
				col2=32767;
				// fall through
			case 2:
				// Rows below the deleted rows move up by the deleted height; row2 is raised to at
				// least the last row.
				rowOffset=row2-row1+1;
				row1=row2+1;
				if ((row2+=rowOffset)<1073741823) row2=1073741823;
				break;
		}
		moveRange(row1,col1,row2,col2,-rowOffset,-colOffset,false,true,0);
	}

	public void enterArrayFormula(BookListener listener,
		int row1,int col1,int row2,int col2,CharBuffer formula)
		throws LocalizedException
	{
		checkLocked(row1,col1,row2,col2,(short)11);
		start();
		while (getNext())
			sheet.enterArrayFormula(listener,row1,col1,row2,col2,formula);
	}

	/**
	 * Advance to the next selected sheet
	 */
	public boolean getNext()
	{
		boolean[] sheetsSelected=bookViewInfo.getSheetsSelected();
		while (++sheetIndex<sheetsSelected.length)
		{
			if (sheetsSelected[sheetIndex]!=false)
			{
				sheet=(Worksheet)bookViewInfo.getBook().getSheet(sheetIndex);

				// found a selected sheet
				return true;
			}
		}

		// end of selected sheets
		return false;
	}

	public void insertRange(int row1,int col1,int row2,int col2,short insertFlags)
		throws ProtectionErrors,ErrorTypes,SheetErrors,LocalizedException
	{
		int rowOffset=0,colOffset=0;
		// Bits 0x70 are not part of the shift direction; they are masked off here and passed on to
		// moveRange unchanged.
		switch ((short)(insertFlags&~0x70))
		{
			case 4:
				row1=0;
				row2=1073741823;
				// fall through
			case 1:
				// Columns shift right by the inserted width, so the last colOffset columns must be
				// empty. Inserting cols 2..4 gives colOffset 3: cols 32765..32767 must be empty,
				// and cols 2..32764 move right by 3.
				colOffset=col2-col1+1;
				if (!isEmpty(row1,32768-colOffset,
					row2,32767))
					throw new ErrorTypes(ErrorTypes.eInsertShiftOffWorkbook);
				checkLocked(row1,col1,row2,32768-colOffset,
					(short)6);
				col2=32767-colOffset;
				break;
			case 3:
				col1=0;
				col2=32767;
				// fall through
			case 2:
				// Same as the column case but for rows, with 1073741823 as the last row.
				rowOffset=row2-row1+1;
				if (!isEmpty(1073741824-rowOffset,col1,
					1073741823,col2))
					throw new ErrorTypes(ErrorTypes.eInsertShiftOffWorkbook);
				checkLocked(row1,col1,1073741824-rowOffset,col2,
					(short)6);
				row2=1073741823-rowOffset;
				break;
		}

		// ensure that row/col ranges are valid
		if (row2>=row1 && col2>=col1)
		{
			// move cells in sheet
			moveRange(row1,col1,row2,col2,rowOffset,colOffset,
				true,false,insertFlags&0x70);
		}
	}

	/**
	 * True when no selected sheet has a cell in the range, and also when no sheet is selected.
	 */
	public boolean isEmpty(int row1,int col1,int row2,int col2)
	{
		start();
		while (getNext())
		{
			if (new RangeIterator(sheet,row1,col1,row2,col2).getFirst())
				return false;
		}
		return true;
	}

	public void moveRange(int row1,int col1,int row2,int col2,
		int rowOffset,int colOffset,boolean insert,boolean deleteRef,int flags)
		throws ProtectionErrors,ErrorTypes,SheetErrors,LocalizedException
	{
		// start() is outside the try, so an exception it throws reaches the caller. An exception
		// from the move passes reaches it too, after cleanupMove has run.
		start();
		try
		{
			// prepare to move range
			while (getNext())
				sheet.prepareForMove(row1,col1,row2,col2,
					rowOffset,colOffset,insert,deleteRef,true,false,flags);

			// finish move
			start();
			while (getNext())
				sheet.finishMove();

			// cleanup move
			start();
			while (getNext())
				sheet.cleanupMove();
		}
		catch (Exception e)
		{
			// cleanup move
			start();
			while (getNext())
				sheet.cleanupMove();
			throw e;
		}
	}

	public void setColHidden(int colIndex,int colCount,boolean hidden)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setColHidden(colIndex,colCount,hidden);
	}

	public void setColText(int col,String text)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setColText(col,text);
	}

	public void setColWidth(int colIndex,int colCount,int width,boolean standard)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setColWidth(colIndex,colCount,width,standard);
	}

	public void setDefaultColWidth(int x)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setDefaultColWidth(x);
	}

	public void setDefaultRowHeight(int y,boolean send)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.adjustRowHeight(y,send);
	}

	public void setEnableProtection(boolean enable)
	{
		start();
		while (getNext())
			sheet.setEnableProtection(enable);
	}

	public void setFormula(int row,int col,boolean array,
		String value,CalcContext context)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setFormula(row,col,array,value,context);
	}

	public void setHeaderHeight(int y)
	{
		start();
		while (getNext())
			sheet.setColHeaderHeight(y,true);
	}

	public void setHeaderWidth(int x)
	{
		start();
		while (getNext())
			sheet.setRowHeaderWidth(x,true);
	}

	public void setLogical(int row,int col,boolean value)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setLogical(row,col,value);
	}

	public void setNumber(int row,int col,double value)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setNumber(row,col,value);
	}

	public void setRowHeight(int rowIndex,int rowCount,int height,
		boolean standard,boolean send)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setRowHeight(rowIndex,rowCount,height,standard,send);
	}

	public void setRowHidden(int rowIndex,int rowCount,boolean hidden)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setRowHidden(rowIndex,rowCount,hidden);
	}

	public void setRowText(int row,String text)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setRowText(row,text);
	}

	public void setText(int row,int col,String value)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setText(row,col,value);
	}

	public void setTopLeftText(String text)
		throws LocalizedException
	{
		start();
		while (getNext())
			sheet.setTopLeftText(text);
	}

	/**
	 * Start update
	 */
	public void start()
	{
		// reset iteration over the selected sheets
		bookViewInfo=ssView.getBookViewInfo();
		book=bookViewInfo.getBook();
		selection=ssView.getSelection();
		sheet=ssView.getSheet();
		// -1 so the first getNext() checks index 0. Until getNext() succeeds, sheet is the view's
		// active sheet, which the clipboard methods use directly.
		sheetIndex=-1;
	}

	/*
	 * Clipboard
	 */
	public boolean canEditCut()
	{
		return canEditCopy();
	}

	public boolean canEditCopy()
	{
		start(); // for selection

		// can copy if selection is a single area shown as selected, not drawing objects
		return selection.isShowableSelection() && selection.getAreaCount()==1;
	}
	
	public boolean canEditPaste()
	{
		start(); // for selection

		// see if selection is a single area and the sheet can paste
		return selection.getAreaCount()==1 && sheetCanEditPaste();
	}
	
	/**
	 * Calls start() again so sheet is the view's active sheet.
	 */
	boolean sheetCanEditPaste()
	{
		start(); // for sheet

		return sheet.canEditPaste();
	}

	public boolean canEditPasteSpecial()
	{
		start();
		return selection.getAreaCount()==1 && sheetCanEditPasteSpecial();
	}
	
	boolean sheetCanEditPasteSpecial()
	{
		start(); // for sheet

		return sheet.canEditPasteSpecial();
	}

	public void cancelClipboard()
	{
		start();
		sheet.cancelClipboard();
	}

	/*
	 * Paste
	 */
	private BookEdit createSheetEdit(BookView2 view,String name)
	{
		if (this.view.wantsUndoableEdit()!=false)
			return BookEdit.getSheetEdit(view,name);
		return null;
	}
	
	private BookEdit createGlobalEdit(BookView2 view,String name)
	{
		if (this.view.wantsUndoableEdit()!=false)
			return BookEdit.getGlobalEdit(view,name);
		return null;
	}

	public void editPaste(boolean adjustRefs)
		throws ProtectionErrors,ErrorTypes,SheetErrors,
		CopyException,LocalizedException
	{
		// Uses selection and sheet from the last start() call; this method does not call start()
		// itself.
		if (selection.getAreaCount()!=1)
			throw new CopyException(CopyException.eOnlyOneArea);

		// name of the undoable edit
		String name=
			SheetResources.getResources(((Book)sheet.getBook()).
			getGroup()).getString(1073741932);

		// get clipboard info
		SheetCache.Clipboard info=((Book)sheet.getBook()).m_cache.clipboard;
		boolean cut=info.getMode()==2;

		// use slightly different logic if clipboard is a cut
		BookEdit secondary=null;
		// A cut from another workbook also gets an edit for the source view, attached as the
		// secondary undo.
		if (cut)
		{
			// if cut from another workbook, create an edit for the source view
			if (info.getSheet().getBook()!=sheet.getBook())
				secondary=createSheetEdit(info.getView(),name);
		}

		// clear the clipboard's source view
		info.setView(null);

		// a cut within the same workbook gets a global edit,
		// everything else a sheet edit
		BookEdit edit=null;
		// Either edit may be null when the view wants no undoable edit; the null edit is still
		// passed to fireUndoableEdit.
		if (cut && secondary==null &&
			info.getSheet().getBook()==sheet.getBook())
		{
			edit=createGlobalEdit(view.getSSView(),name);
		}
		else
		{
			edit=createSheetEdit(view.getSSView(),name);
		}

		if (edit!=null) edit.setSecondaryUndo(secondary);

		// force sheet to adjust range to clipboard size
		CellRange2 area=pasteArea;
		selection.getArea(0,area);
		// When the sheet resizes the area to the clipboard size, the selection is updated to match
		// before the paste.
		if (sheet.adjustPasteRange(area)!=false)
			selection.setSelection(area.getRow1(),area.getCol1(),
				area.getRow2(),area.getCol2());
		
		// paste clipboard contents into current selection
		sheet.editPaste(area.getRow1(),area.getCol1(),
			area.getRow2(),area.getCol2(),adjustRefs);
		view.fireUndoableEdit(edit);
	}

	public void editPasteSpecial(short flags)
		throws ProtectionErrors,ErrorTypes,SheetErrors,
		CopyException,LocalizedException
	{
		if (selection.getAreaCount()!=1)
			throw new CopyException(CopyException.eOnlyOneArea);

		// get selection
		CellRange2 area=pasteArea;
		area.copy(selection.getAreaConst(0));

		// adjust range to size of clipboard
		if (sheet.adjustPasteRange(area)!=false)
			selection.setSelection(area.getRow1(),area.getCol1(),
				area.getRow2(),area.getCol2());

		// paste clipboard contents into current selection
		sheet.editPasteSpecial(area.getRow1(),area.getCol1(),
			area.getRow2(),area.getCol2(),flags);
	}

	/**
	 * True for zero or one selected sheet; stops scanning at the second selected sheet.
	 */
	boolean isSingleSheet()
	{
		start();

		int sheets=0;

		// check for selected sheets
		boolean[] sheetsSelected=bookViewInfo.getSheetsSelected();
		for (int i=0; i<sheetsSelected.length; i++)
		{
			if (sheetsSelected[i]!=false && ++sheets>1)
				return false;
		}
		return true;
	}
}
