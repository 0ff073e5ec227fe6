package formula;

import app.binary.CharBuffer;
import app.binary.LocalizedException;
import sheet.Book;
import sheet.CopyOptions;
import sheet.DefinedName;
import sheet.Worksheet;

/**
 * Token for a reference to a defined name, held either directly as m_definedName or through
 * m_externName. The supporting book of m_externSheet tells whether the name is resolved in a
 * loaded book or in an external one.
 */
public class NameRefToken extends ExternRefBase {

    /** 3D name reference. */
    public NameRefToken(ExternSheet es, DefinedName dn, ExternName exted, short tokType, int flags) {
        super(es, tokType, flags);
        m_definedName = dn;
        m_externName = exted;
    }

    /** 3D name reference. */
    public NameRefToken(SupBook sup, DefinedName dn, ExternName exted, short tokType, int flags) {
        this(sup.builder.addExternSheet(sup, -2, -2), dn, exted, tokType, flags);
    }

    /** Returns a copy that can be inserted into a different formula. */
    @Override // FormulaToken
    public FormulaToken clone(CopyOptions cr) {
        ExternSheet destSht = copyExternSheet(cr);
        DefinedName dn = null;
        ExternName exted = null;
        Book bk = cr.getDstBook();
        // Without a destination book the copy shares the same name objects as this token.
        if (bk == null) {
            // no destination book, just copy references
            dn = m_definedName;
            exted = m_externName;
        }
        else if (destSht.supBook.book == bk) {
            // copy within destination book
            if (m_externName == null) {
                dn = NameToken.copyDefinedName(m_definedName, cr);
            }
            else if (m_definedName != null && m_definedName.getBook() == bk) {
                dn = m_definedName;
            }
            else {
                // Sheet-level external names are looked up by their qualified form, for example
                // sheet "Data" and name "Rate" give "Data!Rate".
                String name = m_externName.name;
                if (m_externName.sheetIndex >= 0)
                    name = m_externSheet.supBook.getSheetName(m_externName.sheetIndex).text + '!' + name;
                dn = bk.findDefinedName(name);
                // A missing name is created empty and then looked up again. If that still yields no
                // name, an external name in the destination book is used instead.
                if (dn == null) {
                    try {
                        bk.setDefinedName(null, null, 0, 0, name, null, bk.getGroup()
                            .getBasicLocaleInfo(536870912), true);
                        dn = bk.findDefinedName(name);
                    }
                    catch (LocalizedException ld) {
                    }
                }
                if (dn == null) {
                    int xit = m_externName.sheetIndex;
                    if (xit != -1)
                        xit = destSht.supBook.findSheetIndex(m_externSheet.supBook.getSheetName(xit).text);
                    exted = destSht.supBook.getOrCreateName(bk.getGroup(), m_externName.name, xit);
                }
            }
        }
        else if (m_externName == null) {
            // copy to another book, use external reference
            exted = destSht.supBook.getOrCreateName(bk.getGroup(), m_definedName.getName(), (m_definedName.m_sheet != null)
                ? m_definedName.m_sheet.getSheetNumber() : -1);
        }
        else if (destSht.supBook != m_externSheet.supBook) {
            // another external book: look up the sheet again in the destination
            int xit = m_externName.sheetIndex;
            // A sheet index of -1 is kept as is; any other index is mapped to the destination book
            // by sheet name, because sheet positions can differ between books.
            if (xit != -1)
                xit = destSht.supBook.findSheetIndex(m_externSheet.supBook.getSheetName(xit).text);
            exted = destSht.supBook.getOrCreateName(bk.getGroup(), m_externName.name, xit);
        }
        else {
            // within same external book
            exted = m_externName;
        }
        // The token type and attributes carry over unchanged, so only the name binding differs
        // from this token.
        return new NameRefToken(destSht, dn, exted, getToken(), getAttributes());
    }

    /** Partially checks whether two EvalTokens are completely identical. */
    @Override // FormulaToken
    public boolean equals(FormulaToken zy) {
        if (!super.equals(zy))
            return false;
        // The cast is reached only after super.equals has accepted zy.
        NameRefToken ntok = (NameRefToken)zy;
        // Names compare by identity, not by text, so two tokens are equal only if they share the
        // same name object.
        if (m_externName == null)
            return (ntok.m_externName == null) && (m_definedName == ntok.m_definedName);
        return m_externName == ntok.m_externName;
    }

    /** Returns true for a defined name reference. */
    @Override // FormulaToken
    public boolean isNameToken() {
        return true;
    }

    /** Compute the value of the name in the given context. */
    public void evaluate(FormulaEvaluator cx) throws InterruptedException {
        // The cursor advances before any branch, so every exit path below continues with the next
        // token.
        cx.m_calcToken = m_next;
        SupBook sup = m_externSheet.supBook;
        boolean ext = m_externName != null;
        int six = ext ? m_externName.sheetIndex : m_definedName.getSheetNumber();
        DefinedName dn = ext ? m_externName.definedName : m_definedName;
        // The isEvaluatingName test stops a name that refers to itself, directly or indirectly,
        // from recursing.
        if (dn == null || dn.getFormula() == null || cx.isEvaluatingName(dn)) {
            if (!sup.addIn) {
                cx.evaluate((short)5);
            }
            else {
                AddinFunction func = m_externName.function;
                if (func != null)
                    cx.getPreIncVal().setValue(func);
                else
                    cx.evaluate((short)3);
            }
        }
        else {
            if (sup.addIn) {
                // An external name that has a formula yields its own name as text rather than a
                // computed value.
                cx.getPreIncVal().setText(m_externName.name);
            }
            else {
                Book bk = sup.book;
                Worksheet sht = cx.m_sheet;
                // A sheet-level name is evaluated on its own sheet. A book-level name from another
                // book uses that book's first sheet. Otherwise the calling sheet is used.
                if (six >= 0)
                    sht = bk.getSheetImpl(six);
                else if (bk != cx.getBook())
                    sht = bk.getSheetImpl(0);
                cx.evaluateName(dn, sht, isValueOperand());
            }
        }
    }

    /** Returns attributes and formatting rules for this token. */
    @Override // FormulaToken
    public int getFormulaFlags() {
        int flags = super.getFormulaFlags() | 0x100;
        // Names bound to an add-in function also take on that function's formula flags.
        if (m_externSheet.supBook.addIn) {
            AddinFunction af = m_externName.function;
            if (af != null)
                flags |= af.getFormulaFlags();
        }
        return flags;
    }

    /** Adds key features for this token to the formula hash. */
    @Override // FormulaToken
    public void hashCode(CompiledFormula cf) {
        super.hashCode(cf);
        // The hash uses the same name object that equals compares, which keeps the hash consistent
        // with equality.
        cf.addHash((m_externName == null) ? m_definedName.hashCode() : m_externName.hashCode());
    }

    /** Looks up the precedents of the referenced name. */
    @Override // FormulaToken
    public void look(FormulaEvaluator cx) throws InterruptedException {
        // As in evaluate, the cursor moves on before the lookup.
        cx.m_lookToken = m_next;
        SupBook sup = m_externSheet.supBook;
        if (!sup.addIn) {
            boolean ext = m_externName != null;
            int six = ext ? m_externName.sheetIndex : m_definedName.getSheetNumber();
            DefinedName dn = ext ? m_externName.definedName : m_definedName;
            if (dn != null) {
                if (dn.getFormula() != null && !cx.isEvaluatingName(dn)) {
                    Book bk = sup.book;
                    Worksheet sht = cx.m_sheet;
                    if (six >= 0)
                        sht = bk.getSheetImpl(six);
                    else if (bk != cx.getBook())
                        sht = bk.getSheetImpl(0);
                    cx.evaluateName(dn, sht, isValueOperand());
                }
                else if (dn.getLastChangeCount() > cx.m_iMaxChangeCount) {
                    cx.m_iMaxChangeCount = dn.getLastChangeCount();
                }
            }
        }
    }

    /**
     * Called to check whether token requires adjustments when copied within the same group. This is true when copying
     * between books and the referenced book is either the source or the destination book of the copy.
     */
    @Override // FormulaToken
    public boolean needsCopyWithinGroup(CopyOptions cr) {
        return cr.isCopyBetweenBooks()
            && ((m_externSheet.supBook.book == cr.getSrcBook()) || (m_externSheet.supBook.book == cr.getDstBook()));
    }

    /** Marks the referenced name as used. */
    @Override
    public void setUsed() {
        super.setUsed();
        // An external name takes precedence, mirroring the rule that one of the two fields is set.
        if (m_externName != null)
            m_externName.setUsedIndexFlag();
        else if (m_definedName != null)
            m_definedName.setUsedIndexFlag();
    }

    /** Appends the name, with its book and sheet prefix where needed. */
    @Override // FormulaToken
    public void unparse(CalcContext2 cx) {
        // The name goes into the buffer one past the current index. The external branch advances
        // m_iBuf itself to line up with it.
        CharBuffer buf = cx.m_bufs[cx.m_iBuf + 1];
        boolean ext = m_externName != null;
        DefinedName dn = ext ? m_externName.definedName : m_definedName;
        if (!m_externSheet.supBook.addIn) {
            int six = ext ? m_externName.sheetIndex : m_definedName.getSheetNumber();
            String sn = null;
            if (six >= 0)
                sn = ext ? m_externSheet.supBook.getSheetName(six).text : m_definedName.getBook().getSheet(
                    six).getName();
            // The book name is written when there is no sheet prefix or when the name's book
            // differs from the book being unparsed.
            String bn = (sn == null) || (m_externSheet.supBook.book != cx.book) ? m_externSheet.supBook.getName() : null;
            unparseExternPrefix(cx, bn, sn, null);
        }
        else
            cx.m_iBuf++;
        buf.append(ext ? m_externName.name : m_definedName.getName());
    }

    /** Writes this token to a formula. */
    public void write(FormulaWriterBase w) {
        // Stored indexes are one-based, so legacy index 0 is written as 1.
        int ri = (m_externName != null ? m_externName : m_definedName).getLegacyNewIndex();
        ri++;
        if (w.newFormat) {
            super.write(w);
            w.putWord(ri);
            w.putWord(0);
        }
        else {
            SupBook sup = m_externSheet.supBook;
            int xi = sup.getLegacyNewIndex();
            xi++;
            // For example, legacy book index 2 is written as 3 for another book and as -3 for the
            // writing book.
            if (sup.book == w.workbook)
                xi = -xi; // own book: negative index
            w.putOperandToken(getToken());
            w.putWord(xi);
            // The legacy layout is token, book word, 8 pad bytes, name word, then 12 pad bytes.
            // The reader depends on these exact offsets.
            w.padBytes(8);
            w.putWord(ri);
            w.padBytes(12);
        }
    }

    /** Either m_externName or m_definedName is not null. */
    public DefinedName m_definedName;
    public ExternName m_externName;

};
