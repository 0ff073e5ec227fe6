/*
 * Base for chart items whose whole appearance is one line style held in m_line. A hidden item is
 * one whose line is null: setVisible switches the line between auto and none, and delete only
 * hides it. Formats are exchanged through SeriesFormat2. getFormat builds one for the item's chart
 * and writes the line into it. setFormat converts the format's values to indexes, reads the line
 * back and then calls the onChanged hook. sharedCopy clones the line before handing the rest to
 * the superclass.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;

public abstract class LineFormatItem extends SharedCopyable implements StyledItem
{
    /**
     * The copying constructor does not assign this field; sharedCopy fills it with a clone of the
     * source's line.
     */
    public LineFormat3 m_line;

    LineFormatItem()
    {
        m_line = new LineFormat3();
    }

    protected LineFormatItem(LineFormatItem source, CopyInfo bundle)
    {
        super(source, bundle);
    }

    public CopyableContainer sharedNewInstance(CopyInfo shareData)
    {
        throw new UnsupportedOperationException();
    }

    public void sharedCopy(CopySource src, CopyInfo shareData)
    {
        // The line is replaced by a clone made with the same share data before the superclass
        // copies its own state.
        m_line = (LineFormat3)CopyUtil.clone(((LineFormatItem)src).m_line, shareData);
        super.sharedCopy(src, shareData);
    }

    abstract ChartImpl getChart();

    public void delete()
    {
        setVisible(false);
    }

    public DataPointFormat getFormat()
    {
        SeriesFormat2 format = new SeriesFormat2(getChart());
        writeTo(format);
        return format;
    }

    public LineFormat3 getLineStyle()
    {
        return m_line;
    }

    public boolean isDefaultFormat()
    {
        // Default means no line at all, with both weight and color still zero.
        return m_line.isNull() && hasDefaultWeight() && hasDefaultColor();
    }

    private boolean hasDefaultColor()
    {
        return m_line.getColor() == 0;
    }

    private boolean hasDefaultWeight()
    {
        return m_line.getWeight() == 0;
    }

    public boolean isVisible()
    {
        return !m_line.isNull();
    }

    public void setFormat(DataPointFormat format) throws LocalizedException
    {
        SeriesFormat2 seriesFormat = (SeriesFormat2)format;
        // Values must be turned into indexes before readFrom applies the line format, and
        // onChanged runs only once m_line holds the new style.
        seriesFormat.values2Indexes();
        readFrom(seriesFormat);
        onChanged();
    }

    public void setVisible(boolean isVisible)
    {
        // Acts only on a real change, so asking for the current state does not fire onChanged.
        if (isVisible() != isVisible)
        {
            if (isVisible)
            {
                m_line.setAuto();
            }
            else
            {
                m_line.setNone();
            }

            onChanged();
        }
    }

    void resetLine()
    {
        m_line.resetStyle(true);
    }

    void copyLineFrom(LineFormatItem other)
    {
        m_line.init(other.m_line);
    }

    /**
     * Empty here; subclasses may override it to react when setFormat or setVisible changes the
     * line.
     */
    void onChanged()
    {
    }

    void writeTo(SeriesFormat2 format)
    {
        format.lineFormat.readFrom(m_line);
    }

    void readFrom(SeriesFormat2 format)
    {
        format.lineFormat.applyTo(m_line);
    }
}
