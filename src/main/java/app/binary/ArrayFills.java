/*
 * Fills a byte or int array with one value, either whole or over a half-open range. Each ranged
 * fill checks its bounds through checkRange before writing anything, and the whole-array forms
 * pass 0 and the length.
 */
package app.binary;

public class ArrayFills
{
	public static void fill(byte a[], byte val)
	{
		fill(a, 0, a.length, val);
	}

        public static void fill(byte a[], int fromIndex, int toIndex, byte val)
        {
        	checkRange(a.length, fromIndex, toIndex);
        	for(int i = fromIndex; i < toIndex; i++)
        		a[i] = val;

        }

        public static void fill(int a[], int val)
        {
        	fill(a, 0, a.length, val);
        }

        public static void fill(int a[], int fromIndex, int toIndex, int val)
        {
        	checkRange(a.length, fromIndex, toIndex);
        	for(int i = fromIndex; i < toIndex; i++)
        		a[i] = val;

        }

        /**
         * An empty range (fromIndex == toIndex) passes and writes nothing. A reversed range throws
         * IllegalArgumentException before the index checks run.
         */
        private static void checkRange(int length, int fromIndex, int toIndex)
        {
        	if(fromIndex > toIndex)
        		throw new IllegalArgumentException();
        	if(fromIndex < 0)
        		throw new ArrayIndexOutOfBoundsException(fromIndex);
        	if(toIndex > length)
        		throw new ArrayIndexOutOfBoundsException(toIndex);
        }
}
