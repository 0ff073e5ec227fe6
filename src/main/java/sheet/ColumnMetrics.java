/*
 * Converts the row heights and column widths stored on a sheet into pixel sizes for one view.
 * Heights, and widths stored in twips, scale by the resolution over 1440; other widths scale by
 * the width of '0' over 256, and showing formulas doubles column widths. The sizing constructor
 * measures that character width and passes it, with the book's resolutions, to initialize, which
 * can also store them on the sheet.
 */
package sheet;

import app.paint.TextLayout;

public class ColumnMetrics
{
   private Worksheet2 sheet;
   private SheetView2 sheetView;
   private HeadingVisibility headings;
   int index;
   private int defaultWidth;
   int defaultHeight;
   int charWidth;
   private boolean isRow;


   public int convertColWidth( int value, boolean fromChars )
   {
      // Rounds to the nearest integer. With charWidth 7 and defaultWidth 96, converting 2560 from
      // chars gives 0.02734 / 0.0667 * 2560 = 1050, and converting 1050 back gives 2560.
      return fromChars ?
             (int)(charWidth / 256. / (defaultWidth / 1440.) * value + .5) :
             (int)(defaultWidth / 1440. / (charWidth / 256.) * value + .5);
   }


   int headerSize()
   {
      int size = 0;
      if ( headings != null && sheet != null )
      {
         // isRow selects isShowColHeading, otherwise isShowRowHeading is used; a hidden heading,
         // or missing headings or sheet, gives 0.
         boolean isShowHeading = isRow ?
                                 headings.isShowColHeading( index ) :
                                 headings.isShowRowHeading( index );
         size = !isShowHeading ?
                0 :
                isRow ?
                sheet.getHeaderHeight() * defaultHeight / 1440 :
                sheet.getBook().isColWidthInTwips() ?
                sheet.getHeaderWidth() * defaultWidth / 1440 :
                sheet.getHeaderWidth() * charWidth / 256;
      }
      return size;
   }


   LineInfo rowOrColumn( int ix )
   {
      return isRow ? sheet.getRowInfo( ix ) : sheet.getColInfo( ix );
   }


   int scaledSize( int ix )
   {
      // Only the index-only constructor leaves sheet null; such metrics size every line as 0.
      if ( sheet == null )
         return 0;

      int size;
      if ( isRow )
      {
         LineInfo ri = sheet.getRowInfo( ix );
         size = ri.getSize() * defaultHeight / 1440;
      }
      else
      {
         LineInfo ci = sheet.getColInfo( ix );
         size = sheet.getBook().isColWidthInTwips() ?
                ci.getSize() * defaultWidth / 1440 :
                ci.getSize() * charWidth / 256;
         if ( sheetView.isShowFormulas() )
            size *= 2;
      }
      return size;
   }


   /**
    * Pixel width of a column of the default width, scaled as scaledSize scales it.
    */
   int getDefaultSize()
   {
      int width = sheet.getDefaultColWidth();
      return sheet.getBook().isColWidthInTwips() ?
             width * defaultWidth / 1440 :
             width * charWidth / 256;
   }

   
   int edgeIndex( int pos, boolean atStart )
   {
      LineInfo ri = isRow ? sheet.getRowInfo( pos ) : sheet.getColInfo( pos );
      // Gives the first or last index of the run that holds pos.
      return atStart ? ri.getFirstRC() : ri.getLastRC();
   }


   void initialize( Worksheet2 w, SheetView2 vw, HeadingVisibility hd,
                    int dw, int dh, int cw, boolean b, boolean f )
   {
      sheet = w;
      sheetView = vw;
      headings = hd;
      defaultWidth = dw;
      defaultHeight = dh;
      charWidth = cw;
      isRow = b;
      // With f false, the sheet also receives the char width and the two resolutions, in that
      // order.
      if ( !f )
         sheet.setSizingInfo( cw, dw, dh );
   }


   ColumnMetrics( int i )
   {
      index = i;
   }


   ColumnMetrics( int i, Worksheet2 sh, SheetView2 vw, HeadingVisibility hd,
                  boolean r, TextLayout sl )
   {
      index = i;
      Workbook book = sh.getBook();
      int cw = 0;
      // Only columns with a TextLayout measure the width of '0'. Rows leave charWidth at 0.
      if ( !r && sl != null )
      {
         sl.setFont( book.getDefaultFont(), book.getGroup(), vw.getScale() );
         cw = sl.width( '0' );
         // Released right after measuring; only the measured width is kept.
         sl.releaseFont();
      }
      initialize( sh, vw, hd, ((Book)book).getHorzResolution(), ((Book)book).getVertResolution(), cw, r, false );
   }
}
