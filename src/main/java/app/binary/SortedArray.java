/*
 * Keeps CopySource items ordered, ascending or descending, by compareItems with an optional
 * comparator, and finds them by binary search when sorted or by a linear scan when not. A flag
 * byte holds the sort, duplicate and check settings. The items field mirrors the inherited storage
 * through setObjects. search remembers its last hit or insertion point in lastIndex, uses it as
 * the first probe, and addItem inserts at the point a search left there.
 */
package app.binary;

//**************************************************************************
//
//    SortedArray, class for storing sorted arrays of various objects.
//      Uses binary search
//
//**************************************************************************
public class SortedArray extends SparseArray
{

	/**
	 * The cast in setObjects requires the component type to be CopySource or a subtype of it.
	 */
	private CopySource[] items;
	private CompareOptions comparator = null;
	/**
	 * New arrays start marked sorted and ascending, with the other flags off.
	 */
	private byte flags = Items_SORTED;
	private int lastIndex = 0;

	//----------------------------------------------------------------------
	// Type field masks
	//----------------------------------------------------------------------
	private static final int Items_SORTED = 0x01;
	private static final int Descending = 0x02;
	private static final int Duplicates_not = 0x04;
	private static final int Check_for_Duplicates = 0x08;

	//----------------------------------------------------------------------
	// Constructs a SortedArray.
	//----------------------------------------------------------------------
	public SortedArray(Class theClass) {
		super(theClass);
	}

	//----------------------------------------------------------------------
	// Set the objects (for copying)
	//----------------------------------------------------------------------
	@Override
	protected void setObjects(Object[] objects) {
		super.setObjects(objects);
		items = (CopySource[]) objects;
	}

	//----------------------------------------------------------------------
	// Mark the list as being sorted or not sorted.
	//----------------------------------------------------------------------
	public void setSorted(boolean isSorted) {
		setSorted(isSorted, false, null);
	}

	public void setSorted(boolean isSorted, boolean isDescending,
			CompareOptions comp) {
		// A non-null comparator always re-sorts, even when nothing changed. Marking the array
		// unsorted leaves the order as it is.
		if (isSorted != isSorted() || isDescending != isDescending()
				|| comp != comparator || comp != null) {
			setFlag(isSorted, Items_SORTED);
			setFlag(isDescending, Descending);
			comparator = comp;
			if (isSorted)
				sortItems(isDescending, comparator);
		}
	}

	private void setFlag(boolean b, int flag) {
		if (b)
			flags |= flag;
		else
			flags &= ~flag;
	}

	//----------------------------------------------------------------------
	// Mark that duplicates are or are not allowed.
	//----------------------------------------------------------------------
	public void setAllowDuplicates(boolean AllowDuplicate, boolean Check) {
		// Turning the Duplicates_not flag off also removes existing duplicates; the check flag is
		// set every time.
		if (isAllowDuplicates() != AllowDuplicate) {
			setFlag(AllowDuplicate, Duplicates_not);
			if (!AllowDuplicate)
				clearDuplicates();
		}
		setFlag(Check, Check_for_Duplicates);
	}

	//----------------------------------------------------------------------
	// Remove any duplicates in the list.
	//----------------------------------------------------------------------
public int[] removeDuplicates(boolean logDuplicates) {
	PrimitiveArrays.IntArray results = null;
	if (logDuplicates) {
		results = new PrimitiveArrays.IntArray();
		results.realloc(getSize());
	}
    if(getSize() > 1) {
		int x,y;
		CopySource tot;
		if (isSorted()) {
			// Sorted: each run of equal neighbours collapses to its first item, and the run length
			// is logged. For [a, a, b] the result is [a, b] with counts [2, 1].
			for(x = 0; x < getSize();) {
				y = x++;
				tot = items[y];
				while(x < getSize() && compare(tot, items[x]) == 0) x++;
				int cnt = x - y;
				if (cnt > 1) {
					delete(y + 1, cnt - 1);
					x -= cnt - 1;
				}
				if (logDuplicates)
					results.add(cnt);
			}
		} else {
			for(x = 0; x < getSize(); x++) {
				tot = items[x];
				// Unsorted: for each item, later matches are searched for and deleted one by one,
				// each deletion adding to its count.
				y = search(tot, x + 1, getSize() - 1);
				int cnt = 1;
				while(y >= 0) {
					cnt++;
					delete(y, 1);
					y = search(tot, x + 1, getSize() - 1);
				}
				if (logDuplicates)
					results.add(cnt);
			}
		}
		if (logDuplicates)
			results.shrink();
	} else if (getSize() == 1 && logDuplicates) {
		results.add(1);
	}
	if (logDuplicates)
		return results.getArray();
	else
		return null;
}

	//----------------------------------------------------------------------
	// boolean wrapper
	//----------------------------------------------------------------------
	private void clearDuplicates() {
		removeDuplicates(false);
	}

	//----------------------------------------------------------------------
	// Mark that duplicates are and are checked for.
	//----------------------------------------------------------------------
	public void setAllowDuplicates(boolean AllowDuplicate) {
		setAllowDuplicates(AllowDuplicate, true);
	}

	public boolean isSorted() {
		return (flags & Items_SORTED) != 0;
	}

	public boolean isDescending() {
		return (flags & Descending) != 0;
	}

public boolean isAllowDuplicates() {
		return (flags & Duplicates_not) != 0;
	}
	
public boolean isCheckDuplicates() {
	return (flags & Check_for_Duplicates) != 0;
}

	//----------------------------------------------------------------------
	// Add an item, may not be allowed to duplicate
	//----------------------------------------------------------------------
public int addItem(CopySource item) {
    if(getSize() > 0) {
		// -79 marks that no search has been done yet.
		int r = -79;
		boolean allowDups = isAllowDuplicates();
		if (!allowDups && isCheckDuplicates()) {
			r = findItem(item);
			if (r >= 0)
				return r;
		}
		if(isSorted()) {
			// the search leaves lastIndex at the insertion point
			if (r == -79)
				findItem(item);
			insert(item, lastIndex);
			return lastIndex;
		} else if (allowDups) {
			// Unsorted with duplicates allowed, the item is appended. Other cases, such as an
			// empty array, use the inherited add.
			r = getSize();
			setSize(r + 1, false);
			objects[r] = item;
			return r;
		}
	}
	return super.add(item);
}

@Override
public CopyableContainer newInstance(CopyInfo info) {
	return new SortedArray(getComponentType());
}

public void copyInternal(CopySource q, CopyInfo ci, boolean deep) {
  super.copyInternal(q, ci, deep);
  // Flags and comparator follow only on deep copies; lastIndex is not copied.
  if (deep) {
  	SortedArray sa = (SortedArray) q;
  	flags = sa.flags;
  	comparator = sa.comparator;
  }
}

	//----------------------------------------------------------------------
	// Compares two objects
	//----------------------------------------------------------------------
private int compare(CopySource a, CopySource b) {
	return compareItems(a, b, comparator);
}

	//----------------------------------------------------------------------
	// Sort the list, ascending
	//----------------------------------------------------------------------
public void sort() {
	setSorted(true, false, null);
}

	//----------------------------------------------------------------------
	// Sorts the list, descending if requested
	//----------------------------------------------------------------------
public void sort(boolean Descending) {
	setSorted(true, Descending, null);
}

	//----------------------------------------------------------------------
	// Sorts the list ascending with the given comparator
	//----------------------------------------------------------------------
public void sort(CompareOptions comp) {
	setSorted(true, false, comp);
}

public int findItem(CopySource item) {
	// Returns -1 on a miss, and leaves lastIndex at the insertion point.
	return search(item, 0, getSize() - 1);
}
	
private int search(CopySource item, int min, int max) {
	int c, cor = 0; // cor is the probed index

	// The remembered index is probed first; in a sorted array the miss then halves the range.
	if(lastIndex >= min && lastIndex <= max) { // Is lastIndex within range?
		c = compare(item, items[lastIndex]);
		if(c == 0)
			return lastIndex;
		if(isSorted()) {
			if (isDescending())
				c = -c;
			if(c < 0) {
				max = lastIndex - 1;
			} else {
				min = lastIndex + 1;
			}
		}
	}
	if(isSorted()) {
		boolean descend = isDescending();
		while(min <= max) {
			cor = (min + max) / 2;
			c = compare(item, items[cor]);
			if(c == 0) {
				lastIndex = cor; // New point
				return cor;
			} else {
				if (descend)
					c = -c;
				if(c < 0) {
					max = cor - 1;
				} else {
					min = cor + 1;
				}
			}
		}
		// Sorted miss: the loop ends with min > max, so cor is min, the insertion point. For [10,
		// 20, 30] and 25, the probes give 2.
		if (max >= min)
			cor = max;
		else
			cor = min;
	} else { // If not sorted, compare against every item
		while(min <= max) {
			if(compare(item, items[min]) == 0) {
				lastIndex = min;
				return lastIndex;
			}
			min++;
		}
		// Unsorted miss: lastIndex goes back to 0.
		cor = 0;
	}
	lastIndex = cor;
	return -1;
}
}
