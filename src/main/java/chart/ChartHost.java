/*
 * Contract through which a chart reaches the object that holds it: the chart and its model, the
 * data source, the default font and value format, the palette, the drawing group and the lock
 * group. Because it extends LockGroupMember and CopyableContainer, a host also takes part in group
 * locking and in copying. The onAddShape, onDeleteShape, onGroupShape, onUngroupShape,
 * onPlacingShape and onPlacedShape callbacks report shape changes to the host. modified reports
 * any other change. getValueFormatCount and getValueFormats offer indexed access to value formats,
 * and makeFont and makeValueFormat turn a given font or format into one the host supplies.
 */
package chart;

import app.binary.CalcContext;
import app.binary.FormatFlag;
import app.binary.CopyableContainer;
import app.binary.LockGroupMember;
import app.binary.LockGroup;
import app.drawing.DrawingGroup;
import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeImpl;
import app.drawing.Terminable;
import app.paint.Font;
import app.paint.Palette;

public interface ChartHost extends LockGroupMember, CopyableContainer {
    ChartImpl getChart();

    Chart2 getChartModel();

    Object getChartModelLink();

    ChartDataSource getDataSource();

    Font getDefaultFont();

    FormatFlag getDefaultValueFormat();

    DrawingGroup getDrawingGroupImpl();

    LockGroup getGroup();

    Palette getPalette();

    LegendFieldHost getPivotGraphSource();

    Terminable getUndoClient(final InsertDeleteEdit p0);

    int getValueFormatCount();

    String[] getValueFormats(final int p0, final CalcContext p1);

    void initNewShape(final ShapeImpl p0);

    boolean isChartSheet();

    boolean isDrawingClient();

    boolean isPivotGraph();

    boolean isPlotVisibleValuesOnly();

    boolean isResizable();

    boolean isSizeWithWindow();

    Font makeFont(final Font p0);

    FormatFlag makeValueFormat(final FormatFlag p0);

    void modified();

    void onAddShape(final ShapeImpl p0);

    void onDeleteShape(final ShapeImpl p0);

    void onGroupShape(final ShapeImpl p0);

    void onPlacingShape(final ShapeImpl p0);

    void onPlacedShape(final ShapeImpl p0);

    void onUngroupShape(final ShapeImpl p0);

    void setDataSource(final ChartDataSource p0);

    void setPlotVisibleValuesOnly(final boolean p0);

    void setSizeWithWindow(final boolean p0);
}
