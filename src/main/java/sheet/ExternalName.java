/*
 * Holds a reference to a name in another book: the book and sheet parts, a type, two index numbers
 * and an index array that grows as needed. parse fills the book and sheet parts from text where
 * the book name is in square brackets.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.NameBase;

public class ExternalName extends NameBase
{
    public short[] m_extNameIndex;
    public int     m_nExtNames;
    public short   m_eType;
    public int     m_nSupBook;
    public int     m_nSupSheet;
    public String  m_sheetName = "";
    public String  m_bookName;

    public void newExtName()
    {
        // When the count reaches the capacity, the array doubles, so a count going from 15 to 16
        // with length 16 gives length 32.
        if( ++m_nExtNames >= m_extNameIndex.length )
        {
            short[] extNames = new short[m_extNameIndex.length << 1];
            System.arraycopy(m_extNameIndex, 0, extNames, 0, m_nExtNames);
            m_extNameIndex = extNames;
        }
    }

    ExternalName( )
    {
        m_bookName    = "";
        m_extNameIndex = new short[16];
        m_nExtNames   = 0;
    }

    void parse( String text, short type )
    {
        final CharBuffer buffer  = new CharBuffer(text.length());
        m_sheetName           = "";
        m_bookName            = "";
        m_nExtNames           = 0;

        // For "[Book1]Sheet1", the characters inside the brackets become the book name, the buffer
        // is cleared at the closing bracket, and "Sheet1" is what remains as the sheet name.
        for( int i = 0, iEnd = text.length(); i < iEnd; ++i )
        {
            char chr = text.charAt(i);
            if( chr == '[' )
            {
                while( ++i != iEnd )
                {
                    chr = text.charAt(i);
                    if( chr == ']' )
                    {
                        m_bookName = buffer.toString();
                        break;
                    }
                    buffer.append(chr);
                }
                buffer.clear();
            }
            else
            {
                buffer.append(chr);
            }
        }
        m_sheetName = buffer.toString();
        m_eType     = type;

        // So "Sheet1" parsed with type 0 yields book "Sheet1" and an empty sheet, while type 3
        // keeps it as the sheet name.
        if( type != 3
          && m_bookName.length() == 0
          && m_sheetName.length() != 0 )
        {
            // without a bracketed book part the parsed name is taken as the book
            m_bookName  = m_sheetName;
            m_sheetName = "";
        }
    }
}
