/*
 * Ties formula tokens to a reference that is identified by an optional grouping name and a name,
 * both held as shared entries of the owning FormulaBuilder. copyToBook moves a reference into a
 * destination book's calc engine by looking up or adding the grouping, the name and the reference
 * itself in that engine's shared tables. Compiled formulas waiting on the reference sit in
 * pendingCells. resolve rewrites each matching token into cell or area tokens, or into an error
 * token when no regions are given. setUnresolvedToRefError rewrites them into a different error
 * token. The name getters first let the engine refresh its shared tables, then prefer a fixup
 * stored under the parser's legacy index.
 */
package formula;

import app.binary.CharBuffer;
import app.binary.CollationKey;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CellValue;
import app.binary.Ptg;
import app.binary.SparseArray;
import sheet.Book;
import sheet.CellRange2;
import sheet.CopyOptions;
import sheet.FormulaFixup;
import sheet.FormulaParser;
import sheet.NameResolver;
import sheet.RegionList;
import sheet.VirtualReference;

import com.selnotia.ss.CalcFieldValue;

/**
 * A shared virtual reference, identified by an optional grouping and a name.
 * Formula tokens point to it until it is resolved to cell ranges or set to a
 * reference error.
 */
public class NamedRef extends Ptg implements VirtualReference {
    /**
     * Null when the reference has no grouping; compare matches groupings and names by object
     * identity, so both must come from the same shared tables.
     */
    public SharedName m_grouping;
    public SharedName m_name;
    public FormulaBuilder m_calcEngine;

    public NamedRef(SharedName grouping, SharedName name, FormulaBuilder ce) {
        m_grouping = grouping;
        m_name = name;
        m_calcEngine = ce;
    }

    public NamedRef cloneSharedVRef(CopyOptions options) {
        return copyToBook(this, options);
    }

    /**
     * Returns the reference unchanged when there is no destination book, or when neither copy
     * condition holds; otherwise it returns an entry from the destination engine's shared
     * reference table.
     */
    static NamedRef copyToBook(NamedRef vref, CopyOptions options) {
        Book dstBook = options.getDstBook();
        if (dstBook != null) {
            FormulaBuilder ce = (FormulaBuilder) dstBook.getCalcEngine();
            // && binds tighter than ||, so this is: copy between calc engines, or (resolving data
            // extensions and copying between cells and no grouping).
            if (options.isCopyBetweenCalcEngines() || options.isResolvingDataExtensions() && options.isCopyBetweenCells() && vref.m_grouping == null) {
                SharedName grouping = null;
                if (vref.m_grouping != null) {
                    SharedName gLook = new SharedName(vref.m_grouping.m_stName);
                    grouping = (SharedName) ce.sharedGroupingTable.makeNew(gLook);
                    // When makeNew hands back the probe object itself, the table had no such entry
                    // before, so the engine's cached shared-grouping state is invalidated; the
                    // name branch below does the same for virtual names.
                    if (gLook == grouping)
                        ce.invalidateSharedGroupings();
                }
                SharedName name = null;
                if (vref.m_name != null) {
                    SharedName nLook = new SharedName(vref.m_name.m_stName);
                    name = (SharedName) ce.sharedVNameTable.makeNew(nLook);
                    if (nLook == name)
                        ce.invalidateSharedVirtualNames();
                }
                NamedRef clone = new NamedRef(grouping, name, ce);
                // makeNew may return an entry already in the table, so the result can be a
                // different object than clone.
                vref = (NamedRef) ce.sharedVRefTable.makeNew(clone);
            }

            // Fires for whatever vref ends up as, whether or not it was cloned into the
            // destination engine.
            if (options.isResolvingDataExtensions())
                ce.fireCreateVRef(vref);
        }
        return vref;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo ci) {
        return new NamedRef(m_grouping, m_name, m_calcEngine);
    }

    protected void sharedCopy(CopySource src, CopyInfo ci) {
    }

    /**
     * Only an equal/not-equal test: 0 when grouping and name are the same objects, otherwise 1,
     * never negative.
     */
    public int compare(CopySource src) {
        NamedRef other = (NamedRef) src;
        return m_grouping == other.m_grouping && m_name == other.m_name ? 0 : 1;
    }

    /**
     * Marks the shared grouping and name as used along with this token, so they are kept together
     * with it.
     */
    public void setUsed() {
        super.setUsed();
        if (m_grouping != null)
            m_grouping.setUsed();
        if (m_name != null)
            m_name.setUsed();
    }

    /**
     * Holds the CompiledFormula objects whose tokens point at this reference; resolve and
     * setUnresolvedToRefError each rewrite them and then clear the list, so a second call finds
     * nothing to do.
     */
    SparseArray pendingCells;
    boolean resolved;

    /**
     * Returns this in every case; with a null pendingCells nothing is changed.
     */
    public NameResolver resolve(RegionList regions) {
        if (pendingCells != null) {
            for (int i = pendingCells.getSize(); i-- > 0;) {
                CompiledFormula vbCellF = (CompiledFormula) pendingCells.getObject(i);
                for (FormulaToken pt = vbCellF.m_firstToken; pt != null; pt = pt.m_next) {
                    // 2464: normalized type of a token pointing to a virtual reference
                    if (OperandUtil.normalizeOperandType(pt.m_eToken) == 2464) {
                        if (((VirtualRefToken) pt).m_vref == this) {
                            FormulaToken ptFirst;
                            FormulaToken ptRPN;
                            if (regions != null && regions.getAreaCount() != 0) {
                                // Each new token keeps the 0x60 bits of the replaced token's type,
                                // so the operand class carries over to the area tokens.
                                ptFirst = ptRPN = createAreaToken(null, regions.getArea(0), pt.m_eToken & 0x60);
                                int areaCount = regions.getAreaCount();
                                for (int area = 1; area < areaCount; area++)
                                    ptRPN = createAreaToken(ptRPN, regions.getArea(area), pt.m_eToken & 0x60);
                                // With several areas the chain is A0 A1 J A2 J … (J = joining
                                // token type 16); for 3 areas that is 5 tokens, and the last J
                                // gets one more paren level.
                                if (areaCount > 1)
                                    ptRPN.setParens(ptRPN.getParens() + 1);
                            } else {
                                CellValue error = new CellValue();
                                error.setError((short) 1);
                                ptFirst = ptRPN = new EmptyToken(error, 0);
                            }
                            // pt moves to the last inserted token, so the scan resumes after the
                            // new chain rather than walking through it.
                            vbCellF.m_firstToken = TokenBuilder.replaceInChain(vbCellF.m_firstToken, pt, ptFirst, ptRPN);
                            pt = ptRPN;
                        }
                    }
                }
                // Sets the top flag bit and invalidates the formula so it is evaluated again with
                // the rewritten tokens.
                vbCellF.m_iFlags |= 0x80000000;
                vbCellF.invalidate();
            }
            pendingCells.clear();
            return this;
        }
        return this;
    }

    public void setUnresolvedToRefError() {
        if (pendingCells != null) {
            for (int i = pendingCells.getSize(); i-- > 0;) {
                CompiledFormula vbCellF = (CompiledFormula) pendingCells.getObject(i);
                for (FormulaToken pt = vbCellF.m_firstToken; pt != null; pt = pt.m_next) {
                    if (OperandUtil.normalizeOperandType(pt.m_eToken) == 2464) {
                        if (((VirtualRefToken) pt).m_vref == this) {
                            CellValue error = new CellValue();
                            error.setError((short) 4);
                            FormulaToken ptRPN = new EmptyToken(error, 0);
                            // The single error token takes over pt's successor before it is
                            // spliced into the chain in pt's place.
                            ptRPN.m_next = pt.m_next;
                            vbCellF.m_firstToken = TokenBuilder.replaceInChain(vbCellF.m_firstToken, pt, ptRPN);
                            pt = ptRPN;
                        }
                    }
                }
                vbCellF.m_iFlags |= 0x80000000;
                vbCellF.invalidate();
            }
            pendingCells.clear();
            return;
        }
    }

    /**
     * Creates a reference token for the range. When ptPrev is given, the new token
     * and a joining token are appended to it and the joining token is returned.
     */
    protected FormulaToken createAreaToken(FormulaToken ptPrev, CellRange2 range, int opClass) {
        // A single-cell range gets a RefToken of type 4|opClass; any other range gets an AreaToken
        // of type 5|opClass.
        FormulaToken pt = range.isSingleCell() ? (FormulaToken) new RefToken(range.getRow1(), range.getCol1(), false, false, (short) (4 | opClass), 0) : (FormulaToken) new AreaToken(range.getRow1(), range
                .getCol1(), range.getRow2(), range.getCol2(), false, false, false, false, (short) (5 | opClass), 0);
        if (ptPrev == null)
            return pt;
        // Links ptPrev → new token → new joining token and returns the joining token, so the
        // caller keeps appending after it.
        ptPrev.m_next = pt;
        (ptPrev = ptPrev.m_next).m_next = new FormulaToken((short) 16, 0);
        return ptPrev.m_next;
    }

    public CollationKey getGroupName(FormulaParser parser) {
        m_calcEngine.checkSharedGroupings();
        if (m_grouping == null)
            return null;
        // A null parser skips the fixup lookup and falls back to the stored name text.
        FormulaFixup fixup = parser != null ? m_grouping.m_objs[parser.getLegacyNewIndex()] : null;
        return fixup != null ? fixup.getUnparsedToken() : m_grouping.m_stName;
    }

    public CollationKey getVirtualName(FormulaParser parser) {
        m_calcEngine.checkSharedVirtualNames();
        if (m_name == null)
            return null;
        FormulaFixup fixup = parser != null ? m_name.m_objs[parser.getLegacyNewIndex()] : null;
        return fixup != null ? fixup.getUnparsedToken() : m_name.m_stName;
    }

    public FormulaFixup getParsedGrouping(FormulaParser parser) {
        m_calcEngine.checkSharedGroupings();
        // Unlike getGroupName, parser must be non-null whenever a grouping exists, since its index
        // is read without a check.
        return m_grouping != null ? m_grouping.m_objs[parser.getLegacyNewIndex()] : null;
    }

    /**
     * Always null here; no value is bound by name.
     */
    public CalcFieldValue getBoundValue(CharBuffer name) {
        return null;
    }

    public FormulaFixup getParsedVirtualName(FormulaParser parser) {
        m_calcEngine.checkSharedVirtualNames();
        return m_name != null ? m_name.m_objs[parser.getLegacyNewIndex()] : null;
    }
}
