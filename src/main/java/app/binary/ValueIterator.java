package app.binary;

/**
 * Walks the set bits of a mask from the lowest up, giving each as its 1-based position: the mask
 * 0x0A gives 2, then 4.
 */
public class ValueIterator {

    private int m_bits;

    public ValueIterator(int bits) {
        m_bits = bits;
    }

    public boolean hasNext() {
        return m_bits != 0;
    }

    public int next() {
        int position = Integer.numberOfTrailingZeros(m_bits);
        // clears the lowest set bit
        m_bits &= m_bits - 1;
        return position + 1;
    }
}
