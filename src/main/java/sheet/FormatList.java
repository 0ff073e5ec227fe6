/*
 * Keeps a book's table of CellStyle objects, found and added through ItemArray's makeNew. Index 15
 * is special: setFormat and add copy the incoming style into one shared scratch style and store
 * that instead. getMergedFormat and withLocked return table variants that differ from a style in
 * one flag. Each variant is cached on the source style in dstCopy or dstValueCache, and compact
 * clears those caches.
 */
package sheet;

import app.binary.CopySource;
import app.binary.ItemArray;

public class FormatList extends ItemArray
{
    /**
     * Typed reference to the backing array that setItems stores. Reads through it do not check the
     * 0x8000 bit.
     */
    CellStyle[] formats;
    CellStyle scratch;
    Book add;
    static Class formatClass;
    
    FormatList(final Book add) {
        super((FormatList.formatClass != null) ? FormatList.formatClass : (FormatList.formatClass = classLiteral("sheet.CellStyle")));
        this.scratch = new CellStyle();
        this.add = add;
    }
    
    protected void setItems(final Object[] items) {
        super.setItems(items);
        this.formats = (CellStyle[])items;
    }
    
    final CellStyle getScratch() {
        return this.scratch;
    }
    
    public void setFormat(final int i, final CellStyle fmt) {
        this.setFormat(i, fmt, this.add.getNullCopyInfo());
    }
    
    public void setFormat(final int i, CellStyle fmt, final CopyOptions copyInfo) {
        // slot 15 is backed by the shared scratch format
        if (i == 15) {
            try {
                this.scratch.copy(fmt, copyInfo);
                fmt = this.scratch;
            }
            catch (Throwable t) {}
        }
        super.setObject(i, fmt);
    }
    
    public int add(Object o) {
        // When the list already holds 15 items, the scratch copy is what gets added, to match
        // setFormat's slot 15.
        if (this.getSize() == 15) {
            try {
                this.scratch.copy((CopySource)o, this.add.getNullCopyInfo());
                o = this.scratch;
            }
            catch (Throwable t) {}
        }
        return super.add(o);
    }
    
    final CellStyle getFormatAt(final int n) {
        return this.formats[n];
    }
    
    // indices with bit 0x8000 set fall back to format 0
    final CellStyle getFormatSafe(final int n) {
        return this.formats[(n & 0x8000) == 0 ? n : 0];
    }
    
    /**
     * Only the opposite merge value ever needs a variant, so a single cache field is enough. For
     * example, a style with merge false and b = true is cloned, the clone gets true, the result is
     * found in or added to the table through makeNew, and it is stored in dstCopy. The next call
     * returns the cached copy.
     */
    final CellStyle getMergedFormat(final CellStyle fmt, final boolean b) {
        if (fmt.m_bMergeCells == b) {
            return fmt;
        }
        CellStyle copy1 = fmt.dstCopy;
        if (copy1 == null) {
            final CellStyle fmt2 = (CellStyle)fmt.clone(this.add.getNullCopyInfo());
            fmt2.m_bMergeCells = b;
            copy1 = (fmt.dstCopy = (CellStyle)this.makeNew(fmt2));
        }
        return copy1;
    }
    
    /**
     * Returns the variant with the locked flag set to locked and caches it in dstValueCache.
     * Styles that already have it are returned as they are.
     */
    final CellStyle withLocked(final CellStyle fmt, final boolean locked) {
        if (fmt.m_bLocked == locked) {
            return fmt;
        }
        CellStyle copy1 = fmt.dstValueCache;
        if (copy1 == null) {
            final CellStyle fmt2 = (CellStyle)fmt.clone(this.add.getNullCopyInfo());
            fmt2.m_bLocked = locked;
            copy1 = (fmt.dstValueCache = (CellStyle)this.makeNew(fmt2));
        }
        return copy1;
    }
    
    /**
     * The format of the table equal to fmt, which is added when there is none; its index, or the
     * format itself.
     */
    final int makeNewIndex(final CellStyle fmt) {
        return this.find(this.makeNew(fmt));
    }

    final CellStyle getOrAdd(final CellStyle fmt) {
        return (CellStyle)this.makeNew(fmt);
    }

    final CellStyle intern(final CellStyle fmt) {
        return (CellStyle)this.makeNew(fmt);
    }

    /**
     * After the base compaction, the variant caches are cleared on every remaining format. A
     * cached variant may have been removed or moved, so it could no longer be trusted.
     */
    public void compact(int i) {
        super.compact(i);
        i = this.getSize();
        while (i-- > 0) {
            final CellStyle fmt = this.formats[i];
            fmt.dstValueCache = null;
            fmt.dstCopy = null;
        }
    }
    
    /**
     * A missing class becomes a NoClassDefFoundError that carries the lookup failure as its cause.
     */
    static Class classLiteral(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
