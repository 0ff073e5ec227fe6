package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import sheet.CopyOptions;
import sheet.Formula;

import java.util.Arrays;

/**
 * Builds a token chain from first to last. tokenList acts as an operand stack whose top is
 * tokenIndex; each slot holds the last token of one operand. gotoStack holds jumps whose target is
 * the next token appended.
 */
public class TokenBuilder extends OperandUtil {

    /**
     * Constructs a TokenBuilder object.
     * 
     * @param fb the associated FormulaBuilder.
     */
    public TokenBuilder(FormulaBuilder fb) {
        factory = fb;
    }

    /** Not supported for token builders. */
    public final CopyableContainer newInstance(final CopyInfo cr) {
        throw new UnsupportedOperationException();
    }

    /** Not supported for token builders. */
    public final void copy(final CopySource srcOb, final CopyInfo cr) {
        throw new UnsupportedOperationException();
    }

    /** Finishes the current token sequence and returns the shared formula. */
    public Formula finishTokens() {
        CompiledFormula ef = pendingFormula;
        if (ef != null)
            pendingFormula = null;
        else
            ef = new CompiledFormula();
        ef.m_firstToken = first;
        ef.analyze();
        finishCount++;
        if ((ef.m_iFlags & 0x10000) != 0)
            ef = new CopyIndexTable(factory, ef);
        CompiledFormula cf = factory.shareFormula(ef);
        // shareFormula returned an existing equal formula. This instance is then emptied and kept
        // so the next finishTokens call reuses it instead of allocating.
        if (cf != ef) {
            // an equal formula already exists; keep this instance for reuse
            pendingFormula = ef;
            ef.m_iHash = 0;
            ef.m_firstToken = null;
        }
        first = null;
        last = null;
        // Clearing both arrays drops their references to this formula's tokens, while the arrays
        // themselves are kept for reuse.
        Arrays.fill(gotoStack, null);
        Arrays.fill(tokenList, null);
        return cf;
    }

    /** Starts tokens sequence, for relative or absolute formula content. */
    public void startTokens(boolean relative, boolean baseFormat) {
        startTokens(relative);
    }

    /** Starts tokens sequence, for relative or absolute formula content. */
    public void startTokens(boolean r) {
        // The arrays are allocated once and reused across sequences. Each start only resets the
        // indexes.
        if (tokenList == null) {
            gotoStack = new GotoToken[10];
            tokenList = new FormulaToken[10];
        }
        gotoTop = -1;
        tokenIndex = -1;
        relative = r;
        // Relative sequences begin with an AreaRef head token; absolute sequences begin empty.
        first = r ? new AreaRef() : null;
        last = first;
    }

    /** Appends new token to list and updates the branch stack, if needed. */
    protected void appendToken(final FormulaToken tok, final int delta) {
        try {
            if (last != null)
                last.m_next = tok;
            else
                first = tok;
            last = tok;
            // delta is the net stack effect: +1 for an operand and 1-n for an n-operand item. For
            // example, a binary operator with operands at slots 3 and 4 lands in slot 3.
            if ((tokenIndex += delta) >= tokenList.length) {
                tokenList = (FormulaToken[])checkSize(FormulaToken.class, tokenList, tokenIndex + 1, tokenIndex / 2);
            }
            tokenList[tokenIndex] = tok;
            // Every pending jump targets the token just appended, and the pending stack is left
            // empty.
            while (gotoTop >= 0)
                gotoStack[gotoTop--].m_goto = tok;
        }
        catch (Throwable t) {
        }
    }

    /** Appends a cell matrix token to the token list. */
    protected void appendNameRef(final CellMatrix mr, boolean nan, short fl, int ra) {
        appendToken(new CellMatrixToken(mr, nan, fl, ra), 1);
    }

    /** Appends a copy of a CellValue to the token list. */
    public void putTokenValue(final CellValue pc, final int ra) {
        appendToken(new EmptyToken(pc, ra), 1);
    }

    /** Appends a function pair token after coercing its arguments. */
    protected void appendFuncPair(final int nArgs, final int ra) {
        AddinFunction af = AddinFunction.getFunc(4);
        coerceArgs(af, nArgs);
        appendToken(new FuncPairToken(nArgs, ra), 1 - nArgs);
    }

    /** Appends a goto marker. */
    protected void pushMarker() {
        appendToken(new GotoToken(), 1);
    }

    /** Appends a short-circuit marker. */
    protected void pushEnd() {
        appendToken(new ShortCircuitToken(), 1);
    }

    /** Appends a block marker. */
    protected void pushBlock() {
        appendToken(new BlockToken(), 1);
    }

    /** Appends a global token. */
    protected void appendGlobal(short tokType, int fnum, int ra) {
        appendToken(new GlobalToken(tokType, fnum, ra), 1);
    }

    /** Appends a numeric operand token. */
    protected void appendNumOperand(int n, int ra) {
        appendToken(new GlobalToken(n, (short)2176, ra), 1);
    }

    /** Appends a cell reference token to the token list. */
    protected void appendLiteral(final int rrOff, final int rcOff, final boolean rAbs, final boolean cAbs,
        final short tokType, final int ra) {
        appendToken(new RefToken(rrOff, rcOff, rAbs, cAbs, tokType, ra), 1);
    }

    /** Appends a sub-range token to the token list. */
    protected void appendArea(final int rrOff1, final int rcOff1, final int rrOff2, final int rcOff2,
        final boolean rAbs1, final boolean cAbs1, final boolean rAbs2, final boolean cAbs2, final short tokType,
        final int ra) {
        appendToken(new AreaToken(rrOff1, rcOff1, rrOff2, rcOff2, rAbs1, cAbs1, rAbs2, cAbs2, tokType, ra), 1);
    }

    /**
     * Appends an external cell reference token to the token list.
     * 
     * @param es the external sheet of the reference.
     * @param tokType Type of token.
     * @param ra Byte address.
     */
    protected void appendExternRef(final ExternSheet es, int tx, int ty, final boolean rAbs, final boolean cAbs,
        final short tokType, final int ra) {
        appendToken(new ExternRefToken(es, tx, ty, rAbs, cAbs, tokType, ra), 1);
    }

    /**
     * Appends an external sub-range token to the token list.
     * 
     * @param es the external sheet of the sub-range.
     * @param tokType Type of token.
     * @param ra Byte address.
     */
    protected void appendExternArea(final ExternSheet es, int tx, int ty, final int rx, final int sy,
        final boolean rAbs1, final boolean cAbs1, final boolean rAbs2, final boolean cAbs2, final short tokType,
        final int ra) {
        appendToken(new ExternAreaToken(es, tx, ty, rx, sy, rAbs1, cAbs1, rAbs2, cAbs2, tokType, ra), 1);
    }

    /** Appends internal function call to the tokens being built. */
    protected void appendFunc(int fnum, short tokType, int ra) {
        AddinFunction af = AddinFunction.getFunc(fnum);
        if (af.variadic) {
            // Variadic functions are routed through the call path with their minimum argument
            // count and the next token type.
            appendFuncCall(fnum, af.m_nMinArgs, (short)(tokType + 1), ra);
        }
        else {
            short aggType = coerceArgs(af, af.m_nMinArgs);
            appendToken(af.special ? (FormulaToken)new ExtFuncToken(af, tokType, ra) : (FormulaToken)new FuncToken(
                af, tokType, ra), 1 - af.m_nMinArgs);
            last.setTokenType(aggType);
        }
    }

    /** Appends internal function call to the tokens being built. */
    protected void appendFuncCall(int tok, final int nat, short tokType, final int ra) {
        FuncCallToken real = null;
        AddinFunction af = AddinFunction.getFunc((tok));
        if (af.m_eFuncNum == 255)
            tokType = (short)((tokType & ~0x60) | 0x40);
        // With a wrong argument count nothing is appended and the stack is unchanged.
        if (nat < af.m_nMinArgs || nat > af.maxArgs)
            return; // bad arity
        real = af.special ? (tok != 4) ? (FuncCallToken)new SpecialFuncCallToken(af, nat, tokType, ra)
            : (FuncCallToken)new FuncPairToken(nat, ra) : new FuncCallToken(af, nat, tokType, ra);

        // setup for `special functions`
        if (tok == 1 && tokenList[tokenIndex - 2] instanceof GotoToken) {
            ShortCircuitToken entry;
            GotoToken fexit;
            GotoToken kexit;
            FormulaToken third;
            if (nat == 3) { // `if with 3 args`
                entry = (ShortCircuitToken)tokenList[tokenIndex - 4];
                fexit = (GotoToken)tokenList[tokenIndex - 2];
                kexit = (GotoToken)tokenList[tokenIndex - 0];
                third = tokenList[tokenIndex - 5];
                // In an array formula, or for an aggregate condition (the test that coerceOperands
                // applies), the jumps take the array mode: the call takes each element.
                if (relative || (third.getTokenType() == 1) || (third.getTokenType() == 3)) {
                    coerceAggArgs(af, nat);
                    entry.role = GotoToken.ROLE_FIRST;
                    fexit.role = GotoToken.ROLE_JOIN;
                    kexit.role = GotoToken.ROLE_ARG;
                    entry.mode = fexit.mode = kexit.mode = GotoToken.arrayMode;
                    real.setTokenType((short)1);
                }
                appendToken(real, -5);
                // The entry jumps to the first token after the first exit, which is the start of
                // the last argument.
                entry.m_goto = fexit.m_next;
                // These exits are pushed after the call is appended, so they are patched to the
                // token that follows the call.
                addGoto(kexit);
                addGoto(fexit);
            }
            else {
                // The two-argument layout is: condition at -3, entry at -2, argument at -1, exit
                // at 0.
                entry = (ShortCircuitToken)tokenList[tokenIndex - 2];
                kexit = (GotoToken)tokenList[tokenIndex - 0];
                third = tokenList[tokenIndex - 3];
                if (relative || (third.getTokenType() == 1) || (third.getTokenType() == 3)) {
                    coerceAggArgs(af, nat);
                    entry.role = GotoToken.ROLE_FIRST;
                    kexit.role = GotoToken.ROLE_SKIP;
                    entry.mode = kexit.mode = GotoToken.arrayMode;
                    real.setTokenType((short)1);
                }
                appendToken(real, -3);
                addGoto(entry);
                addGoto(kexit);
                entry.negated = true;
            }

        }
        // a choose that another writer gives without its jump table is a plain call
        else if (tok == 100 && tokenIndex >= 2 * (nat - 1)
            && tokenList[tokenIndex - 2 * (nat - 1)] instanceof BlockToken) {
            // For nat 3 (cases 2), counted from the old top: condition at -5, block at -4, exits
            // at -2 and 0. The loop reads slots -4, -2 and 0 and pushes cases+1 jumps.
            int cases = nat - 1;
            BlockToken entry = (BlockToken)tokenList[tokenIndex - 2 * cases];
            FormulaToken third = tokenList[tokenIndex - 2 * cases - 1];
            if (relative || (third.getTokenType() == 1) || (third.getTokenType() == 3)) {
                coerceAggArgs(af, nat);
                entry.kind = GotoToken.ROLE_END;
                real.setTokenType((short)1);
            }
            appendToken(real, -2 * cases - 1);
            entry.m_tokens = new FormulaToken[cases];
            for (int idx = 0;;) {
                GotoToken exit = (GotoToken)tokenList[tokenIndex + (idx * 2) + 1];
                addGoto(exit);
                if (idx > 0 && entry.kind != GotoToken.ROLE_DEFAULT) {
                    // non-default
                    exit.role = (short)idx;
                    exit.mode = GotoToken.arrayMode;
                }
                if (idx == cases)
                    break;
                // Each case start is the token after the previous exit; the first case starts
                // right after the block.
                entry.m_tokens[idx++] = exit.m_next;
            }
        }
        else {
            tokType = coerceArgs(af, nat);
            appendToken(real, 1 - nat);
            last.setTokenType(tokType);
        }
    }

    /** Appends named operand to the tokens being built. */
    protected void appendOp(final NamedRef nr, final short tokType, final int ra) {
        appendToken(new VirtualRefToken(nr, tokType, ra), 1);
    }

    /** Appends operator token to the token list. */
    protected void appendRawToken(short tokType, int ra, int delta) {
        appendToken(new FormulaToken(tokType, ra), delta);
    }

    /** Coerces the operand types of an operator and returns its token type. */
    protected short coerceOperands(final OperatorToken oz) {
        final int nArgs = oz.getOperandCount();
        short byteVal = 0;
        byte aggMask = 1;
        for (int iArg = 0; iArg < nArgs; iArg++) {
            // Operands are counted from the top of the stack, so iArg 0 is the last operand.
            final FormulaToken val = tokenList[tokenIndex - iArg];
            short tokType = val.getOperandType();
            if (oz.arrayOperator) {
                if ((tokType == 64) || ((tokType == 96) && val.isReference()))
                    tokType = 32;
            }
            else {
                if (tokType == 32)
                    tokType = 64;
                if (tokType == 64 && relative)
                    tokType = 96;
                switch (val.getTokenType()) {
                    case 3:
                    case 1:
                        // aggMask is never shifted, so any one qualifying operand makes the result
                        // 3.
                        byteVal |= aggMask;
                        break;
                    case 2:
                        if (relative)
                            byteVal |= aggMask;
                        break;
                }
            }
            // Only operands whose type actually changed are written back.
            if (tokType != val.getOperandType())
                setOperandType(val, tokType);
        }
        // Array operators always yield 2, whatever their operands are.
        return oz.arrayOperator ? (short)2 : (byteVal != 0) ? (short)3 : (short)0;
    }

    /** Coerces function arguments and returns the token type of the call. */
    protected short coerceArgs(AddinFunction af, final int nat) {
        // Functions with no aggregate argument and aggregateType 0 only derive their type from the
        // arguments; no tokens are rewritten.
        if (!af.isAnyAggregateArg() && af.aggregateType == 0) {
            short byteVal = 0;
            byte aggMask = 1;
            for (int iArg = 0; iArg < nat; iArg++) {
                switch (tokenList[tokenIndex - iArg].getTokenType()) {
                    case 3:
                    case 1:
                        byteVal |= aggMask;
                        break;
                    case 2:
                        if (relative)
                            byteVal |= aggMask;
                        break;
                }
            }
            return (byteVal != 0) ? (short)3 : (short)0;
        }
        for (int iArg = 0; iArg < nat; iArg++) {
            // xi is the slot just below argument iArg. val is that argument's first token (the
            // chain head when xi < 0), and cp is its last token. For example, nat 2 with
            // tokenIndex 5 reads slots 3 and 4 for the first argument.
            final int xi = tokenIndex - nat + iArg;
            final FormulaToken val = (xi < 0) ? first : tokenList[xi].m_next;
            final FormulaToken cp = tokenList[xi + 1];
            final boolean isAgg = af.getAggregate(iArg + 1);
            // an argument that is an array takes its references and the values of its operators
            // as arrays
            for (FormulaToken t = val; af.arrayArgs && t != null && t != cp.m_next; t = t.m_next)
                if (t.getOperandType() == 64 || t == cp && t.getOperandType() == 32)
                    setOperandType(t, (short)96);
            if (val != null) {
                if (val.getTokenType() == 3) {
                    if (isAgg) {
                        LineStyle rf = new LineStyle(val.getAddress());
                        // replaceInChain must run first: it copies val's successor into rf and
                        // redirects predecessors to rf. rf then links back to val, which inserts
                        // rf just before val.
                        first = replaceInChain(first, val, rf);
                        val.m_next = rf.m_next;
                        rf.m_next = val;
                        val.setTokenType((short)1);
                    }
                    else
                        val.setTokenType((short)0);
                }
                if (val != cp) {
                    final FormulaToken last = val.m_next;
                }
            }
        }
        return (short)af.aggregateType;
    }

    /** Coerces the arguments of a short-circuit function call. */
    protected short coerceAggArgs(AddinFunction af, final int nat) {
        for (int iArg = 0; iArg < nat; iArg++) {
            // Short-circuit arguments alternate with marker tokens, so each argument takes two
            // slots. With nat 3, xi is -6, -4 and -2 relative to the top. This is called before
            // the call token is appended.
            final int xi = tokenIndex - nat * 2 + iArg * 2;
            final FormulaToken val = (xi < 0) ? first : tokenList[xi].m_next;
            final FormulaToken cp = tokenList[xi + 1];
            final boolean isAgg = af.getAggregate(iArg + 1);
            if (val != null) {
                if (val.getTokenType() == 3) {
                    if (isAgg) {
                        LineStyle rf = new LineStyle(val.getAddress());
                        first = replaceInChain(first, val, rf);
                        val.m_next = rf.m_next;
                        rf.m_next = val;
                        val.setTokenType((short)1);
                    }
                    else
                        val.setTokenType((short)0);
                }
                if (val != cp) {
                    final FormulaToken last = cp.m_next;
                }
            }
        }
        return 0;
    }

    /** Wraps every reference-type token of the current chain as an aggregate. */
    protected void wrapAggregates() {
        // rf is inserted before ozp, so the walk continues after ozp and never revisits the new
        // token.
        for (FormulaToken ozp = first; ozp != null; ozp = ozp.m_next) {
            if (ozp.getTokenType() == 3) {
                LineStyle rf = new LineStyle(ozp.getAddress());
                first = replaceInChain(first, ozp, rf);
                ozp.m_next = rf.m_next;
                rf.m_next = ozp;
                ozp.setTokenType((short)1);
            }
        }
    }

    /** Wraps reference-type tokens of a formula in a copy and shares the result. */
    protected CompiledFormula wrapAggregatesIn(CompiledFormula cf) {
        for (FormulaToken ozp = cf.m_firstToken; ozp != null; ozp = ozp.m_next) {
            if (ozp.getTokenType() == 3) {
                // The original shared formula is never modified; its copy is wrapped and then
                // shared.
                cf = cf.copyFormula(new CopyOptions());
                first = cf.m_firstToken;
                wrapAggregates();
                cf.m_firstToken = first;
                // first was borrowed for wrapAggregates and is reset so it does not hold the
                // copied chain.
                first = null;
                cf = factory.shareFormula(cf);
            }
        }
        return cf;
    }

    /** Changes the operand type. */
    protected void setOperandType(final FormulaToken rc, short opType) {
        rc.setOperandType((short)opType);
    }

    /** Coerces operands and appends operator token to the list. */
    protected void appendToken(final OperatorToken oz, final int ra) {
        final short tokType = coerceOperands(oz);
        appendRawToken(oz.m_eOpToken, ra, 1 - oz.getOperandCount());
        last.setTokenType(tokType);
    }

    /** Some parens have not been optimized out. */
    protected void incParens() {
        // The count goes on the most recently appended token.
        last.setParens(last.getParens() + 1);
    }

    /* ---------------------------------------------------------------- */

    /** Replaces all occurances of `from` with `to`, which is assumed to be unchained. */
    protected void replaceToken(final FormulaToken from, final FormulaToken to) {
        to.m_next = from.m_next;
        for (FormulaToken ozp = first; ozp != null; ozp = ozp.m_next)
            ozp.replaceToken(from, to);
        if (first == from)
            first = to;
        if (last == from)
            last = to;
        for (int it = tokenIndex + 1; it-- > 0;) {
            if (tokenList[(it)] == from)
                tokenList[(it)] = to;
        }
    }

    /**
     * Replaces all occurances of `from` with `to`, and chains `tz` to "from.m_next"
     * 
     * @return the new head of the overall list
     */
    protected static FormulaToken replaceInChain(FormulaToken ozp, final FormulaToken from, final FormulaToken to,
        final FormulaToken tz) {
        // Only tz is linked to from's successor; to is substituted but not chained here.
        tz.m_next = from.m_next;
        for (FormulaToken it = ozp; it != null; it = it.m_next)
            it.replaceToken(from, to);
        // The head changes only when it was the token being replaced.
        return (ozp != from) ? ozp : to;
    }

    /**
     * Replaces all occurances of `from` with `to`, and chains `to` to "from.m_next".
     * 
     * @return the new head of the overall list
     */
    protected static FormulaToken replaceInChain(FormulaToken ozp, final FormulaToken from, final FormulaToken to) {
        to.m_next = from.m_next;
        for (FormulaToken it = ozp; it != null; it = it.m_next)
            it.replaceToken(from, to);
        return (ozp != from) ? ozp : to;
    }

    /* ---------------------------------------------------------------- */

    /** Adds a pending GotoToken for this block. */
    protected void addGoto(final GotoToken zj) {
        try {
            // gotoTop is incremented first, so the array grows exactly when the new top would fall
            // past its end.
            if (++gotoTop == gotoStack.length) {
                gotoStack = (GotoToken[])checkSize(GotoToken.class, gotoStack, gotoTop + 1, gotoTop / 2);
            }
            gotoStack[gotoTop] = zj;
        }
        catch (Throwable t) {
        }
    }

    /** Spare formula instance reused by the next finishTokens call. */
    protected CompiledFormula pendingFormula;
    public TokenBuilder m_next;
    FormulaBuilder factory;
    protected int finishCount;
    /**
     * Top slot of tokenList; -1 means the stack is empty.
     */
    protected int tokenIndex;
    /**
     * Top slot of gotoStack; -1 means no jumps are pending.
     */
    protected int gotoTop;
    protected boolean relative;
    protected FormulaToken first, last;
    protected FormulaToken[] tokenList;
    protected GotoToken[] gotoStack;

}// TokenBuilder
