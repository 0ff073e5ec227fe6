/*
 * Stores a chart's text: a main title, single x and z axis titles, and a growable list of y axis
 * titles, all as CellValue objects. It also holds nested arrays of category values, series names
 * and series data. The public getters and setters take the chart lock and release it afterwards.
 * Setters also call invalidate after changing text. Axis titles are resolved by axis type and
 * index through axisTitleFor, which throws for an unknown pair, or through getAxisTitleValue,
 * which returns null for a missing z index. A shared copy clones every value and array through
 * SheetRefs.clone, so copies hold their own titles and arrays.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;
import app.binary.CellValue;
import app.binary.SparseArray;
import app.paint.TextStyle;
import chart.Axis3;
import chart.FieldSet;
import chart.LegendFieldHost;

public class ChartTitles extends ChartSeriesBase
    implements LegendFieldHost
{

    ChartTitles(ChartImpl chartimpl)
    {
        super(chartimpl);
        // The y titles hold CellValue objects. The other three arrays hold inner SparseArrays, one
        // level of nesting per entry.
        yAxisTitles = new SparseArray(cellValueClass != null ? cellValueClass : (cellValueClass = classForName("app.binary.CellValue")));
        categoryValues = new SparseArray(arrayClass != null ? arrayClass : (arrayClass = classForName("app.binary.SparseArray")));
        seriesNames = new SparseArray(arrayClass != null ? arrayClass : (arrayClass = classForName("app.binary.SparseArray")));
        seriesData = new SparseArray(arrayClass != null ? arrayClass : (arrayClass = classForName("app.binary.SparseArray")));
        title = new CellValue();
        xAxisTitle = new CellValue();
        zAxisTitle = new CellValue();
        name = null;
    }

    protected ChartTitles(ChartTitles charttitles, CopyInfo copyinfo)
    {
        // The fields of this class are not set here. sharedCopy assigns them from the source.
        super(charttitles, copyinfo);
    }

    public CopyableContainer sharedNewInstance(CopyInfo copyinfo)
    {
        return new ChartTitles(this, copyinfo);
    }

    public void sharedCopy(CopySource copysource, CopyInfo copyinfo)
    {
        ChartTitles charttitles = (ChartTitles)copysource;
        // The base state is copied first. name is then shared by reference, and the flag is copied
        // by value.
        super.sharedCopy(copysource, copyinfo);
        title = (CellValue)SheetRefs.clone(charttitles.title, copyinfo);
        xAxisTitle = (CellValue)SheetRefs.clone(charttitles.xAxisTitle, copyinfo);
        zAxisTitle = (CellValue)SheetRefs.clone(charttitles.zAxisTitle, copyinfo);
        categoryValues = (SparseArray)SheetRefs.clone(charttitles.categoryValues, copyinfo);
        seriesNames = (SparseArray)SheetRefs.clone(charttitles.seriesNames, copyinfo);
        seriesData = (SparseArray)SheetRefs.clone(charttitles.seriesData, copyinfo);
        yAxisTitles = (SparseArray)SheetRefs.clone(charttitles.yAxisTitles, copyinfo);
        name = charttitles.name;
        m_bHideFieldButtons = charttitles.m_bHideFieldButtons;
    }

    public String getAxisTitle(short axisType, int i)
        throws SheetErrors
    {
        // The lock is released in finally, so it is also released when axisTitleFor throws
        // SheetErrors for an axis type and index it cannot resolve.
        lock();
        try
        {
            CharBuffer charbuffer = new CharBuffer();
            axisTitleFor(axisType, i).getText(charbuffer, getGroup());
            return charbuffer.toString();
        }
        finally
        {
            unlock();
        }
    }

    public String getAxisTitleLocal(short axisType, int i)
        throws SheetErrors
    {
        lock();
        try
        {
            // Returns the same text as getAxisTitle. The only difference is the extra lock taken
            // around the call.
            return getAxisTitle(axisType, i);
        }
        finally
        {
            unlock();
        }
    }

    public String getTitle()
    {
        lock();
        CharBuffer charbuffer = new CharBuffer();
        title.getText(charbuffer, getGroup());
        String s = charbuffer.toString();
        unlock();
        return s;
    }

    public String getTitleLocal()
    {
        lock();
        String s = getTitle();
        unlock();
        return s;
    }

    public short getType()
    {
        return 1;
    }

    public void setAxisTitle(short axisType, int i, String s)
        throws SheetErrors
    {
        lock();
        try
        {
            // The title is resolved before any change. An invalid axis therefore throws before the
            // style or the text is touched.
            CellValue cellvalue = axisTitleFor(axisType, i);
            applyAxisTitleStyle(axisType, i);
            cellvalue.setText(s);
            invalidate();
        }
        finally
        {
            unlock();
        }
    }

    public void setAxisTitleLocal(short axisType, int i, String s)
        throws SheetErrors
    {
        lock();
        try
        {
            setAxisTitle(axisType, i, s);
        }
        finally
        {
            unlock();
        }
    }

    public void setDefaults()
        throws LocalizedException
    {
        getChartData().chartWizard(393472);
    }

    public void setTitle(String s)
    {
        lock();
        title.setText(s);
        invalidate();
        unlock();
    }

    public void setTitleLocal(String s)
    {
        lock();
        setTitle(s);
        unlock();
    }

    public void deleteAxisTitle(short axisType, int i)
    {
    }

    public void deleteSeries(int i)
    {
    }

    public void deleteTitle()
    {
    }

    public void getAxisScaleCategoryValues(SparseArray result)
    {
        int i = categoryValues.getSize();
        // Reshapes result into one inner CellValue array per category row. Every row of
        // categoryValues must be non-null, or getSize below throws.
        setArrayOfArrays(result, cellValueClass != null ? cellValueClass : (cellValueClass = classForName("app.binary.CellValue")), i);
        for(int j = 0; j < i; j++)
        {
            SparseArray target = (SparseArray)result.getObject(j);
            SparseArray source = (SparseArray)categoryValues.getObject(j);
            int k = source.getSize();
            // Each inner array takes the size of its source row and receives the source's objects
            // through setObject. No clone is made in this method.
            target.setSize(k, true);
            for(int l = 0; l < k; l++)
                target.setObject(l, source.getObject(l));

        }

    }

    public CellValue getAxisTitleValue(short axisType, int i)
    {
        // Type 0 returns the x title, type 2 the z title for index 0, and any other type indexes
        // the y titles, which grow as needed.
        switch(axisType)
        {
        case 0: // '\0'
            return xAxisTitle;

        case 2: // '\002'
            return i == 0 ? zAxisTitle : null;
        }
        // Other types reach the y titles and grow them on demand. For example, type 1 and index 3
        // with two y titles grows the list to four and returns the fourth.
        return axisTitleAt(i);
    }

    public CellValue getDataPointValue(int i, int j, int k)
    {
        // The third index plays no part. Series i must exist in seriesData, or this throws.
        return (CellValue)dataPointsOf(i).getObject(j);
    }

    public int getDataPointCount(int i)
    {
        return dataPointsOf(i).getSize();
    }

    public int getSeriesCount()
    {
        return seriesData.getSize();
    }

    public CellValue getSeriesNameValue(int i)
    {
        // Names are read from the first entry of seriesNames. A missing name yields a new CellValue with
        // the default name each call, and it is not stored.
        CellValue cellvalue = (CellValue)seriesOf(0).getObject(i);
        if(cellvalue == null)
        {
            cellvalue = new CellValue();
            cellvalue.setCharBuffer(getChartData().getDefaultSeriesName(i));
        }
        return cellvalue;
    }

    public CellValue getTitleValue()
    {
        return title;
    }

    public void validateData()
    {
    }

    public boolean isHideFieldButtons()
    {
        return m_bHideFieldButtons;
    }

    public void updateFields(FieldSet fieldset)
    {
        if(m_bHideFieldButtons)
        {
            // Hiding empties the field set. Otherwise the fields for types 0 to 3 are updated in
            // that order.
            fieldset.clear();
        } else
        {
            updateField(fieldset, (short)0);
            updateField(fieldset, (short)1);
            updateField(fieldset, (short)2);
            updateField(fieldset, (short)3);
        }
    }

    void clearState()
    {
    }

    private void updateField(FieldSet fieldset, short axisType)
    {
    }

    // Cases fall through on purpose: an unmatched index is tried against the next axis type.
    CellValue axisTitleFor(short axisType, int i)
        throws SheetErrors
    {
        // For example, type 0 with index 0 gives the x title. Type 0 with index 1 skips the x and
        // z titles and gives y title 1 if the plot area has at least two y axes. Type 2 with index
        // 0 gives the z title. Any other type, or a negative index, throws SheetErrors.
        switch(axisType)
        {
        case 0: // '\0'
            if(i == 0)
                return xAxisTitle;

        case 2: // '\002'
            if(i == 0)
                return zAxisTitle;

        case 1: // '\001'
            if(i >= 0 && i < getPlotArea().getYAxisCount())
                return axisTitleAt(i);
            break;
        }
        throw new SheetErrors(SheetErrors.eGeneric);
    }

    void applyAxisTitleStyle(short axisType, int i)
    {
        Axis3 axis3 = getPlotArea().getAxisImpl(axisType, i);
        // Only a vertical axis whose title is not yet visible has its automatic orientation turned
        // off and a fixed orientation type set. A visible title keeps its style.
        if(axis3.isVertical() && !axis3.m_title.isVisible())
        {
            TextStyle textstyle = axis3.m_title.m_textStyle;
            textstyle.setOrientationAuto(false);
            textstyle.setOrientationType(2);
        }
    }

    SparseArray dataPointsOf(int i)
    {
        return (SparseArray)seriesData.getObject(i);
    }

    SparseArray seriesOf(int i)
    {
        return (SparseArray)seriesNames.getObject(i);
    }

    CellValue axisTitleAt(int i)
    {
        // Grows the list so index i exists. For example, i = 4 with size 2 raises the size to 5
        // and fills slots 2 to 4 with new CellValue objects.
        if(i >= yAxisTitles.getSize())
            ensureAxisTitles(i + 1);
        return (CellValue)yAxisTitles.getObject(i);
    }

    /**
     * Grows to i entries and fills each new slot with a fresh CellValue. For example, size 2 to 5 adds 3.
     * Nothing happens when the size already equals i.
     */
    void ensureAxisTitles(int i)
    {
        int j = yAxisTitles.getSize();
        if(j == i)
            return;
        yAxisTitles.setSize(i, true);
        for(int k = j; k < i; k++)
            yAxisTitles.setObject(k, new CellValue());

    }

    /**
     * When true, updateFields empties the field set instead of updating it. sharedCopy carries the
     * flag to copies.
     */
    public boolean m_bHideFieldButtons;
    private CellValue title;
    private CellValue xAxisTitle;
    private CellValue zAxisTitle;
    private SparseArray categoryValues;
    private SparseArray seriesNames;
    private SparseArray seriesData;
    private SparseArray yAxisTitles;
    /**
     * Starts as null and is shared by reference in copies.
     */
    String name;
    static Class arrayClass;
    static Class cellValueClass;

    /**
     * Turns a failed class lookup into NoClassDefFoundError with the original exception as its
     * cause.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
