package app.binary;

/**
 * Growable arrays of primitive values.
 */
public class PrimitiveArrays
{
    /**
     * A list of ints.
     */
    public static class IntArray
    {
        private int[] values = new int[0];
        private int size;

        /**
         * Makes room for at least capacity values.
         */
        public void realloc(int capacity)
        {
            if (capacity > values.length)
            {
                int[] newValues = new int[capacity];
                System.arraycopy(values, 0, newValues, 0, size);
                values = newValues;
            }
        }

        public int add(int value)
        {
            if (size == values.length)
                realloc(Math.max(4, size * 2));
            values[size] = value;
            return size++;
        }

        /**
         * Drops the unused capacity.
         */
        public void shrink()
        {
            if (size < values.length)
            {
                int[] newValues = new int[size];
                System.arraycopy(values, 0, newValues, 0, size);
                values = newValues;
            }
        }

        /**
         * The storage array; after shrink it holds exactly the values.
         */
        public int[] getArray()
        {
            return values;
        }
    }
}
