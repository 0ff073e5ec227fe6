/*
 * A growable list of doubles whose array capacity is kept apart from the count of used entries;
 * capacity grows by a step from getGrowSize and only shrinks when setSize is called with freeze.
 */
package app.binary;

public class DoubleList extends ChartData {
	private int size;
	private double[] values;
	
	public DoubleList() {
	}
	
	public int add(double value) {
		int pos = size;
		// Growing first makes the write at pos land inside the array.
		setSize(pos+1,false);
		values[pos] = value;
		return pos;
	}
	
	public CopyableContainer newInstance(CopyInfo info) {
		return new DoubleList();
	}
	

	public void copy(CopySource copy,CopyInfo info) {
		DoubleList that = (DoubleList)copy;
		// Leaves enough capacity and a size of 0; the assignment below then sets the real size.
		preAllocate(that.size);
		if ((this.size = that.size) > 0) {
			System.arraycopy(that.values,0,this.values,0,this.size);
		}
	}
	
	public boolean equals(CopySource copy) {
		DoubleList that = (DoubleList)copy;
		if (this.size == that.size) {
			for (int i = this.size; --i >= 0;) {
				// NaN never equals itself, so two NaNs count as equal here; only used entries are
				// compared, not spare capacity.
				if (!(
						this.values[i] == that.values[i] ||
						Double.isNaN(this.values[i]) && Double.isNaN(that.values[i])
				)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public final int getSize() {
		return this.size;
	}
	public double getValue(int index) {
		return values[index];
	}

	public void preAllocate(int target) {
		setSize(target,false);
		setSize(0,false);
	}
	
	/**
	 * Overrideable granularity used for allocating new capacity.
	 * @return the grow capacity (an increment).
	 */
	public int getGrowSize() {
		// The step is size/6 clamped to 4..1024: size 12 gives 4, size 60 gives 10, size 12000
		// gives 1024.
		return 
			Math.min(1024,Math.max(4,this.size/6)); 
	}
	
	/**
	 * Set the number of items in the array, expanding if necessary.
	 */
	public void setSize(int target, boolean freeze) {
		int oldSize = (this.values != null)?this.values.length:0;
		// Without freeze, the array changes only when too small; with freeze, capacity is set
		// exactly to target, shrinking too.
		if (oldSize < target || (freeze && oldSize != target)) {
			int newSize = target;
			if (!freeze) {
				if (target > oldSize) {
					// getGrowSize reads the old size: capacity 8, size 8, target 9 gives 8/6=1,
					// raised to 4, so 12.
					newSize = oldSize + getGrowSize();
					if (newSize < target) {
						newSize = target;
					}
				}
				else {
					// don't shrink
					newSize = oldSize;
				}
			}
			if (newSize != oldSize) {
				if (newSize > oldSize) {
					double [] values = new double [newSize];
					if (oldSize > 0) {
						System.arraycopy(this.values,0,values,0,oldSize);
					}
					this.values = values;
				}
				else if (newSize > 0) {
					// If the smaller array can't be allocated the larger one stays, while size is
					// still set to target.
					try {
						double [] values = new double [newSize];
						System.arraycopy(this.values,0,values,0,newSize);
						this.values = values;
					} catch (OutOfMemoryError e) {
						// ignore, keep old version
					}
				}
				else {
					this.values = null;
				}
			}
		}
		this.size = target;
	}

	

	public void setValue(int index, double value) {
		values[index] = value;
	}
	
	public class UnitTestInterface extends ChartData {
	}
	
}
