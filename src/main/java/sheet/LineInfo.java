package sheet;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;

/**
 * One run of rows or columns with the same settings, linked into the list of an OutlineInfo.
 * hiddenByDefault marks a size that follows the font (a row height kept automatically), and a
 * hidden run, or one of size 0, counts as hidden.
 */
public class LineInfo extends ChartData implements Cloneable
{
    LineInfo next;
    LineInfo prev;
    int startIndex;
    int endIndex;
    int size;
    boolean useDefaultSize;
    boolean hiddenByDefault;
    boolean hidden;
    boolean collapsed;
    byte outlineLevel;
    CellStyle format;

    /**
     * A run of default settings ending at endIndex; OutlineInfo numbers its start.
     */
    LineInfo(int endIndex, int size, boolean hiddenByDefault, CellStyle format)
    {
        this.endIndex = endIndex;
        this.size = size;
        this.hiddenByDefault = hiddenByDefault;
        this.format = format;
        this.useDefaultSize = true;
    }

    public CopyableContainer newInstance(CopyInfo info)
    {
        return new LineInfo(endIndex, size, hiddenByDefault, format);
    }

    /**
     * Copies the indexes and settings; the links stay as they are.
     */
    public void copy(CopySource src, CopyInfo info)
    {
        LineInfo other = (LineInfo) src;
        startIndex = other.startIndex;
        endIndex = other.endIndex;
        size = other.size;
        useDefaultSize = other.useDefaultSize;
        hiddenByDefault = other.hiddenByDefault;
        hidden = other.hidden;
        collapsed = other.collapsed;
        outlineLevel = other.outlineLevel;
        format = info == null ? other.format : (CellStyle) CopyUtil.getDstCopy(other.format, info);
    }

    void copy(LineInfo src, CopyOptions opt)
    {
        copy((CopySource) src, opt);
    }

    /**
     * 0 when both runs have the same settings.
     */
    int compareSettings(LineInfo other)
    {
        return size == other.size && useDefaultSize == other.useDefaultSize && hiddenByDefault == other.hiddenByDefault
                && hidden == other.hidden && collapsed == other.collapsed && outlineLevel == other.outlineLevel
                && format == other.format ? 0 : 1;
    }

    /**
     * A negative size keeps the current one.
     */
    void setSizeFlags(int size, boolean useDefaultSize, boolean hiddenByDefault)
    {
        if (size >= 0) {
            this.size = size;
        }
        this.useDefaultSize = useDefaultSize;
        this.hiddenByDefault = hiddenByDefault;
    }

    public int getFirstRC()
    {
        return startIndex;
    }

    public int getLastRC()
    {
        return endIndex;
    }

    /**
     * 0 while hidden.
     */
    public int getSize()
    {
        return hidden ? 0 : size;
    }

    public boolean isHidden()
    {
        return hidden || size == 0;
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public int getOutlineLevel()
    {
        return outlineLevel;
    }

    public CellStyle getFormat()
    {
        return format;
    }

    public LineInfo getPrev()
    {
        return prev;
    }
}
