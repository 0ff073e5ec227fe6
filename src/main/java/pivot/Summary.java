/*
 * Represents one data-area entry that summarizes a source field, holding its summary function,
 * number format index, base field and item settings, and value format, and deriving its display
 * name. Most item operations such as formulas, visibility and detail throw
 * UnsupportedFeatureException, and placement checks allow only the data area. A copy is built by
 * sharedNewInstance against the copy of the source field, then sharedCopy brings over listeners,
 * settings and mapped base references. Listeners receive onSummaryRemoved when fireSummaryRemoved
 * runs, and the API view is created on first request.
 */
package pivot;

import app.binary.ClassLoaderUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.FormatFlag;
import app.binary.ItemArray;
import app.binary.ListenerSource;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.ResourceBase;
import app.binary.UnsupportedFeatureException;

import java.util.EventListener;
import java.util.EventObject;

public class Summary extends PivotField implements PivotItem2, ListenerSource {
    private final PivotFieldImpl sourceField;
    private short function;
    private int formatIndex;
    private int baseItemOption;
    private final PivotData dataArea;
    private PivotFieldImpl baseField;
    private PivotFieldItem baseItem;
    private FormatFlag valueFormat;
    private int valueFormatIndex;
    private final ListenerList listeners = new ListenerList();
    private transient API api;
    protected Summary(PivotFieldImpl sum) {
        // A source field with a single summary starts with function 1, any other with 0; the
        // format index starts at 0 and the name is null.
        this(sum, sum.isSingleSummary() ? (short) 1 : (short) 0, 0, null);
        setDeleteNoCheck(true);
    }
    protected Summary(PivotFieldImpl sum, short function, int formatIndex, CharBuffer name) {
        super(sum.getPivotTable(), name);
        sourceField = sum;
        dataArea = sum.getPivotTable().getDataArea();
        this.function = function;
        this.formatIndex = formatIndex;
        // Fields with a calc base take their value format from the table; all others use the
        // book's default value format.
        valueFormat = sum.hasCalcBase() ? getPivotTable().valueFormatOf(sum) : getPivotTable().getBook().getDefaultValueFormat();
    }
    public CopyableContainer sharedNewInstance(CopyInfo ai) {
        // Built from the source field's copy through the one-argument constructor, so function and
        // format index hold initial values until sharedCopy overwrites them.
        return new Summary((PivotFieldImpl) sourceField.getDstCopy(ai));
    }
    public void sharedCopy(CopySource source, CopyInfo ai) {
        Summary prototype = (Summary) source;
        listeners.copy(prototype.listeners, ai);
        function = prototype.function;
        formatIndex = prototype.formatIndex;
        baseItemOption = prototype.baseItemOption;
        super.sharedCopy(source, ai);
        // Each base reference and the value format stay null when null in the prototype; otherwise
        // they are replaced by their copies in this copy operation.
        baseField = prototype.baseField != null ? (PivotFieldImpl) prototype.baseField.getDstCopy(ai) : null;
        baseItem = prototype.baseItem != null ? (PivotFieldItem) prototype.baseItem.getDstCopy(ai) : null;
        valueFormat = prototype.valueFormat != null ? (FormatFlag) prototype.valueFormat.getDstCopy(ai) : null;
    }
    protected CharBuffer buildName(boolean asSource) {
        CharBuffer cb = super.getName();
        // In source form or for a classic copy source an explicit name is kept as is, and only a
        // missing name is built by the data area from the sum field and function.
        if (asSource || getPivotTable().getCopySource().isClassic()) {
            if (cb == null)
                cb = getPivotTable().getDataArea().buildName(getSum(), getFunction(), cb);
        } else {
            // Otherwise a missing name falls back to the source field's name. A custom name that
            // matches the text format 0 produces from the source name b is reported as b itself,
            // so a name equal to that default caption shows as the plain source name.
            CharBuffer b = sourceField.getName();
            if (cb == null)
                cb = b;
            else {
                CharBuffer f = new CharBuffer(ResourceBase.formatString(getPivotTable().getFormatByIndex((short) 0), b.toString()));
                cb = cb.compare(getGroup(), f, true) == 0 ? b : cb;
            }
        }
        return cb;
    }
    public CharBuffer getName() {return buildName(false);}
    public static class Array extends ItemArray {
        private Summary[] items;
        protected CopyableContainer sharedNewInstance(CopyInfo ai) {return new Array();}
        protected void setItems(Object[] array) {
            super.setItems(array);
            items = (Summary[]) array;
        }
        protected Summary getItem3(int i) {return items[i];}
        protected int indexOfName(CharBuffer name) {
            LockGroup gc = null;
            // Scans from the last item down, so the highest matching index wins; returns -1 for an
            // empty array or no match. The lock group comes once from the first item visited.
            for (int i = getSize(); --i >= 0; ) {
                Summary sum = getItem3(i);
                if (gc == null)
                    gc = sum.getSum().getPivotTable().group();
                CharBuffer b = sum.buildName(true);
                if (b.compare(gc, name, true) == 0)
                    return i;
            }
            return -1;
        }
        public Array() {super(summaryClass != null ? summaryClass : (summaryClass = ClassLoaderUtil.classForName("pivot.Summary")));}
    }
    protected short getFunction() {return function;}
    protected void setFunction(short function) throws PivotSubtotalException {
        // While the cache holds any calculated formula, function 2 and every function from 7 up
        // are rejected. For example, with one formula, setFunction(7) throws and leaves the
        // function unchanged, while 0, 1 or 3 to 6 are stored.
        if (sourceField.getPivotTable().getCache().getFormulaCount() > 0 &&
                (function == 2 || function >= 7))
            throw new PivotSubtotalException(PivotSubtotalException.eNoComplexSummariesAndCalcItems);
        this.function = function;
    }
    protected int getFormatIndex() {return formatIndex;}
    protected void setFormatIndex(int formatIndex) {this.formatIndex = formatIndex;}
    protected PivotFieldImpl getBaseField() {return baseField;}
    protected void setBaseField(PivotFieldImpl field) {baseField = field;}
    protected int getBaseItemOption() {return baseItemOption;}
    protected void setBaseItemOption(int newOption) {
        // A negative option also drops the base item; a zero or positive option keeps it.
        if ((baseItemOption = newOption) < 0)
            baseItem = null;
    }
    protected PivotFieldItem getBaseItem() {return baseItem;}
    protected void setBaseItem(PivotFieldItem item) {
        baseItem = item;
        // Setting a non-null base item resets the option to 0; clearing it with null leaves the
        // option unchanged.
        if (baseItem != null)
            baseItemOption = 0;
    }
    protected void refreshLayout() {loadValueFormat();}
    /**
     * Called from refreshLayout; replaces the current value format with the book's format at
     * valueFormatIndex.
     */
    private final void loadValueFormat() {valueFormat = getBook3().getValueFormat(valueFormatIndex);}
    protected final int getValueFormatIndex() {return valueFormatIndex;}
    protected final void setValueFormatIndex(int valueFormatIndex) {this.valueFormatIndex = valueFormatIndex;}
    protected final FormatFlag getValueFormat() {return valueFormat;}
    protected final void setValueFormat(FormatFlag format) {valueFormat = format;}
    protected PivotFieldImpl getSum() {return sourceField;}
    public boolean isSummary() {return true;}
    /**
     * Always true here, so canMove goes straight to the position checks unless a subclass
     * overrides this.
     */
    protected boolean isDeleteNoCheck() {return true;}
    protected boolean isFilterAllowed() {return false;}
    protected boolean isColumnAllowed() {return false;}
    protected boolean isRowAllowed() {return false;}
    protected boolean isDataAllowed() {return true;}
    /**
     * A summary holds no items, so any item gives -1.
     */
    protected int indexOfItem(PivotItem2 item) {return -1;}
    void refreshValues() {}
    void clearState() {}
    protected void attach(PivotTable2 table) {
        // Format index 0 is not marked; any other index marks that book value format as used.
        if (formatIndex != 0)
            table.getBook().getValueFormat(formatIndex).setUsed();
    }
    protected void clearIfMissing() {
        if (baseField != null) {
            // keep the base settings only while the base field is still part of the table
            for (int i = 0; i < getPivotTable().getFieldCount(); ++i)
                if (baseField == getPivotTable().getField(i))
                    return;
            // The check compares by identity. When the base field is gone, the format index is
            // reset along with the base field and item, while baseItemOption keeps its value.
            formatIndex = 0;
            baseField = null;
            baseItem = null;
        }
    }
    boolean isValidArea() {return false;}
    public boolean isNullItem() {return false;}
    public String getFormula(CalcContext locale) {throw new UnsupportedFeatureException();}
    public void setFormula(String formula, CalcContext locale) {throw new UnsupportedFeatureException();}
    public boolean isCalculated() {throw new UnsupportedFeatureException();}
    public boolean isVisible() {throw new UnsupportedFeatureException();}
    public void setVisibility(boolean fShow) {throw new UnsupportedFeatureException();}
    public boolean isShowingDetail() {throw new UnsupportedFeatureException();}
    public void setShowDetail(boolean fShow) {throw new UnsupportedFeatureException();}
    protected DataFieldSettings getSummaryFieldSettings2() {
        // Returns a new settings object bound to this summary on each call.
        DataFieldSettingsImpl ws = new DataFieldSettingsImpl(getGroup());
        ws.setSummary(this);
        return ws;
    }
    protected void setSummarySettings(DataFieldSettings vs) throws LocalizedException {
        ((DataFieldSettingsImpl) vs).applyFrom(this);
        getPivotTable().markDirty();
    }
    protected void checkSummarySettings(DataFieldSettings vs) throws PivotErrors {
        // A summary over a calculated source field accepts only eSum; any other function throws.
        if (sourceField.isCalculated() && vs.getFunction() != DataFunctionSet.EFunctionType.eSum)
            throw new PivotErrors(PivotErrors.eCannotSummarizeCalcField);
    }
    protected boolean isInnerPosition() {return false;}
    public CharBuffer getSourceName() {return getSum().getCacheField().getName();}
    public app.binary.ListenerList getListenerList() {return listeners;}
    public interface Listener extends EventListener {
        public void onSummaryRemoved(Summary summary);
    }
    private static abstract class Event extends EventObject {
        public Summary getSummary() {return (Summary) getSource();}
        protected abstract void notify(Listener target);
        Event(Summary source) {super(source);}
    }
    private static class ListenerList extends app.binary.ListenerList {
        protected void notifyListener(EventListener target, EventObject event) {((Event) event).notify((Listener) target);}
        /**
         * The listener interface class is looked up once and cached in the static listenerClass.
         */
        ListenerList() {super(listenerClass != null ? listenerClass : (listenerClass = ClassLoaderUtil.classForName("pivot.Summary$Listener")));}
    }
    /**
     * One event instance is reused for every removal notification from this summary.
     */
    private final Event removedEvent = new Event(this) {
        protected void notify(Listener target) {target.onSummaryRemoved(getSummary());}
    };
    protected void fireSummaryRemoved() throws LocalizedException {listeners.notifyAll(removedEvent);}
    protected boolean canMove(PivotOperations.EMoveType move) {
        if (!isDeleteNoCheck())
            return false;
        else {
            // Moves toward the start need a position above 0; moves toward the end need a position
            // below count minus 1. With three data fields, position 2 can move back but not
            // forward; any other move type gives false.
            int i = dataArea.getCount();
            int iNew = getPosition();
            if (move == PivotOperations.EMoveType.eToBeginning || move == PivotOperations.EMoveType.eToPrevious)
                return iNew > 0;
            else if (move == PivotOperations.EMoveType.eToEnd || move == PivotOperations.EMoveType.eToNext)
                return iNew < i - 1;
            else
                return false;
        }
    }
    public PivotDataField getItemAPI() {
        // Created on first request and reused; the field is transient, so it is rebuilt on demand.
        if (api == null)
            api = new API();
        return api;
    }
    protected class API extends PivotItem2.API {
        /**
         * Each accessor delegates to the enclosing summary.
         */
        private Summary getOwner() {return Summary.this;}
        protected LockGroup getGroup() {return getOwner().getGroup();}
        protected PivotItem2 getItem() {return getOwner();}
        protected PivotTable2 getPivotRange() {return getOwner().getPivotTable();}
    }
    static Class summaryClass;
    static Class listenerClass;
}
