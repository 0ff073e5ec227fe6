package app.util;

import java.util.Arrays;

/**
 * A set of ints: with unique a value is added once, and with sorted the values stay in
 * ascending order.
 */
public class IntSet {
    private int[] m_values;
    private int m_nCount;
    private final boolean m_bUnique;
    private final boolean m_bSorted;
    private final boolean m_bKeepArray;

    /** values, when given, are the first values; keepArray keeps the array when cleared. */
    public IntSet(int[] values, boolean unique, boolean sorted, boolean keepArray) {
        m_values = values != null ? values.clone() : new int[8];
        m_nCount = values != null ? values.length : 0;
        m_bUnique = unique;
        m_bSorted = sorted;
        m_bKeepArray = keepArray;
        if (sorted)
            Arrays.sort(m_values, 0, m_nCount);
    }

    public void add(int value) {
        if (m_bUnique && contains(value))
            return;
        if (m_nCount == m_values.length)
            m_values = Arrays.copyOf(m_values, 2 * m_nCount + 8);
        int i = m_nCount;
        if (m_bSorted) {
            while (i > 0 && m_values[i - 1] > value) {
                m_values[i] = m_values[i - 1];
                i--;
            }
        }
        m_values[i] = value;
        m_nCount++;
    }

    private boolean contains(int value) {
        for (int i = 0; i < m_nCount; i++) {
            if (m_values[i] == value)
                return true;
        }
        return false;
    }

    public void clear() {
        m_nCount = 0;
        if (!m_bKeepArray)
            m_values = new int[8];
    }
}
