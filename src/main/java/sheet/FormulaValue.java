/*
 * Copyable holder for a parsed Formula and a text string, with static helpers that pass text
 * through the book's calc engine to parse it into a Formula and to turn a Formula back into text.
 * Copying goes through sharedNewInstance and sharedCopy, and compare reports whether two holders
 * differ in either field. It reports no sheet and keeps no change count.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.CopySource;
import app.binary.LocalizedException;

public class FormulaValue extends CopyableIndexedObject implements FormulaHolder
{
    public Formula  m_formula;
    String          text;

    protected CopyableContainer sharedNewInstance( CopyInfo copyinfo )
    {
        return new FormulaValue()
;
    }

    //Compare the current object with another
    //----------------------------------------------------------------------
    public int  compare( CopySource copysource )
    {

        // Returns 1 when either the formula or the text differs and 0 when both match, so it
        // signals equality but gives no ordering. Two nulls count as equal, while a null against a
        // value counts as a difference.
        FormulaValue    cellvalue = (FormulaValue) copysource;
        boolean         flag = false;

        // formula
        if( m_formula != null && cellvalue.m_formula != null )
        {
            if( !m_formula.equals( cellvalue.m_formula ))
            {
                flag = true;
            }
        }
        else if( m_formula != null || cellvalue.m_formula != null )
        {
            flag = true;
        }
        
        // text
        if( text != null && cellvalue.text != null )
        {
            if( !text.equals( cellvalue.text ))
            {
                flag = true;
            }
        }
        else if( text != null || cellvalue.text != null )
        {
            flag = true;
        }

        return  flag ? 1 : 0;
    }

    protected void sharedCopy( CopySource copysource, CopyInfo copyinfo )
    {
        FormulaValue    cellvalue = (FormulaValue) copysource;
        // The formula is cloned with the copy info cast to CopyOptions, so copyinfo has to be a
        // CopyOptions whenever the source holds a formula; the text is shared by reference.
        m_formula = cellvalue.m_formula != null ? cellvalue.m_formula.clone( (CopyOptions) copyinfo ) : null;
        text = cellvalue.text;
    }

    public Formula  getFormula()
    {
        return  m_formula;
    }

    public Worksheet    getSheet()
    {
        return null;
    }

    public Formula  swapFormula( Formula formula )
    {
        Formula tmpFormula = m_formula;
        m_formula = formula;
        return tmpFormula;
    }

    public final boolean    hasChangeCount()
    {
        return  false;
    }

    public void setLastChangeCount( int i )
    {
       // a dummy
    }

    static Formula  parseFormula( Book book, String text, int row, int col, CalcContext calccontext )
            throws LocalizedException
    {
        Formula formula = null;

        if ( null != text )
        {
            // Null text yields a null formula without calling the calc engine; unparseFormulaValue
            // likewise returns null for a null formula.
            formula =  book.m_cache.getCalcEngine().parse( text, book, null, row, col, 12288, null, calccontext );
        }

        return formula;

    }

    String  unparseFormula( Book book, int row, int col, CalcContext calccontext )
    {
        return  unparseFormulaValue( book, m_formula, row, col , calccontext );
    }

    static String   unparseFormulaValue(Book book, Formula formula, int row, int col, CalcContext calccontext)
    {
        String s = null;

        if ( null != formula )
        {
            s =  book.m_cache.getCalcEngine().unparse(formula, book,null, row, col, calccontext).toString();
        }

        return  s;
    }
}
