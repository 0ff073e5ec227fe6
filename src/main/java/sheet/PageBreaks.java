/*
 * Keeps page breaks as row indexes in breaks, sorted ascending and without duplicates, with count
 * giving how many leading entries are valid. add, remove and clear notify the owning PrintSetup
 * through markModified, while copy does not.
 */
package sheet;

import app.binary.ChartData;

public class PageBreaks extends ChartData {
	
	PrintSetup owner;
	int count;
	int breaks[];

	/**
	 * Example: with breaks [5, 20], add(10) stops at pos 1 and builds [5, 10, 20]; adding 5 again
	 * does nothing.
	 */
	public void add(int rowIndex) {
		if (!isPageBreak(rowIndex)) {
			int pos;
			for (pos = 0; pos < count && breaks[pos] < rowIndex; pos++)
				;
			int[] temp = new int[count + 1];
			temp[pos] = rowIndex;
			if (pos > 0)
				System.arraycopy(breaks, 0, temp, 0, pos);
			if (count > pos)
				System.arraycopy(breaks, pos, temp, pos + 1, count - pos);
			breaks = temp;
			count++;
			owner.markModified(true);
		}
	}

	public void copy(PageBreaks source) {
		breaks = source.breaks != null ? (int[]) source.breaks.clone() : null;
		count = source.count;
	}

	public void clear() {
		breaks = null;
		count = 0;
		owner.markModified(true);
	}

	/**
	 * Because breaks is sorted, the first entry at or after startAt is the nearest one; -1 means
	 * there is none.
	 */
	public int getNextBreak(int startAt) {
		int i;
		for (i = 0; i < count; i++) {
			if (breaks[i] >= startAt)
				return breaks[i];
		}
		return -1;
	}

	private int indexOfBreak(int rowIndex) {
		int i;
		for (i = 0; i < count; i++) {
			if (breaks[i] == rowIndex)
				return i;
		}
		return -1;
	}

	public boolean isPageBreak(int rowIndex) {
		return indexOfBreak(rowIndex) >= 0;
	}

	public void remove(int rowIndex) {
		int i = indexOfBreak(rowIndex);
		if (i >= 0) {
			// Removing the only break drops the array through clear.
			if (count == 1)
				clear();
			else {
				// Entries after i shift left by one; the last old slot stays in the array but lies
				// beyond count.
				System.arraycopy(breaks, i + 1, breaks, i, count - (i + 1));
				count--;
			}
			owner.markModified(true);
		}
	}

	PageBreaks(PrintSetup printsetup) {
		owner = printsetup;
	}
}
