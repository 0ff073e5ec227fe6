package formula;

import app.binary.CalcDate;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import sheet.Book;
import sheet.CellColumn;
import sheet.CellRange2;
import sheet.DefinedName;
import sheet.FormattedCell;
import sheet.RegionList;
import sheet.Worksheet;

/**
 * Evaluates compiled formulas. The tokens push their operands onto a stack of values and the
 * operators and functions replace their operands with the result; m_val is the top of the stack.
 * Formula cells that an evaluation reads are calculated first when they are out of date, so one
 * recalculation follows the references of the formulas.
 */
public class FormulaEvaluator
{
    /** the token that is evaluated next, and the token of the precedents walk */
    public FormulaToken m_calcToken, m_lookToken;
    /** the top of the stack */
    public ResultValue m_val;
    private ResultValue[] m_vals = new ResultValue[0];
    private int m_iVal = -1;
    /** first argument and top of the stack of the function that is called */
    private int m_iFuncBase, m_iFuncTop;

    public final FormulaBuilder m_calcEngine;
    public Book m_book;
    public Worksheet m_sheet;
    /** the formula cell that is calculated, or null */
    public FormulaCell m_calcCell;
    /** the cell that relative references count from */
    public int m_iRelativeRowOffset, m_iRelativeColOffset;
    /** the greatest change count of the names that the evaluation read */
    public int m_iMaxChangeCount;
    /** is the value of a hyperlink formula wanted (the link, not the shown text) */
    public boolean m_bHyperlink;
    /** is the formula that is evaluated an array formula */
    private boolean m_bArray;
    /** the token that is evaluated */
    private FormulaToken m_token;

    // scratch state of the functions
    public final CellRange2 tempArea = new CellRange2();
    public final RegionList tempRegion = new RegionList();
    public final CalcDate tempDate1 = new CalcDate(), tempDate2 = new CalcDate();
    public long statCount;
    public double statSum, statSumOfSquares, statProduct, statMin, statMax;
    public CharBuffer[] pivotFieldNames;
    public ResultValue[] pivotFieldValues;

    /** the names that are evaluated, to stop a name that refers to itself */
    private DefinedName[] m_names = new DefinedName[8];
    private int m_nNames;

    public FormulaEvaluator( FormulaBuilder engine )
        { m_calcEngine = engine; }

    public Book getBook() { return m_book; }

    public Worksheet getSheet() { return m_sheet; }

    // ---------------------------------------------------------------- the stack

    /** Pushes a new, empty value and returns it. */
    public ResultValue getPreIncVal()
        {
        incVal();
        m_val.setEmpty();
        return m_val;
        }

    /** Moves the top one up without clearing the value there. */
    public void incVal()
        {
        if (++m_iVal >= m_vals.length)
            {
            ResultValue[] vals = new ResultValue[m_vals.length + 16];
            System.arraycopy( m_vals, 0, vals, 0, m_vals.length );
            for (int i = m_vals.length; i < vals.length; i++)
                {
                vals[i] = new ResultValue();
                vals[i].m_nVal = i;
                if (i > 0)
                    vals[i - 1].m_next = vals[i];
                }
            m_vals = vals;
            }
        m_val = m_vals[m_iVal];
        }

    /** Pops the top and returns it. */
    public ResultValue getPostDecVal()
        {
        ResultValue top = m_val;
        m_val = --m_iVal >= 0 ? m_vals[m_iVal] : null;
        return top;
        }

    /** Pops the top and returns the new top. */
    public ResultValue getPreDecVal()
        {
        m_val = m_vals[--m_iVal];
        return m_val;
        }

    public ResultValue getCurVal() { return m_val; }

    void setTop( int index )
        {
        m_iVal = index;
        m_val = index >= 0 ? m_vals[index] : null;
        }

    // ---------------------------------------------------------------- evaluating a formula

    /**
     * Evaluates the formula for the cell row, col of the sheet and returns its value; a reference
     * is left as it is when bRef is set, else the value of the cell it gives.
     */
    ResultValue evaluate( CompiledFormula formula, Worksheet sheet, int row, int col, FormulaCell cell, boolean bRef )
            throws InterruptedException
        {
        Book book = m_book;
        Worksheet oldSheet = m_sheet;
        FormulaCell oldCell = m_calcCell;
        int oldRow = m_iRelativeRowOffset, oldCol = m_iRelativeColOffset;
        boolean oldArray = m_bArray;
        m_bArray = formula.isArrayFormula();
        FormulaToken oldToken = m_calcToken;
        int base = m_iVal;
        m_sheet = sheet;
        m_book = sheet != null ? sheet.m_book : m_book;
        m_calcCell = cell;
        m_iRelativeRowOffset = row;
        m_iRelativeColOffset = col;
        try
            {
            m_calcToken = formula.m_firstToken;
            while (m_calcToken != null)
                {
                FormulaToken token = m_token = m_calcToken;
                token.evaluate( this );
                // outside an array formula, an operand of the array class gives its cells' values
                if (!m_bArray && token.getOperandType() == 0x60 && cells( m_val ))
                    m_val.setROArray( elementsOf( m_val ) );
                }
            if (m_iVal == base)
                getPreIncVal().setError( (short) 3 );
            ResultValue result = m_vals[base + 1];
            if (!bRef)
                {
                // an array formula gives each of its cells the element at the cell
                int r = row - m_iRelativeRowOffset, c = col - m_iRelativeColOffset;
                derefValue( result, formula.isArrayFormula() ? row : -1, col, r, c );
                }
            return result;
            }
        finally
            {
            setTop( Math.min( base + 1, m_iVal ) );
            m_calcToken = oldToken;
            m_sheet = oldSheet;
            m_book = book;
            m_calcCell = oldCell;
            m_iRelativeRowOffset = oldRow;
            m_iRelativeColOffset = oldCol;
            m_bArray = oldArray;
            }
        }

    /** Evaluates the formula for the cell and leaves its value on the stack. */
    public void evaluate( CompiledFormula formula, Worksheet sheet, int row, int col ) throws InterruptedException
        { evaluate( formula, sheet, row, col, null, false ); }

    /** Drops the value that evaluate left on the stack. */
    void release( ResultValue result )
        { setTop( result.m_nVal - 1 ); }

    /**
     * Replaces a reference by the value of its cell; an area by the cell in the row or column of
     * the cell that is calculated; an array or area by its element r, c when arrayRow is not -1.
     */
    void derefValue( ResultValue v, int arrayRow, int col, int r, int c ) throws InterruptedException
        {
        if (v.isEitherArray())
            {
            CellMatrix m = v.getEitherArray();
            if (arrayRow < 0)
                r = c = 0;
            if (m.getRowCount() == 1)
                r = 0;
            if (m.getColCount() == 1)
                c = 0;
            if (r < m.getRowCount() && c < m.getColCount())
                {
                CellValue e = m.getValue( r, c );
                v.copy( e );
                }
            else v.setError( (short) 7 );
            }
        else if (v.isRef())
            {
            if (!v.checkRange())
                return;
            Worksheet sheet = v.m_sheet;
            int r1 = v.getRow1(), c1 = v.getCol1(), r2 = v.getRow2(), c2 = v.getCol2();
            int row = r1, column = c1;
            if (arrayRow >= 0)
                {
                // as of an array: a single row or column spreads, a cell past the range is #N/A
                row += r1 == r2 ? 0 : r;
                column += c1 == c2 ? 0 : c;
                if (row > r2 || column > c2)
                    {
                    v.setError( (short) 7 );
                    return;
                    }
                }
            else if (r1 != r2 || c1 != c2)
                {
                // the intersection with the row or column of the calculated cell
                int cr = m_calcCell != null ? m_calcCell.m_iRow : m_iRelativeRowOffset;
                int cc = m_calcCell != null ? m_calcCell.m_iCol : m_iRelativeColOffset;
                if (c1 == c2 && cr >= r1 && cr <= r2)
                    row = cr;
                else if (r1 == r2 && cc >= c1 && cc <= c2)
                    column = cc;
                else
                    {
                    v.setError( (short) 3 );
                    return;
                    }
                }
            CellValue cell = getCellValue( sheet, row, column );
            if (cell == null)
                v.setEmpty();
            else v.copy( cell );
            }
        }

    /** Is an array taken where the token is evaluated: in an array formula, or of the array class? */
    boolean isArrayTaken()
        { return m_bArray || m_token != null && m_token.getOperandType() == 0x60; }

    /** Replaces the top of the stack by its value. */
    void derefTop() throws InterruptedException
        { derefValue( m_val, -1, 0, 0, 0 ); }

    // ---------------------------------------------------------------- cells

    public int row( int row, boolean relative )
        { return relative ? (row + m_iRelativeRowOffset) & 0x3fffffff : row; }

    public int col( int col, boolean relative )
        { return relative ? (col + m_iRelativeColOffset) & 0x7fff : col; }

    /** Returns the cell, calculated first when it holds a formula that is out of date. */
    FormattedCell getCellValue( Worksheet sheet, int row, int col ) throws InterruptedException
        {
        if (sheet == null)
            return null;
        FormattedCell cell = sheet.getCell( row, col );
        if (cell instanceof FormulaCell)
            m_calcEngine.calcCell( this, (FormulaCell) cell );
        return cell;
        }

    public void pushRef( int row, boolean rowRelative, int col, boolean colRelative )
        { pushRef( m_sheet, row( row, rowRelative ), col( col, colRelative ) ); }

    public void pushRefV( int row, boolean rowRelative, int col, boolean colRelative ) throws InterruptedException
        { pushRefV( m_sheet, row( row, rowRelative ), col( col, colRelative ) ); }

    public void pushRefVRel( int row, int col ) throws InterruptedException
        { pushRefV( row, true, col, true ); }

    public void pushRef( Worksheet sheet, int row, int col )
        { getPreIncVal().setCell( sheet, row, col ); }

    public void pushRefV( Worksheet sheet, int row, int col ) throws InterruptedException
        {
        ResultValue v = getPreIncVal();
        CellValue cell = getCellValue( sheet, row, col );
        if (cell != null)
            v.copy( cell );
        }

    /** Pushes the area, or the value at the calculated cell for a value operand. */
    public void pushArea( Worksheet sheet, int row1, int col1, int row2, int col2, boolean value )
            throws InterruptedException
        {
        getPreIncVal().setArea( sheet, Math.min( row1, row2 ), Math.min( col1, col2 ),
            Math.max( row1, row2 ), Math.max( col1, col2 ) );
        if (value)
            derefTop();
        }

    /** Pushes a reference to the same cells of the sheets sheet1 to sheet2 of the book. */
    public void pushExternRange( Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2 )
        { getPreIncVal().setArea3d( book, sheet1, row1, col1, sheet2, row2, col2 ); }

    // the precedents walk: makes sure that the cells read are up to date

    public void checkRef( int row, boolean rowRelative, int col, boolean colRelative ) throws InterruptedException
        { checkRef( m_sheet, row( row, rowRelative ), col( col, colRelative ) ); }

    public void checkRef( Worksheet sheet, int row, int col ) throws InterruptedException
        { getCellValue( sheet, row, col ); }

    public void checkArea( Worksheet sheet, int row1, int col1, int row2, int col2 ) throws InterruptedException
        { walkArea( sheet, row1, col1, row2, col2, null, null ); }

    public void checkExternRange( Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2 )
            throws InterruptedException
        {
        for (int s = sheet1; s <= sheet2; s++)
            walkArea( book.getSheetImpl( s ), row1, col1, row2, col2, null, null );
        }

    /**
     * Calculates the cells of the area that are out of date, and hands each stored cell to the
     * aggregator or the accumulator. Returns false when a cell held an error and the walk stopped.
     */
    private boolean walkArea( Worksheet sheet, int row1, int col1, int row2, int col2, Aggregator agg,
                              Accumulator acc ) throws InterruptedException
        {
        if (sheet == null)
            return true;
        if (row2 > sheet.getRow2())
            row2 = sheet.getRow2();
        for (int r = row1; r <= row2; r++)
            {
            CellColumn row = sheet.getRow( r );
            if (row == null)
                continue;
            int last = Math.min( col2, row.getCell2() );
            for (int c = col1; c <= last; c++)
                {
                FormattedCell cell = row.getCell( c );
                if (cell == null)
                    continue;
                if (cell instanceof FormulaCell)
                    m_calcEngine.calcCell( this, (FormulaCell) cell );
                if (acc != null)
                    acc.enumerate( m_calcEngine.m_group, cell );
                else if (agg != null)
                    {
                    if (cell.isError())
                        {
                        m_aggError = cell.getError();
                        return false;
                        }
                    if (cell.isNumber())
                        agg.enumerate( cell.m_nNumber );
                    }
                }
            }
        return true;
        }

    private short m_aggError;

    // ---------------------------------------------------------------- names

    public boolean isEvaluatingName( DefinedName name )
        {
        for (int i = m_nNames; i-- > 0; )
            if (m_names[i] == name)
                return true;
        return false;
        }

    /** Pushes the value of the name, evaluated on the sheet; a reference stays one unless value. */
    public void evaluateName( DefinedName name, Worksheet sheet, boolean value ) throws InterruptedException
        {
        if (m_nNames == m_names.length)
            {
            DefinedName[] names = new DefinedName[m_nNames * 2];
            System.arraycopy( m_names, 0, names, 0, m_nNames );
            m_names = names;
            }
        m_names[m_nNames++] = name;
        try
            {
            if (name.getLastChangeCount() > m_iMaxChangeCount)
                m_iMaxChangeCount = name.getLastChangeCount();
            // the value of the name is left on the stack as the operand of this formula
            evaluate( (CompiledFormula) name.getFormula(), sheet, m_iRelativeRowOffset, m_iRelativeColOffset,
                m_calcCell, !value );
            }
        finally
            {
            m_nNames--;
            }
        }

    /** Pushes the error. */
    public void evaluate( short error )
        { getPreIncVal().setError( error ); }

    // ---------------------------------------------------------------- function calls

    /** Calls a function with a fixed number of arguments on top of the stack. */
    void callFixed( AddinFunction func )
        {
        int oldBase = m_iFuncBase, oldTop = m_iFuncTop;
        int base = m_iVal - (func.m_nMinArgs - 1);
        if (func.m_nMinArgs == 0)
            base = m_iVal + 1;
        m_iFuncBase = base;
        m_iFuncTop = m_iVal;
        try
            {
            if (func.m_nMinArgs == 0)
                getPreIncVal();
            if (func.m_nMinArgs == 0 || !callElements( func, func.m_nMinArgs, base, false ))
                func.evaluate( this, m_vals, base );
            }
        finally
            {
            m_iFuncBase = oldBase;
            m_iFuncTop = oldTop;
            }
        setTop( base );
        }

    /** Calls a function with nArgs arguments on top of the stack. */
    void callVariable( AddinFunction func, int nArgs )
        {
        int base = nArgs == 0 ? m_iVal + 1 : m_iVal - (nArgs - 1);
        if (nArgs == 0)
            getPreIncVal();
        // an add-in call has the function of the add-in's name as its first argument
        if (func.m_eFuncNum == 255 && nArgs > 1)
            {
            if (!m_vals[base].isError())
                {
                callFunction( m_vals[base].m_func, nArgs - 1, base + 1, true );
                m_vals[base].copy( m_vals[base + 1] );
                }
            }
        else if (!callElements( func, nArgs, base, true ))
            callFunction( func, nArgs, base, true );
        setTop( base );
        }

    /**
     * A function given an array where it takes one value (in an array formula also an area of more
     * than one cell) is called on each element, as an operator is, and gives the array of the
     * results. False when no argument is such; TYPE tells an array as such.
     */
    private boolean callElements( AddinFunction func, int nArgs, int base, boolean variable )
        {
        if (func.m_eFuncNum == 86)
            return false;
        CellMatrix[] arrays = null;
        int rows = 0, cols = 0;
        try
            {
            for (int i = 0; i < nArgs; i++)
                {
                ResultValue v = m_vals[base + i];
                if (!func.getAggregate( i + 1 ) && (v.isEitherArray() || m_bArray && cells( v )))
                    {
                    if (arrays == null)
                        arrays = new CellMatrix[nArgs];
                    arrays[i] = elementsOf( v );
                    rows = Math.max( rows, arrays[i].getRowCount() );
                    cols = Math.max( cols, arrays[i].getColCount() );
                    }
                }
            if (arrays == null)
                return false;
            CellMatrix out = new CellMatrix();
            out.setSize( rows, cols );
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    {
                    int at = m_iVal + 1;
                    for (int i = 0; i < nArgs; i++)
                        if (arrays[i] != null)
                            element( getPreIncVal(), arrays[i], r, c );
                        else getPreIncVal().copy( m_vals[base + i] );
                    callFunction( func, nArgs, at, variable );
                    derefValue( m_vals[at], -1, 0, 0, 0 );
                    out.getValue( r, c ).copy( m_vals[at] );
                    setTop( at - 1 );
                    }
            m_vals[base].setROArray( out );
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            m_vals[base].setError( (short) 3 );
            }
        return true;
        }

    /**
     * Calls the function on the nArgs values from index, in its fixed-arity form unless variable;
     * the result goes to index.
     */
    public void callFunction( AddinFunction func, int nArgs, int index, boolean variable )
        {
        int oldBase = m_iFuncBase, oldTop = m_iFuncTop, top = m_iVal;
        m_iFuncBase = index;
        m_iFuncTop = index + Math.max( nArgs, 1 ) - 1;
        setTop( m_iFuncTop );
        try
            {
            if (variable)
                func.evaluate( this, m_vals, index, nArgs );
            else func.evaluate( this, m_vals, index );
            }
        finally
            {
            m_iFuncBase = oldBase;
            m_iFuncTop = oldTop;
            setTop( top );
            }
        }

    /** Sets the result of the call from the arguments: their first error, else error 3. */
    public void failArgs( int nArgs )
        { failArgsAt( nArgs, m_iFuncBase ); }

    public void failArgsAt( int nArgs, int index )
        {
        ResultValue result = m_vals[index];
        for (int i = index; i < index + nArgs && i < m_vals.length; i++)
            if (m_vals[i].isError())
                {
                if (i != index)
                    result.copy( m_vals[i] );
                return;
                }
        result.setError( (short) 3 );
        }

    /** Sets the error of argument number arg (from 1) of the call at index as its result. */
    public void setArgError( int arg, int index )
        {
        ResultValue v = m_vals[index + arg - 1];
        if (v.isError())
            m_vals[index].copy( v );
        else m_vals[index].setError( (short) 3 );
        }

    /** Checks that the arguments of the call from index up are numbers. */
    public boolean checkNumberArgs( int index )
        {
        for (int i = index; i <= m_iFuncTop; i++)
            if (!m_vals[i].checkNumber( this ))
                {
                failArgsAt( m_iFuncTop - index + 1, index );
                return false;
                }
        return true;
        }

    public boolean checkTextArgs( int nArgs, int index )
        {
        for (int i = index; i < index + nArgs; i++)
            if (!m_vals[i].checkText( this ))
                {
                failArgsAt( nArgs, index );
                return false;
                }
        return true;
        }

    /** The one argument of a text function as text, or null when it is none. */
    public ResultValue getText()
        {
        ResultValue v = m_vals[m_iFuncBase];
        return v.checkText( this ) ? v : null;
        }

    // ---------------------------------------------------------------- aggregates

    /**
     * Runs the aggregator over the numbers of nArgs arguments from index: numbers given directly,
     * and the numbers of the cells of references and arrays; the result goes to index.
     */
    public void aggregate( Aggregator agg, int nArgs, int index )
        {
        ResultValue result = m_vals[index];
        agg.init();
        short error = 0;
        try
            {
            for (int i = index; i < index + nArgs && error == 0; i++)
                error = enumerate( agg, null, m_vals[i] );
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            error = 3;
            }
        if (error != 0)
            result.setError( error );
        else agg.finish( result );
        }

    public void runAggregate( Aggregator agg, int nArgs, int index ) { aggregate( agg, nArgs, index ); }

    public void enumerateNumbers( Aggregator agg, int nArgs, int index ) { aggregate( agg, nArgs, index ); }

    /**
     * Runs the accumulator over nArgs arguments from index: the values given directly, and the
     * cells of references and arrays; the result goes to index.
     */
    public void runAggregate( Accumulator acc, int nArgs, int index, boolean cells )
        {
        ResultValue result = m_vals[index];
        acc.init();
        try
            {
            for (int i = index; i < index + nArgs; i++)
                enumerate( null, acc, m_vals[i] );
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            result.setError( (short) 3 );
            return;
            }
        acc.finish( result );
        }

    public void enumerateValues( Accumulator acc, int nArgs, int index, boolean cells )
        { runAggregate( acc, nArgs, index, cells ); }

    public void evaluateAggregate( Accumulator acc, int nArgs, int index, boolean cells )
        { runAggregate( acc, nArgs, index, cells ); }

    /** Hands one argument to the aggregator or accumulator; returns an error that stops them. */
    private short enumerate( Aggregator agg, Accumulator acc, ResultValue v ) throws InterruptedException
        {
        if (v.isRef())
            {
            if (!v.checkRange())
                return v.getError();
            if (v.isArea3d())
                {
                for (int s = v.getSheet1(); s <= v.getSheet2(); s++)
                    if (!walkArea( v.getBook().getSheetImpl( s ), v.getRow1(), v.getCol1(), v.getRow2(), v.getCol2(), agg, acc ))
                        return m_aggError;
                return 0;
                }
            if (v.isRegion())
                {
                RegionList region = v.m_region;
                for (int i = 0; i < region.getAreaCount(); i++)
                    {
                    CellRange2 area = region.getArea( i );
                    if (!walkArea( region.m_sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), agg, acc ))
                        return m_aggError;
                    }
                return 0;
                }
            return walkArea( v.m_sheet, v.getRow1(), v.getCol1(), v.getRow2(), v.getCol2(), agg, acc ) ? 0 : m_aggError;
            }
        if (v.isEitherArray())
            {
            CellMatrix m = v.getEitherArray();
            for (int r = 0; r < m.getRowCount(); r++)
                for (int c = 0; c < m.getColCount(); c++)
                    {
                    CellValue e = m.getValue( r, c );
                    if (acc != null)
                        acc.enumerate( m_calcEngine.m_group, e );
                    else if (e.isError())
                        return e.getError();
                    else if (e.isNumber())
                        agg.enumerate( e.m_nNumber );
                    }
            return 0;
            }
        if (acc != null)
            {
            acc.enumerate( this, v );
            return 0;
            }
        if (v.isEmpty())
            return 0;
        if (v.isError())
            return v.getError();
        if (!v.checkNumber( this ))
            return v.getError();
        agg.enumerate( v.m_nNumber );
        return 0;
        }

    /**
     * Lists the values of an argument in rows: each cell of a reference (null for an empty one),
     * each element of an array, or the value itself. Returns an error that the argument is.
     */
    short collect( ResultValue v, java.util.List<CellValue> out )
        {
        try
            {
            if (v.isRef())
                {
                if (!v.checkRange() || v.isArea3d() || v.isRegion())
                    return v.isError() ? v.getError() : 3;
                for (int r = v.getRow1(); r <= v.getRow2(); r++)
                    for (int c = v.getCol1(); c <= v.getCol2(); c++)
                        out.add( getCellValue( v.m_sheet, r, c ) );
                return 0;
                }
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            return 3;
            }
        if (v.isEitherArray())
            {
            CellMatrix m = v.getEitherArray();
            for (int r = 0; r < m.getRowCount(); r++)
                for (int c = 0; c < m.getColCount(); c++)
                    out.add( m.getValue( r, c ) );
            return 0;
            }
        if (v.isError())
            return v.getError();
        out.add( v );
        return 0;
        }

    // ---------------------------------------------------------------- operators

    /** Takes the right operand off the stack; false when the result is an error already set. */
    private boolean numbers( ResultValue a, ResultValue b )
        {
        if (a.isError())
            return false;
        if (b.isError())
            {
            a.copy( b );
            return false;
            }
        if (!a.checkNumber( this ))
            return false;
        if (!b.checkNumber( this ))
            {
            a.copy( b );
            return false;
            }
        return true;
        }

    private void arith( int op )
        {
        ResultValue b = getPostDecVal(), a = m_val;
        if (!numbers( a, b ))
            return;
        double x = a.m_nNumber, y = b.m_nNumber, r;
        switch (op)
            {
            case 3: r = x + y; break;
            case 4: r = x - y; break;
            case 5: r = x * y; break;
            case 6:
                if (y == 0)
                    {
                    a.setError( (short) 2 );
                    return;
                    }
                r = x / y;
                break;
            default:
                if (x == 0 && y <= 0)
                    {
                    a.setError( (short) (y == 0 ? 6 : 2) );
                    return;
                    }
                r = Math.pow( x, y );
                break;
            }
        if (Double.isNaN( r ) || Double.isInfinite( r ))
            a.setError( (short) 6 );
        else a.setValue( r );
        }

    public void add() { binary( 3 ); }
    public void sub() { binary( 4 ); }
    public void mul() { binary( 5 ); }
    public void div() { binary( 6 ); }
    public void power() { binary( 7 ); }
    public void concat() { binary( 8 ); }

    private void binary( int op )
        {
        try
            {
            if (elements( op ))
                return;
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            getPostDecVal();
            m_val.setError( (short) 3 );
            return;
            }
        if (op < 8)
            arith( op );
        else if (op == 8)
            join();
        else compare( op );
        }

    /**
     * An operator on an array, or in an array formula on an area of more than one cell, works on
     * each element: an array of one row or column spreads along the other, and an element that
     * one operand lacks is #N/A. False when both operands are single values.
     */
    private boolean elements( int op ) throws InterruptedException
        {
        ResultValue b = m_val, a = m_vals[m_iVal - 1];
        if (!a.isEitherArray() && !b.isEitherArray() && !(m_bArray && (cells( a ) || cells( b ))))
            return false;
        CellMatrix x = elementsOf( a ), y = elementsOf( b ), out = new CellMatrix();
        int rows = Math.max( x.getRowCount(), y.getRowCount() ), cols = Math.max( x.getColCount(), y.getColCount() );
        out.setSize( rows, cols );
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                {
                element( getPreIncVal(), x, r, c );
                element( getPreIncVal(), y, r, c );
                binary( op );
                out.getValue( r, c ).copy( getPostDecVal() );
                }
        getPostDecVal();
        a.setROArray( out );
        return true;
        }

    private static boolean cells( ResultValue v )
        { return (v.isCell() || v.isArea()) && v.getRowCount() * v.getColCount() > 1; }

    /** The array of a value: an area gives the values of its cells, a single value one element. */
    private CellMatrix elementsOf( ResultValue v ) throws InterruptedException
        {
        if (v.isEitherArray())
            return v.getEitherArray();
        CellMatrix m = new CellMatrix();
        if (v.isCell() || v.isArea())
            {
            m.setSize( v.getRowCount(), v.getColCount() );
            for (int r = 0; r < v.getRowCount(); r++)
                for (int c = 0; c < v.getColCount(); c++)
                    {
                    CellValue cell = getCellValue( v.m_sheet, v.getRow1() + r, v.getCol1() + c );
                    if (cell != null)
                        m.getValue( r, c ).copy( cell );
                    }
            }
        else
            {
            m.setSize( 1, 1 );
            m.getValue( 0, 0 ).copy( v );
            }
        return m;
        }

    private static void element( ResultValue v, CellMatrix m, int r, int c )
        {
        r = m.getRowCount() == 1 ? 0 : r;
        c = m.getColCount() == 1 ? 0 : c;
        if (r < m.getRowCount() && c < m.getColCount())
            v.copy( m.getValue( r, c ) );
        else v.setError( (short) 7 );
        }

    private void join()
        {
        ResultValue b = getPostDecVal(), a = m_val;
        if (a.isError())
            return;
        if (b.isError())
            {
            a.copy( b );
            return;
            }
        if (!a.checkText( this ))
            return;
        if (!b.checkText( this ))
            {
            a.copy( b );
            return;
            }
        a.m_text.append( b.m_text );
        }

    /**
     * Compares as the sheet does: numbers before texts before logicals, texts without case; a
     * reference (an operand of the array class) by the value of its cell.
     */
    private void compare( int op )
        {
        ResultValue b = getPostDecVal(), a = m_val;
        a.checkValue( this );
        b.checkValue( this );
        if (a.isError())
            return;
        if (b.isError())
            {
            a.copy( b );
            return;
            }
        int ta = rank( a, b ), tb = rank( b, a ), cmp;
        if (ta != tb)
            cmp = ta < tb ? -1 : 1;
        else if (ta == 2)
            cmp = (a.isEmpty() ? new CharBuffer() : a.m_text).compare( m_calcEngine.m_group,
                b.isEmpty() ? new CharBuffer() : b.m_text, true );
        else cmp = Double.compare( a.isEmpty() ? 0 : a.m_nNumber, b.isEmpty() ? 0 : b.m_nNumber );
        boolean r;
        switch (op)
            {
            case 9: r = cmp < 0; break;
            case 10: r = cmp <= 0; break;
            case 11: r = cmp == 0; break;
            case 12: r = cmp >= 0; break;
            case 13: r = cmp > 0; break;
            default: r = cmp != 0; break;
            }
        a.setValue( r );
        }

    /** 1 number, 2 text, 3 logical; an empty value takes the kind of the other operand. */
    private static int rank( ResultValue v, ResultValue other )
        {
        if (v.isEmpty() && !other.isEmpty()) return rank( other, v );
        if (v.isText()) return 2;
        if (v.isLogical()) return 3;
        return 1;
        }

    public void lt() { binary( 9 ); }
    public void le() { binary( 10 ); }
    public void eq() { binary( 11 ); }
    public void ge() { binary( 12 ); }
    public void gt() { binary( 13 ); }
    public void ne() { binary( 14 ); }

    public void uPlus() { }

    /** The negative, as a product with -1: of each element as the binary operators do. */
    public void uMinus()
        {
        getPreIncVal().setValue( -1 );
        binary( 5 );
        }

    /** The hundredth part, as a quotient by 100: of each element as the binary operators do. */
    public void percent()
        {
        getPreIncVal().setValue( 100 );
        binary( 6 );
        }

    /** The intersection of two references on one sheet. */
    public void iSect()
        {
        ResultValue b = getPostDecVal(), a = m_val;
        if (!refs( a, b ))
            return;
        int r1 = Math.max( a.getRow1(), b.getRow1() ), c1 = Math.max( a.getCol1(), b.getCol1() );
        int r2 = Math.min( a.getRow2(), b.getRow2() ), c2 = Math.min( a.getCol2(), b.getCol2() );
        if (a.m_sheet != b.m_sheet || r1 > r2 || c1 > c2)
            a.setError( (short) 1 );
        else a.setArea( a.m_sheet, r1, c1, r2, c2 );
        }

    /** The smallest area that holds both references. */
    public void range()
        {
        ResultValue b = getPostDecVal(), a = m_val;
        if (!refs( a, b ))
            return;
        if (a.m_sheet != b.m_sheet)
            {
            a.setError( (short) 3 );
            return;
            }
        a.setArea( a.m_sheet, Math.min( a.getRow1(), b.getRow1() ), Math.min( a.getCol1(), b.getCol1() ),
            Math.max( a.getRow2(), b.getRow2() ), Math.max( a.getCol2(), b.getCol2() ) );
        }

    /** Both references as one list of areas. */
    public void union()
        {
        ResultValue b = getPostDecVal(), a = m_val;
        if (!refs( a, b ))
            return;
        RegionList region = new RegionList();
        region.m_sheet = a.m_sheet;
        RegionList other = new RegionList();
        a.getRegion( region );
        b.getRegion( other );
        region.add( other );
        a.setRegion( region );
        }

    private boolean refs( ResultValue a, ResultValue b )
        {
        if (a.isError())
            return false;
        if (b.isError())
            {
            a.copy( b );
            return false;
            }
        if (!a.isRef() || !b.isRef())
            {
            a.setError( (short) 3 );
            return false;
            }
        return true;
        }

    public void sqrt()
        {
        if (m_val.checkNumber( this ))
            {
            if (m_val.m_nNumber < 0)
                m_val.setError( (short) 6 );
            else m_val.m_nNumber = Math.sqrt( m_val.m_nNumber );
            }
        }

    public void sign()
        {
        if (m_val.checkNumber( this ))
            m_val.m_nNumber = Math.signum( m_val.m_nNumber );
        }

    public void rand()
        { getPreIncVal().setValue( Math.random() ); }

    // the operators that take a cell of the sheet as one operand

    /**
     * For an operator on the top value and a cell: returns the number of the cell, or null with
     * the error set on the top.
     */
    public CellValue getNumAndRefNum( int row, boolean rowRelative, int col, boolean colRelative )
            throws InterruptedException
        {
        if (m_val.isError() || !m_val.checkNumber( this ))
            return null;
        return cellNumber( m_val, row( row, rowRelative ), col( col, colRelative ) );
        }

    public CellValue getNumAndRefNumRel( int row, int col ) throws InterruptedException
        { return getNumAndRefNum( row, true, col, true ); }

    /** Pushes the number of the cell and returns it, or null with the error pushed. */
    public CellValue getRefNumAndInc( int row, boolean rowRelative, int col, boolean colRelative )
            throws InterruptedException
        {
        ResultValue v = getPreIncVal();
        CellValue cell = cellNumber( v, row( row, rowRelative ), col( col, colRelative ) );
        if (cell != null)
            v.setValue( cell.m_nNumber );
        return cell;
        }

    public CellValue getRefNumAndIncRel( int row, int col ) throws InterruptedException
        { return getRefNumAndInc( row, true, col, true ); }

    private final ResultValue m_cellNumber = new ResultValue();

    private CellValue cellNumber( ResultValue target, int row, int col ) throws InterruptedException
        {
        CellValue cell = getCellValue( m_sheet, row, col );
        if (cell == null)
            m_cellNumber.setZero();
        else m_cellNumber.copy( cell );
        if (m_cellNumber.isError() || !m_cellNumber.checkNumber( this ))
            {
            target.copy( m_cellNumber );
            return null;
            }
        return m_cellNumber;
        }
}
