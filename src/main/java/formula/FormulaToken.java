package formula;

import sheet.CopyOptions;

/**
 * One token of a compiled formula, in postfix order. m_eToken is the BIFF token code with its
 * operand class (0x20 reference, 0x40 value, 0x60 array); codes from 0x80 up are the engine's own.
 * This class itself stands for the operators and the missing argument; operands and calls are
 * subclasses.
 */
public class FormulaToken
{
    /** the next token of the formula, or null after the last one */
    public FormulaToken m_next;
    /** the token code with its operand class */
    public short m_eToken;
    /** the attributes given by the builder */
    int m_iAttributes;
    /** 0 plain, 1 aggregate, 2 relative, 3 reference; see TokenBuilder */
    short m_nTokenType;
    /** number of parentheses around the operand that ends with this token */
    short m_nParens;

    public FormulaToken( short token, int attributes )
        {
        m_eToken = token;
        m_iAttributes = attributes;
        }

    /** Returns the token code with the operand class. */
    public final short getToken() { return m_eToken; }

    /** Returns the token code with any operand class set to the reference class. */
    public final short getBaseToken() { return FormulaWriterBase.baseToken( m_eToken ); }

    public final int getAttributes() { return m_iAttributes; }

    /** The attributes, which the builder hands on to the tokens it inserts before this one. */
    public final int getAddress() { return m_iAttributes; }

    public final short getOperandType() { return OperandUtil.getOperandType( m_eToken ); }

    public void setOperandType( short operandType )
        { m_eToken = (short) ((m_eToken & ~0x60) | (operandType & 0x60)); }

    public final boolean isValueOperand() { return OperandUtil.isValueOperand( m_eToken ); }

    public final short getTokenType() { return m_nTokenType; }

    public final void setTokenType( short type ) { m_nTokenType = type; }

    public final int getParens() { return m_nParens; }

    public final void setParens( int parens ) { m_nParens = (short) parens; }

    /** Returns a copy that can go into another formula. */
    public FormulaToken clone( CopyOptions options )
        {
        FormulaToken token = new FormulaToken( m_eToken, m_iAttributes );
        token.m_nTokenType = m_nTokenType;
        return token;
        }

    /** Two tokens are equal when they are of one class, code and parentheses. */
    public boolean equals( FormulaToken token )
        {
        return token != null && token.getClass() == getClass() && token.m_eToken == m_eToken
            && token.m_nParens == m_nParens;
        }

    /** Adds this token to the hash of the formula. */
    public void hashCode( CompiledFormula formula )
        { formula.addHash( m_eToken + (m_nParens << 16) ); }

    /** Evaluates an operator: its operands are on the stack of the evaluator. */
    public void evaluate( FormulaEvaluator eval ) throws InterruptedException
        {
        eval.m_calcToken = m_next;
        switch (getBaseToken())
            {
            case 3: eval.add(); break;
            case 4: eval.sub(); break;
            case 5: eval.mul(); break;
            case 6: eval.div(); break;
            case 7: eval.power(); break;
            case 8: eval.concat(); break;
            case 9: eval.lt(); break;
            case 10: eval.le(); break;
            case 11: eval.eq(); break;
            case 12: eval.ge(); break;
            case 13: eval.gt(); break;
            case 14: eval.ne(); break;
            case 15: eval.iSect(); break;
            case 16: eval.union(); break;
            case 17: eval.range(); break;
            case 18: eval.uPlus(); break;
            case 19: eval.uMinus(); break;
            case 20: eval.percent(); break;
            case 22: eval.getPreIncVal().setEmpty(); break;
            default: eval.getPreIncVal().setError( (short) 8 ); break;
            }
        }

    /** Walks the token while precedents are looked up; operators look at nothing. */
    public void look( FormulaEvaluator eval ) throws InterruptedException
        { eval.m_lookToken = m_next; }

    /** Writes the token in the file format of the writer. */
    public void write( FormulaWriterBase writer )
        { writer.putToken( m_eToken ); }

    /** Appends the text of the token to the buffers of the context. */
    public void unparse( CalcContext2 cp )
        {
        if (getBaseToken() == 22)
            ++cp.m_iBuf;
        else OperatorToken.unparse( getBaseToken(), cp );
        }

    /** Lets the builder adjust references when cells, sheets or names move. */
    public void fixup( FormulaBuilder builder ) { }

    /** Returns the flags that tell the formula what kind of references and calls it holds. */
    public int getFormulaFlags() { return 0; }

    /** Returns the write contexts in which this token needs attention. */
    public int getWriteFlags() { return 0; }

    /** Returns the write contexts in which the formula is replaced by an error. */
    public int getWriteDeleteFlags() { return 0; }

    /** Must the token change when it is copied within the copy group? */
    public boolean needsCopyWithinGroup( CopyOptions options ) { return false; }

    public boolean isReference() { return false; }

    public boolean isRefToken() { return false; }

    public boolean isNameToken() { return false; }

    /** Marks the names and books that the token refers to as used. */
    public void setUsed() { }

    /** Points the links of this token that lead to `from` at `to`. */
    public void replaceToken( FormulaToken from, FormulaToken to )
        {
        if (m_next == from)
            m_next = to;
        }
}
