/*
 * Walks the cells of a set of rectangles across one or more sheets, looking for a wildcard pattern
 * in each cell's formatted text, or in its entered text when flag 8 is set, and can replace what
 * it finds. find sets the pattern and the start cell. hasMatch loads a cell's text into
 * textBuffer, and matchesAt searches that buffer and records matchStart and matchLength. nextCell
 * advances row by row, or column by column with flag 4, until a loaded cell matches or the walk
 * comes back to the start cell with wrapped set. replace edits textBuffer and enters the result
 * back into the sheet.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.WeightTable;
import app.paint.Region;
import app.paint.ObjectBounds;

public class CellSearchIterator extends Region
{
   Book sheet;
   Worksheet currentSheet;
   Worksheet[] sheets;
   FormattedCell currentCell;
   Formula currentFormula;
   boolean arrayFormula;
   CellRange2 range = new CellRange2();
   int targetSheetNumber;
   int startRow;
   int startCol;
   int currentSheetNumber;
   int currentRow;
   int currentCol;
   /**
    * Last row and column of the current sheet's active range, never below 0; nextCell never steps
    * past them, so cells beyond the used part of a rectangle are skipped.
    */
   int maxRow;
   int maxCol;
   int searchFlags;
   int rectIndex, sheetIndex;
   /**
    * Set by hasMatch when it visits the start cell; nextCell ends the walk at the start cell only
    * after this is set, so the first arrival there does not end it.
    */
   boolean wrapped;
   int matchStart;
   /**
    * A one-element array lets findWildcard hand back the match length alongside the start it
    * returns.
    */
   int[] matchLength = new int[1];
   ObjectBounds regionBox = new ObjectBounds();
   /**
    * Text of the cell that hasMatch loaded last; matchesAt searches it and replace edits it in
    * place before entering it back.
    */
   FormattedNumberBuffer textBuffer = new FormattedNumberBuffer();
   CharBuffer pattern = new CharBuffer();
   CharBuffer replacement = new CharBuffer();
   long matchCount, replaceCount;


   public CellSearchIterator find( String pattern, int flags, boolean resetSearch, boolean skipFirst )
   {
      CharBuffer pc = this.pattern;
      pc.init( pattern );
      searchFlags = flags;
      if ( resetSearch )
      {
         rectIndex = 0;
         ObjectBounds rect = getRect( 0 );
         // column-wise search starts in the leftmost rectangle
         if ( (flags & 4) != 0 )
            while ( rect.left > regionBox.left )
               rect = getRect( ++rectIndex );
         startRow = currentRow = rect.top;
         startCol = currentCol = rect.left;
         selectSheet( 0 );
         targetSheetNumber = currentSheetNumber;
         wrapped = false;
      }
      // With skipFirst, or when the current cell is empty, the search advances first; otherwise
      // the current cell, whose text hasMatch has just loaded, is tested first. A skipped start
      // cell has not gone through hasMatch, so wrapped stays false and that cell is examined last,
      // when the walk comes round.
      return skipFirst || !hasMatch() ? nextCell() ? findNext() : null : findNext();
   }


   public CellSearchIterator( Selection scr )
   {
      currentSheet = scr.view.getSheet();
      sheet = currentSheet.m_book;
      sheets = new Worksheet[1];
      sheets[0] = currentSheet;
      targetSheetNumber = currentSheet.getSheetNumber();
      currentRow = scr.getActiveRow();
      startRow = currentRow;
      currentCol = scr.getActiveCol();
      startCol = currentCol;
      int nAreas = scr.getAreaCount();
      if ( nAreas == 0 || scr.isSingleCell() )
         add( 0, 0, 32768, 1073741824 );
      else
         for ( int i = 0; i < nAreas; ++i )
         {
            CellRange3 r = scr.getAreaConst( i );
            // Areas are inclusive, while rectangles keep right and bottom exclusive, hence the +1;
            // nextCell compares against them with >=.
            add( r.getCol1(), r.getRow1(), r.getCol2() + 1, r.getRow2() + 1 );
         }
      selectSheet( 0 );
      // Moves rectIndex to the rectangle that holds the active cell, so nextCell continues from
      // there.
      while ( !getRect( rectIndex ).contains( currentCol, currentRow ) )
         ++rectIndex;
      getRgnBox( regionBox );
   }


   public CellSearchIterator( Book book, int sheet1, int row, int col, int sheet2, int row2, int col2 )
   {
      sheet = book;
      // Covers sheets sheet1 through sheet2 inclusive; for example, 2 and 4 give three sheets.
      sheets = new Worksheet[sheet2 - sheet1 + 1];
      for ( int i = 0; i < sheets.length; ++i )
         sheets[i] = book.getSheetImpl( sheet1 + i );
      targetSheetNumber = sheet1;
      currentRow = row;
      startRow = currentRow;
      currentCol = col;
      startCol = currentCol;
      add( col, row, col2 + 1, row2 + 1 );
      getRgnBox( regionBox );
      // Runs after add because selectSheet clamps the start cell against the rectangles.
      selectSheet( 0 );
   }


   public boolean replace( String oldValue, String newValue, int flags ) throws LocalizedException
   {
      pattern.init( oldValue );
      replacement.init( newValue );
      if ( (flags & 0x10) != 0 )
         flags &= ~ 4;
      // replacing always works on the cell text (formulas)
      searchFlags = flags |= 8;
      // Tested before find resets the position, so this tells whether the cell the caller is on
      // matches.
      boolean isCurrent = hasMatch() && matchesAt( 0 );

      // replace all matches
      if ( (flags & 0x10) != 0 )
      {
         // Resets to the first rectangle and stops when nothing matches anywhere.
         if ( find( oldValue, flags, true, false ) == null )
            return false;
         if ( isCurrent )
            --matchCount;
         // Each pass replaces in the current cell, then nextCell and findNext move on to the next
         // matching cell until the walk wraps.
         do
            replace();
         while ( nextCell() && findNext() != null );
         return true;
      }
      else if ( isCurrent )
      {
         replace();
         return true;
      }
      return false;
   }


   public void replace() throws LocalizedException
   {
      // After each replacement the search resumes just past the inserted text, so replacement text
      // is never rescanned. For example, text aXbX with pattern X and replacement YY gives aYYbX;
      // the search from 3 then finds the X at 4 and gives aYYbYY. An empty pattern does only one
      // pass.
      do
         textBuffer.replace( matchStart, matchLength[0], replacement );
      while ( pattern.getLength() > 0 && matchesAt( matchStart + replacement.getLength() ) );
      if ( arrayFormula )
      {
         int row = currentFormula.getArrayRow1();
         int col = currentFormula.getArrayCol1();
         // All cells of an array formula share one formula; only the top-left cell re-enters it
         // over the whole array, and other cells enter nothing.
         if ( currentRow == row && currentCol == col )
            currentSheet.enterArrayFormula( null, row, col, currentFormula.getArrayRow2(),
                                            currentFormula.getArrayCol2(), textBuffer );
      }
      else
         currentSheet.enter( null, sheet.getGroup().getBasicLocaleInfo(), currentRow, currentCol, textBuffer );

      ++replaceCount;
   }


   /**
    * Sets box to the bounding box of the region's rectangles; an empty region gives all 0.
    */
   private void getRgnBox( ObjectBounds box )
   {
      box.set( 0, 0, 0, 0 );
      for ( int i = 0; i < getNrRects(); ++i )
      {
         // The first rectangle replaces the zeroed box instead of being unioned with it, so the
         // origin is not pulled into the bounds.
         if ( i == 0 )
            box.set( getRect( 0 ).left, getRect( 0 ).top, getRect( 0 ).right, getRect( 0 ).bottom );
         else
            box.union( getRect( i ) );
      }
   }


   boolean hasMatch()
   {
      // Reaching the start cell marks the walk as having come round, which lets nextCell stop the
      // next time it arrives there.
      if ( currentRow == startRow && currentCol == startCol && currentSheetNumber == targetSheetNumber )
         wrapped = true;

      currentCell = currentSheet.getCell( currentRow, currentCol );
      currentFormula = null;
      arrayFormula = false;
      boolean sf = (searchFlags & 8) == 8;
      // An empty cell counts only in text mode, and only when it holds a formula.
      if ( currentCell == null || (currentCell.isEmpty() && (!sf || currentCell.getFormula() == null)) )
         return false;

      if ( sf )
      {
         currentFormula = currentCell.getFormula();
         if ( currentFormula != null )
            arrayFormula = currentFormula.isArrayFormula();
         // Flag 8 loads the cell's entered text, so formulas are searched; otherwise the displayed
         // formatted text is searched.
         currentSheet.getCellText( currentRow, currentCol, false, textBuffer );
      }
      else
         currentSheet.getFormattedText( currentRow, currentCol, false, textBuffer );
      return true;
   }


   void selectSheet( int newSheet )
   {
      sheetIndex = newSheet;
      currentSheet = sheets[newSheet];
      currentSheetNumber = currentSheet.getSheetNumber();
      currentSheet.getActiveRange( range );
      maxRow = range.getRow2();
      // Negative bounds from the active range are clamped to 0, which keeps cell 0,0 reachable.
      if ( maxRow < 0 )
         maxRow = 0;
      maxCol = range.getCol2();
      if ( maxCol < 0 )
         maxCol = 0;
      // keep the start cell inside the used range of the sheet
      if ( currentSheetNumber == targetSheetNumber && (startRow > maxRow || startCol > maxCol) )
      {
         int i = 0;
         while ( i != getNrRects() )
         {
            ObjectBounds r = getRect( i );
            // The start is clamped into the used range and then back up to the rectangle's edge:
            // start row 50, maxRow 10 and rectangle top 20 give 10, then 20.
            if ( r.contains( startCol, startRow ) )
            {
               if ( startRow > maxRow )
                  startRow = maxRow;
               if ( startCol > maxCol )
                  startCol = maxCol;
               if ( startRow < r.top )
                  startRow = r.top;
               if ( startCol < r.left )
                  startCol = r.left;
               return;
            }
            ++i;
         }
         ObjectBounds r = getRect( i );
         startRow = r.top;
         startCol = r.left;
      }
   }


   boolean nextCell()
   {
      int rectCount = getNrRects();
      if ( (searchFlags & 4) == 0 )
         do
         {
            ObjectBounds r = getRect( rectIndex );
            // Row-wise: past the rectangle's right edge or maxCol, go to the next row; past its
            // bottom or maxRow, go to the next rectangle; after the last rectangle, go to the next
            // sheet, cycling back to the first. For example, with columns 0 to 2 (right 3), column
            // 2 steps to column 0 of the next row.
            if ( (++currentCol >= r.right) || (currentCol > maxCol) )
            {
               currentCol = r.left;
               if ( (++currentRow >= r.bottom) || (currentRow > maxRow) )
               {
                  ++rectIndex;
                  if ( rectIndex == rectCount )
                  {
                     rectIndex = 0;
                     ++sheetIndex;
                     if ( sheetIndex == sheets.length )
                        sheetIndex = 0;
                     selectSheet( sheetIndex );
                  }
                  r = getRect( rectIndex );
                  currentRow = r.top;
                  currentCol = r.left;
               }
            }
            // The walk stops only on the second arrival at the start cell; the first arrival,
            // through hasMatch, sets wrapped.
            if ( currentRow == startRow && currentCol == startCol && currentSheetNumber == targetSheetNumber && wrapped )
               return false;
         }
         while ( !hasMatch() );
      else
         do
         {
            ObjectBounds r = getRect( rectIndex );
            // Column-wise: the same walk with the roles of rows and columns swapped.
            if ( ++currentRow >= r.bottom || (currentRow > maxRow) )
            {
               currentRow = r.top;
               ++currentCol;
               if ( (currentCol >= r.right) || (currentCol > maxCol) )
               {
                  ++rectIndex;
                  if ( rectIndex == rectCount )
                  {
                     rectIndex = 0;
                     sheetIndex++;
                     if ( sheetIndex == sheets.length )
                        sheetIndex = 0;
                     selectSheet( sheetIndex );
                  }
                  r = getRect( rectIndex );
                  currentRow = r.top;
                  currentCol = r.left;
               }
            }
            if ( currentRow == startRow && currentCol == startCol && currentSheetNumber == targetSheetNumber && wrapped )
               return false;
         }
         while ( !hasMatch() );
      return true;
   }


   boolean matchesAt( int matchPos )
   {
      if ( pattern.getLength() == 0 )
      {
         // An empty pattern matches only empty text, as a zero-length match at 0.
         if ( textBuffer.getLength() == 0 )
         {
            matchLength[0] = 0;
            matchStart = 0;
            return true;
         }
      }
      else
         if ( (matchStart = textBuffer.findWildcard( WeightTable.getWeightTable( sheet.getGroup() ), matchPos, pattern, 0,
                                (searchFlags & 1) == 0, (searchFlags & 0x20) == 0,
                                matchLength )) >= 0 )
            return (searchFlags & 2) == 0 ||
                  matchStart == 0 && matchLength[0] == textBuffer.getLength();
      return false;
   }


   CellSearchIterator findNext()
   {
      // Tests the current cell before advancing. Returns this, so the caller can read matchStart
      // and matchLength, or null once the walk wraps without a match.
      do
         if ( matchesAt( 0 ) )
         {
            ++matchCount;
            return this;
         }
      while ( nextCell() );
      return null;
   }
}
