/*
 * Holds a sheet cell's value together with its CellStyle and a short bit field. In that field, the
 * two low bits carry a formula list status and the higher bits are flags such as formula, array,
 * busy and text runs. Text with more than one font run is kept as a ByteBuilder marked by
 * TEXT_RUNS, while a single run becomes a new cell format through setFont. Copies split into an
 * undo path, which copies bits and maps the format, and a sheet-copy path through CopyOptions. The
 * nested Factory makes plain cells and accepts only cells that are neither formula nor array
 * cells.
 */
package sheet;

import app.binary.ArrayUtil;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FormatFlag;
import app.paint.ByteBuilder;
import app.paint.Font;
import app.paint.FontRunList;

public class FormattedCell extends app.binary.CellValue {

    /**
     * This is the mask of the two low bits that getFormulaCellList and setFormulaCellList use.
     */
    public final static int 
              FLAG_FORMULA_STATUS  = 3;

    /**
     * BUSY is the negative int -1 << 15, so ORing it into the short sets bit 15, the sign bit, and
     * a busy cell's bits read as a negative number.
     */
    public final static int
              ARRAY                = 1 << 7,

              SHARED_FORMULA       = 1 << 8,
              FORCE_FORMULA        = 1 << 9,
              HYPERLINK_FOLLOWED   = 1 << 10,
              TEXT_RUNS            = 1 << 11,
              FORMULA              = 1 << 13,
              CIRCULAR             = 1 << 14,
              BUSY                = -1 << 15;


    public static class Factory {

        /**
         * The row and column are unused here, and subclasses may use them.
         */
        protected FormattedCell createCell( Worksheet sheet, CellStyle format,
                                            int row, int col ) {
            return new FormattedCell(sheet, format);
        }

        protected boolean isSupported( FormattedCell cell ) {
            return !cell.isExtendedCell();
        }

    } // end of Factory class


    public final transient Worksheet m_sheet; // back pointer


    // format and value storage

    public short m_nBits;

    public CellStyle m_format;
    
    /**
     * Stored as char, the change counts wrap modulo 65536.
     */
    public char m_iLastChangeCountChecked,
                m_iLastChangeCount;


    public FormattedCell( Worksheet sheet, CellStyle format ) {
        m_sheet  = sheet;
        m_format = format;

        // Character.MAX_VALUE is the starting value of the checked count.
        m_iLastChangeCountChecked = Character.MAX_VALUE;
    }


    protected FormattedCell( FormattedCell cell, CopyInfo info ) {
        super(cell, info);

        m_sheet = (Worksheet) SheetRefs.getDstCopy(cell.m_sheet, info);

        // Only that starting value is carried over; any other checked count starts at 0 in the
        // copy.
        if( cell.m_iLastChangeCountChecked == Character.MAX_VALUE )
            m_iLastChangeCountChecked = cell.m_iLastChangeCountChecked;
    }

    
    public void clearValue() {
        m_text    = null;
        m_nNumber = 0;
        m_eType   = 0;
        // Clearing TEXT_RUNS keeps later code from treating the emptied text as a ByteBuilder.
        m_nBits  &= ~TEXT_RUNS;
    }

    public final int getFormulaCellList() {
        return m_nBits & 3;
    }

    public final void setFormulaCellList( final int nType ) {
        // nType is ORed in without masking, so it has to fit the two low bits, from 0 to 3.
        m_nBits = (short) ((m_nBits & ~FLAG_FORMULA_STATUS) | nType);
    }


    public final int getLastChangeCount() {
        return m_iLastChangeCount;
    }

    public final void setLastChangeCount( int count ) {
        m_iLastChangeCount = (char) count;
    }


    public final int getLastChangeCountChecked() {
        return m_iLastChangeCountChecked;
    }

    public final void setLastChangeCountChecked( int count ) {
        m_iLastChangeCountChecked = (char) count;
    }
    
    
    /**
     * The cell format is marked used, and so is every font in its text runs.
     */
    public void setUsed() {
        m_format.setUsed();

        if( (m_nBits & TEXT_RUNS) != 0 ) {
            FontRunList runs = ((ByteBuilder) m_text).getTextRuns();
            if( runs != null )
                for( int i = runs.getNumFonts(); --i >= 0; ) {
                    runs.getFont(i).setUsed();
                }
        }
    }

    // formula

    public boolean isArrayFormula() {
        return false;
    }


    public Formula getFormula() {
        return null;
    }

    public void visitFormula( boolean bFixUp, boolean bRemoveSOT ) {
        // Only the shared-formula flag changes, and only when bRemoveSOT is set; bFixUp is ignored
        // here.
        if( bRemoveSOT )
            m_nBits &= ~SHARED_FORMULA;
    }

    public void setFormula( Formula formula ) {} 

    public void setRC( int iRow, int iCol ) {}

    public boolean hasSubtotal() {
        return false;
    }

    
    /**
     * The base cell has no position, so copy calls setRC with -1, -1 unless a subclass overrides
     * these.
     */
    public int getCol() {
        return -1;
    }

    public int getRow() {
        return -1;
    }


    public CopyableContainer newInstance( CopyInfo info ) {
        // Outside undo, info is taken as CopyOptions and an empty cell in the destination sheet is
        // made, with no format until copy supplies one.
        if( info == null || !info.isUndo() ) {
            CopyOptions copyOptions = (CopyOptions) info;
            return new FormattedCell(copyOptions.getDstSheet(), null);
        } else
            return new FormattedCell(this, info);
    }

    public void copy( CopySource src, CopyInfo info ) {
        if( info == null || !info.isUndo() )
            copy((FormattedCell) src, info);
        else {
            FormattedCell srcCell = (FormattedCell) src;

            m_nBits = srcCell.m_nBits;
            super.copy(src, info);

            m_format = (CellStyle) SheetRefs.getDstCopy(srcCell.m_format, info);

            // A rollback stamps the cell with a fresh change count from the related books.
            if( info != null
             && info.isUndoRollback() )
                setLastChangeCount(m_sheet
                                   .m_book.m_relatedBooks.getNewChangeCount());
        }
    }

    /**
     * A copy outside undo, as a sheet copy makes it: the value with its runs, the flags, the
     * format (the other book's copy when the copy crosses books) and, for a formula cell, its
     * place and a clone of its formula.
     */
    void copy( FormattedCell src, CopyInfo info ) {
        CopyOptions options = (CopyOptions) info;
        // copyValue runs while the old bits are still in place, so it tests this cell's previous
        // TEXT_RUNS flag.
        copyValue(src);
        // BUSY and TEXT_RUNS are not copied; copyTextRuns sets TEXT_RUNS again when the source has
        // more than one run.
        m_nBits = (short) (src.m_nBits & ~(BUSY | TEXT_RUNS));
        if( src.getTextRuns() != null )
            copyTextRuns(src.getTextRuns(), options);
        // Across books the style is mapped to its copy in the other book, and within one book the
        // same style is shared.
        m_format = options.isCopyBetweenBooks() ? (CellStyle) src.m_format.getDstCopy(options) : src.m_format;
        if( src.getFormula() != null ) {
            setRC(src.getRow(), src.getCol());
            setFormula(src.getFormula().clone(options));
        }
    }

    
    public boolean isAlwaysCalc() {
        return false;
    }

    public final boolean isLogicalShownAsNumeric() {
        return m_sheet.m_bLotusEvaluation;
    }

    public final boolean isFormula() {
        return (m_nBits & FORMULA) != 0;
    }

    public final void setSharedFormula() {
        m_nBits |= SHARED_FORMULA;
    }

    public final boolean isSharedFormula() {
        return (m_nBits & SHARED_FORMULA) != 0;
    }
    
    public final boolean isCircular() {
        return (m_nBits & CIRCULAR) != 0;
    }

    public final void setCircular() {
        m_nBits |= CIRCULAR;
    }

    public final void resetBusyAndCircular() {
        m_nBits &= ~(BUSY | CIRCULAR);
    }

    public final void resetBusy() {
        m_nBits &= ~BUSY;
    }

    public final void setBusy() {
        m_nBits |= BUSY;
    }

    public final boolean isBusy() {
        return (m_nBits & BUSY) != 0;
    }

    public final boolean isBusyOrCircular() {
        return (m_nBits & (BUSY | CIRCULAR)) != 0;
    }

    
    public final boolean isExtendedCell() {
        return (m_nBits & (FORMULA | ARRAY)) != 0;
    }
    
    public final boolean isMatrix() {
        return (m_nBits & ARRAY) != 0;
    }

    public final boolean isHyperlinkFollowed() {
        return (m_nBits & HYPERLINK_FOLLOWED) != 0;
    }

    public final void setHyperlinkFollowed( boolean bNewStatus ) {
        if( bNewStatus )
             m_nBits |=  HYPERLINK_FOLLOWED;
        else m_nBits &= ~HYPERLINK_FOLLOWED;
    }


    /**
     * True when the formula bit is set and bit 0x1000 is clear.
     */
    public final boolean isNonMacroFormula() {
        return (m_nBits & (FORMULA | 0x1000)) == FORMULA;
    }

    public final boolean isUnsharedFormula() {
        return (m_nBits & (FORMULA | SHARED_FORMULA)) == FORMULA;
    }

    public final boolean needsAttention() {
        return (m_nBits & FORCE_FORMULA) != 0;
    }
    
    public final void setNeedsAttention( boolean bNewStatus ) {
        if( bNewStatus )
            m_nBits |= FORCE_FORMULA;
        else
            m_nBits ^= m_nBits & FORCE_FORMULA;
    }


    // value

    public void setMFCharBuffer( ByteBuilder text ) {
        m_text    = text;
        m_eType   = 2;
        m_nBits  |= TEXT_RUNS;
    }

    /**
     * With more than one font, the runs go into the existing builder, or a new builder wraps the
     * current characters; otherwise the runs are dropped and a single font becomes the cell
     * format.
     */
    public void setTextRuns( FontRunList runs ) {
        if( runs != null
         && runs.getNumFonts() > 1 ) {
            if( (m_nBits & TEXT_RUNS) != 0
             && m_text instanceof ByteBuilder ) {
                ((ByteBuilder) m_text).setTextRuns(runs);
            } else {
                ByteBuilder text = new ByteBuilder();
                text.m_chars      = m_text.m_chars;
                text.m_nLength    = m_text.m_nLength;
                text.m_textRuns   = runs;

                m_text     = text;
                m_nBits |= TEXT_RUNS;
            }
        } else {
            if( m_text != null
             && (m_nBits & TEXT_RUNS) != 0
             && m_text instanceof ByteBuilder ) {
                ((ByteBuilder) m_text).setTextRuns(null);
            }

            if( runs != null
             && runs.getNumFonts( ) == 1 ) {
                Font font = runs.getFont(0);

                // A new format is built only when the font differs from the current one.
                if( !m_format.m_font.equals(font) )
                    setFont(font);
            }
        }
    }

    public void setFont( Font font )
    {
        try
        {
            // The style is cloned, given the font, and registered with the book; any failure
            // leaves m_format unchanged.
            CellStyle format = (CellStyle) m_format.clone(m_sheet.m_book.getNullCopyInfo());

            format.m_font = font;

            m_format = m_sheet.m_book.newFormat(format);
        }
        catch( Throwable t )
        {
            // a failed font change leaves the current format in place
        }
    }


    public FontRunList getTextRuns() {
        // Runs are returned only for a text value with TEXT_RUNS set, and null otherwise.
        if( isText() && (m_nBits & TEXT_RUNS) != 0 )
            return ((ByteBuilder) m_text).getTextRuns();
        else
            return null;
    }


    public void copyTextRuns( FontRunList sourceRuns, CopyOptions options ) {
        setTextRuns((FontRunList) sourceRuns.clone(options));
    }

    public void copyValue( CellValue other ) {
        super.copy(other);

        // The value is copied with super.copy, and when TEXT_RUNS is set, runs are removed from
        // this cell's builder.
        if( (m_nBits & TEXT_RUNS) != 0 )
            ((ByteBuilder) m_text).setTextRuns(null);
    }


    /**
     * Writes 8 bytes at iOffset: a number's double bytes, or else six zero bytes followed by two
     * 0xFF bytes, with byte 0 and byte 2 set for a logical or error value; a logical true gives 01
     * 00 01 00 00 00 FF FF.
     */
    public void getExcelValue( byte[] data, int iOffset ) {
        if( isNumber() ) {
            getBytesFromDouble(data, iOffset);
        } else {
            ArrayUtil.memset(data, iOffset, 6, (byte) 0);
            data[iOffset + 6] =
            data[iOffset + 7] = -1;

            if( isText() ) ;
            else if( isLogical() ) {
                data[iOffset]     = 1;
                data[iOffset + 2] = (byte) (m_nNumber == 0. ?
                                            0 : 1);
            } else if( isError() ) {
                data[iOffset]     = 2;
                data[iOffset + 2] = (byte) getExcelError();
            }
        }
    }


    // format

    public final CellStyle getFormat() {
        return m_format;
    }

    public final FormatFlag getValueFormat() {
        return m_format.m_valueFormat;
    }

    public final void setFormat( CellStyle format ) {
        m_format = format;
    }

    public int set123Prefix(boolean b) {
        // When the flag already equals b, the format stays and 0 is returned; otherwise a cloned
        // style with the new flag is registered and 32 is returned.
        if(!(is123Prefix() ^ b)) return 0;
        CellStyle style = (CellStyle)m_format.clone(m_sheet.m_book.getNullCopyInfo());
        style.setCopyFlag(b);
        m_format = m_sheet.m_book.newFormat(style);
        return 32;
    }

    public boolean is123Prefix() {
        return m_format.isCopyFlag();
    }

    final boolean hasValidationRule() {
        return m_format.getValidationRule().m_formula != null;
    }

    public void setEntry( CellData2 other ) {
        CellValue  src = other.m_value;
        FontRunList srcRuns = other.m_runs;

        CharBuffer text = src.m_text;

        // TEXT_RUNS is cleared first and set again only when the source has more than one font, so
        // one or no runs leave plain text.
        m_nBits &= ~TEXT_RUNS;

        if( srcRuns != null ) {
            int iFonts = srcRuns.getNumFonts();

            if( iFonts > 1 ) {
                m_nBits |= TEXT_RUNS;

                text = new ByteBuilder(src.m_text, srcRuns);
            } else if( iFonts == 1 ) {
                Font font = srcRuns.getFont(0);

                if( !m_format.m_font.equals(font) )
                    setFont(font);
            }
        }

        // The source's type and number are set directly, together with the possibly wrapped text.
        super.setValueDirect(src.m_eType, text, src.m_nNumber);
    }

} // end of FormattedCell class
