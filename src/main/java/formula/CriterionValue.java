package formula;

import app.binary.CellValue;
import app.binary.LockGroup;

/**
 * The value a CriteriaMatcher compares the fields with.
 */
class CriterionValue extends CellValue
{
    private final CriteriaMatcher m_matcher;

    CriterionValue( CriteriaMatcher matcher )
        { m_matcher = matcher; }

    /**
     * Orders this value against the field: negative when it is less, 0 when equal. Numbers come
     * before texts, texts before logicals; texts compare with the comparator of the matcher.
     */
    int compare( CellValue field, LockGroup group )
        {
        int kind = kind( this ), other = kind( field );
        if (kind != other)
            return kind - other;
        if (isText())
            {
            int index = m_matcher.getComparatorIndex();
            if (index >= 0)
                return m_matcher.getContext().getComparator( index ).compare( m_text.m_chars, m_text.m_nLength,
                    field.m_text.m_chars, field.m_text.m_nLength, true );
            return m_text.compare( group, field.m_text, true );
            }
        return Double.compare( m_nNumber, field.m_nNumber );
        }

    private static int kind( CellValue v )
        { return v.isText() ? 2 : v.isLogical() ? 3 : v.isError() ? 4 : 1; }
}
