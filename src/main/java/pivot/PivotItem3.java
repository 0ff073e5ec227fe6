/*
 * Abstract base for pivot items. Queries default to false, null or zero; setName, checkName and
 * setFormula throw UnsupportedFeatureException; and the other setters do nothing, so subclasses
 * override only what they support. Each subclass must give its value as text and as a cell value,
 * along with a key, a sort priority and a comparison. Array keeps the items in a growable typed
 * array.
 */
package pivot;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.ItemArray;
import app.binary.LockGroup;
import app.binary.UnsupportedFeatureException;

public abstract class PivotItem3 extends CopyableIndexedObject implements
		PivotItem2 {
	private boolean append;
	protected void setAppend(boolean append) {
		this.append = append;
	}

	protected boolean getAppend() {
		return append;
	}

	// Whole numbers in int range are written without a decimal part.
	protected static void appendNumber(LockGroup lockGroup, CharBuffer dst, double value) {
		// 3.0 prints as "3". 2.5, or 3e10 beyond int range, goes through the lock group's
		// formatter with the locale decimal separator. NaN and infinities give a NaN remainder, so
		// they take that path too.
		if (Math.IEEEremainder(value, 1) == 0
				&& value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
			dst.append(String.valueOf((int) value));
		} else {
			lockGroup.append(value, dst, lockGroup.getBasicLocaleInfo().m_ctDecimalSeparator);
		}
	}

	PivotItem3() {
	}

	PivotItem3(PivotItem3 source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	protected double getDefaultValue() {
		return 0.0;
	}

	protected boolean isPlaceholder() {
		return false;
	}

	protected boolean isNumeric() {
		return false;
	}

	protected boolean isDate() {
		return false;
	}

	public CharBuffer getName() {
		return null;
	}

	public boolean isCalculated() {
		return false;
	}

	public boolean isHit() {
		return false;
	}

	public boolean isNullItem() {
		return false;
	}

	public boolean isShowingDetail() {
		return false;
	}

	public boolean isSummary() {
		return false;
	}

	public boolean isVisible() {
		return false;
	}

	public String getFormula(CalcContext context) {
		return null;
	}

	public LockGroup getGroup() {
		return null;
	}

	public int getPosition() {
		return 0;
	}

	public CharBuffer getSourceName() {
		return null;
	}

	public void setFormula(String formula, CalcContext context) {
		throw new UnsupportedFeatureException();
	}

	public void checkName(CharBuffer name) {
		throw new UnsupportedFeatureException();
	}

	public void setName(CharBuffer name) {
		throw new UnsupportedFeatureException();
	}

	public void setHit() {
	}

	public void clearHit() {
	}

	public void setPosition(int position) {
	}

	public void setShowDetail(boolean show) {
	}

	public void setVisibility(boolean visible) {
	}

	public PivotDataField getItemAPI() {
		return null;
	}

	protected abstract CharBuffer getValueAsCharBuffer(LockGroup lockGroup);

	protected abstract Object getKey();

	protected abstract void getValueInValue(CellValue value);

	protected abstract int getSortingPriority();

	protected abstract int compare(LockGroup lockGroup,
			PivotItem3 other, boolean firstFlag, boolean secondFlag);

	static Class wzClass;

	/**
	 * On a missing class this prints the stack trace and returns null, so wzClass stays null and
	 * the next Array tries the lookup again.
	 */
	static Class classForName(String className) {
		Class loaded = null;
		try {
			loaded = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return loaded;
	}

	public static class Array extends ItemArray {
		private PivotItem3[] items;

		protected CopyableContainer sharedNewInstance(CopyInfo copyInfo) {
			return new PivotItem3.Array();
		}

		protected void setArray(Object[] itemArray) {
			super.setArray(itemArray);
			// Keeps a typed view of the array the superclass stores, so getItem needs no cast; an
			// array that is not a PivotItem3[] throws ClassCastException here.
			this.items = (PivotItem3[]) itemArray;
		}

		public int getGrowSize() {
			// The current size is clamped to 100 through 25000: size 40 gives 100, 5000 gives 5000
			// and 60000 gives 25000.
			return Math.min(25000, Math.max(100, this.getSize()));
		}

		protected PivotItem3 getItem(int index) {
			return this.items[index];
		}

		public Array() {
			super(PivotItem3.wzClass != null ? PivotItem3.wzClass
					: (PivotItem3.wzClass = PivotItem3
							.classForName("pivot.PivotItem3")));
		}
	}

}
