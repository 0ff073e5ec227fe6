/*
 * Holds a parsed pivot formula with the name records it refers to, and renders it back to text
 * through the book's calc engine. Copying runs through sharedCopy, which clones the formula with
 * the copy options and takes the mapped copy of the name list. The nested Array keeps a typed view
 * of its sparse items so markFormulasUsed can flag each formula. Field ties a formula to a linked
 * pivot item and resolves names against that item's group. Item re-parses its own text when a name
 * record tied to a given item reports a name error.
 */
package pivot;

import sheet.Book;
import sheet.CopyOptions;
import sheet.Formula;
import sheet.FormulaEngine;
import sheet.SheetErrors;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.ClassLoaderUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

public abstract class FormulaBase extends SharedCopyable {
    private Formula formula;
    protected PivotNameRecord.Array nameList;
    /**
     * The copy constructor sets neither the formula nor the name list; both stay null until
     * sharedCopy fills them from the prototype.
     */
    protected FormulaBase(FormulaBase prototype, CopyInfo ai) {super(prototype, ai);}
    protected FormulaBase(Formula formula, PivotNameRecord.Array names) {
        this.formula = formula;
        nameList = names;
    }
    public void sharedCopy(CopySource source, CopyInfo ai) {
        FormulaBase prototype = (FormulaBase) source;
        super.sharedCopy(source, ai);
        // A null formula stays null. Otherwise it is cloned with ai cast to CopyOptions, so the
        // CopyInfo passed in must also be a CopyOptions or the cast throws.
        formula = prototype.formula != null ? prototype.formula.clone((CopyOptions) ai) : null;
        // The name list becomes whatever CopyUtil maps the prototype's list to within this copy
        // operation.
        nameList = (PivotNameRecord.Array) CopyUtil.getDstCopy(prototype.nameList, ai);
    }
    public Formula getFormula() {return formula;}
    protected void setFormula(Formula formula) {this.formula = formula;}
    /**
     * Assumes nameList is set; with a null list this throws NullPointerException.
     */
    public int getNameCount() {return nameList.getSize();}
    public PivotNameRecord getName(int i) {return nameList.getItem(i);}
    protected PivotNameRecord.Array getNames() {return nameList;}
    protected CharBuffer unparse2(RecordContext cb, CalcContext locale) {return unparseFormula(cb, locale, true);}
    protected CharBuffer unparseFormula(RecordContext cb, CalcContext locale, boolean fEqual) {
        // fEqual only decides whether the text starts with '='. unparse2 passes true; recalcNames
        // passes false so that the parser receives the bare expression.
        CharBuffer cbFormula = fEqual ? new CharBuffer('=') : new CharBuffer();
        Book book = cb.getPivotTable().getBook();
        // This object is stored on the record context before the engine call, so the context
        // handed to unparse carries this formula base.
        cb.setFormulaBase(this);
        cbFormula.append(book.m_cache.getCalcEngine().unparse(formula, book, cb, locale));
        return cbFormula;
    }
    /**
     * Renders with the book group's basic locale, not a caller-supplied one.
     */
    protected CharBuffer unparseBasic(RecordContext cb) {return unparse2(cb, cb.getPivotTable().getBook().getGroup().getBasicLocaleInfo());}
    public static class Array extends SparseArray {
        private FormulaBase[] items;
        public CopyableContainer newInstance(CopyInfo ai) {return new Array();}
        protected void setItems(Object[] array) {
            super.setItems(array);
            // Keeps a typed alias of the array given to the superclass; the cast throws unless the
            // array really is a FormulaBase[].
            items = (FormulaBase[]) array;
        }
        protected FormulaBase getItem(int index) {return items[index];}
        protected void markFormulasUsed() {
            // Every slot up to getSize must hold an item with a non-null formula, or this throws.
            for (int i = 0; i < getSize(); ++i)
                getItem(i).formula.setUsed();
        }
        /**
         * The Class for the element type is looked up once and cached in the static
         * formulaBaseClass for later arrays.
         */
        public Array() {super(formulaBaseClass == null ? (formulaBaseClass = ClassLoaderUtil.classForName("pivot.FormulaBase")) : formulaBaseClass);}
    }
    protected static class Field extends FormulaBase {
        private PivotItem linked;
        protected Field(Field prototype, CopyInfo ai) {super(prototype, ai);}
        protected Field(CellContainer linkedField, Formula formula, PivotNameRecord.Array names) {
            super(formula, names);
            setLinkedItem(linkedField);
        }
        public CopyableContainer sharedNewInstance(CopyInfo ai) {return new Field(this, ai);}
        public void sharedCopy(CopySource source, CopyInfo ai) {
            Field prototype = (Field) source;
            super.sharedCopy(source, ai);
            linked = (PivotItem) CopyUtil.getDstCopy(prototype.linked, ai);
        }
        public int compare(CopySource source, CopyInfo ai) {
            // The base comparison decides first; only a tie falls through to comparing the linked
            // items, which must both be non-null.
            int i = super.compare(source, ai);
            if (i == 0) {
                Field other = (Field) source;
                i = linked.compare(other.linked, ai);
            }
            return i;
        }
        protected PivotItem getLinkedItem() {return linked;}
        protected void setLinkedItem(PivotItem item) {linked = item;}
        /**
         * Resolves every name record against the linked item's group.
         */
        protected void refreshNames() {
            for (int i = 0; i < getNameCount(); ++i)
                getName(i).applyTo(linked.getGroup3());
        }
        protected CharBuffer getFieldName(RecordContext cb) {
            PivotTable2 pr = cb.getPivotTable();
            // The cache indexes are reset first; the linked item's legacy index then picks the
            // table field whose name is returned.
            pr.getCache().resetIndexes();
            return pr.getField(getLinkedItem().getLegacyNewIndex()).getName();
        }
    }
    protected static class Item extends FormulaBase implements DataItem.Data {
        protected Item(Item prototype, CopyInfo ai) {super(prototype, ai);}
        protected Item(Formula formula, PivotNameRecord.Array names) {super(formula, names);}
        public CopyableContainer sharedNewInstance(CopyInfo ai) {return new Item(this, ai);}
        public void sharedCopy(CopySource source, CopyInfo ai) {super.sharedCopy(source, ai);}
        protected void applyToNames(DataCache cache) {
            // Walks the names from last to first, applying each to the cache.
            for (int i = getNameCount(); --i >= 0; )
                nameList.getItem(i).applyTo(cache);
        }
        protected void recalcNames(PivotItem3 linked, RecordContext cb) {
            boolean fChanged = false;
            for (int i = 0; i < getNameCount(); ++i) {
                PivotNameRecord name = getName(i);
                // Only names that already report an error and whose item is the given linked item
                // count; any one match sets fChanged and triggers the re-parse below.
                if (name.isNameError() && name.getItem() == linked) {
                    fChanged = true;
                    name.setNameError(true);
                }
            }
            if (fChanged) {
                PivotTable2 pr = cb.getPivotTable();
                Book book = pr.getBook();
                CalcContext locale = book.getGroup().getBasicLocaleInfo();
                FormulaEngine engine = book.getCalcEngine();
                try {
                    // The formula is unparsed without '=' in the basic locale and parsed back to
                    // replace the current formula. If parsing throws SheetErrors, the previous
                    // formula is kept.
                    setFormula(engine.parse(unparseFormula(cb, locale, false), book, cb, null, locale));
                } catch (SheetErrors errors) {} // parse errors are ignored
            }
        }
    }
    static Class formulaBaseClass;
}
