/*
 * Sparse, index-addressed table of strings held in TextHolder objects. A non-null string grows the
 * table; null clears the slot and shrinks. An OutOfMemoryError during a write is caught and the
 * table shrunk, so that string is dropped. copyRange tiles strings from another table or from
 * itself.
 */
package sheet;

import app.binary.SparseArray;

class StringTable extends SparseArray
{
	StringTable()
	{
		super(TextHolder.class);
	}

	void setString(int index, String text)
	{
		try
		{
			if (text != null)
			{
				growSize(index + 1);
				TextHolder holder = (TextHolder) getObject(index);
				if (holder == null)
					setObject(index, holder = new TextHolder());
				holder.setText(text);
			}
			else
			{
				clear(index, 1);
				shrink();
			}
		}
		catch (OutOfMemoryError e)
		{
			shrink();
		}
	}

	String getString(int i)
	{
		TextHolder holder = (TextHolder) getObject(i);
		return holder != null ? holder.text : null;
	}

	/**
	 * Fills start..end by repeating count strings from fromstart. Example: with count=2, slot start+3
	 * takes fromstart+1.
	 */
	void copyRange(int start, int end, StringTable from, int fromstart, int count)
	{
		int size = end - start + 1;
		int fromSize = from.getSize();
		// A start past the source's size clears the whole destination.
		if (fromstart >= fromSize)
			clear(start, size);
		else
		{
			if (size == count)
			{
				// Example: fromSize 10, fromstart 8 and count 4 give i = 1, so the last
				// destination slot is cleared and end and count drop by one.
				int i = fromstart + count - 1 - fromSize;
				if (i > 0)
				{
					clear(end - i + 1, i);
					end -= i;
					count -= i;
				}
			}
			// Within one table, when the destination starts below the source and reaches it, the
			// walk goes upward; otherwise it goes from end down.
			if (this == from && start < fromstart && end >= fromstart)
			{
				for (int i = start; i <= end; i++)
					setString(i, from.getString(fromstart + (i - start) % count));
			}
			else
			{
				for (int i = end; i >= start; i--)
					setString(i, from.getString(fromstart + (i - start) % count));
			}
		}
	}
}
