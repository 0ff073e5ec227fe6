package formula;

/**
 * Static helpers for the operand type bits of token types.
 */
public class OperandUtil extends OperandBase
    {
    /**
     * Operand flags per token type.
     */
	static final byte[] operandFlags =
        {
        -1, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 10, 4, 1,
        1, 2, 8, 7, 2, 3, 4, 4, 8, 6, 6, 6, 2, 4, 8, 4, 8, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 10, 6, 10
        };

    /**
     * Sizes of parameters per token type
     */
    static final byte[] paramSizes =
        {
        4 ,
        4 ,
        4 ,
        13 ,
        13 ,
        4 ,
        4 ,
        4 ,
        4 ,
        -1 ,
        1
        };

    /**
     * Returns the operand type bits for the passed token type.
     *
     * @param ntype
     *  The token type for which the operand type bits will be returned.
     *
     * @return
     *  The operand type bits for the passed token type.
     */
    public static final short getOperandType( short ntype ) { return ((short) (ntype & 0x60)); }

    /**
     * Returns whether the passed token type represents an operand that denotes
     * a value (operand type class 'Value').
     *
     * @param ntype
     *  The token type to be validated.
     *
     * @return
     *  Whether the passed token type represents a value operand token.
     */
    public static final boolean isValueOperand( short ntype ) { return ((ntype & 0x60) == 64); }

    /**
     * Replaces the operand type bits of the passed token type by the
     * reference class (0x20), if any operand type bits are set; all
     * other token types are kept as-is.
     */
    static final short normalizeOperandType( short t )
        {
        // Bits 0x60 hold the operand class. Any nonzero class becomes the reference class 0x20, so
        // 0x45 and 0x65 both give 0x25, while 0x05 stays unchanged.
        return ((t & 0x60) != 0) ?
            (short) ((t & ~0x60) | 0x20) : t;
        }
    }
