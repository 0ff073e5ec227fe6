/*
 * Hosts a chart inside a worksheet as a sheet object. It owns a chart.ChartImpl view, the series
 * data (range-based ChartRangeData or pivot ChartTitles) and a Chart2 model that is built on first
 * use. Series, title and formula accessors delegate to that data, either directly or through
 * getRangeDataChecked, which rejects pivot data. As a ChartHost it forwards fonts, formats,
 * palette, lock group and undo to the owning book, and it keeps drawing shapes in m_shapes indexed
 * by an id counter. The nested API wraps the public operations in getLock/releaseLock for outside
 * callers.
 */
package sheet;

import chart.Chart2;
import chart.ChartDataSource;
import chart.ChartHost;
import chart.LegendFieldHost;

import app.drawing.ClientAnchor;
import app.drawing.ContainerShape;
import app.drawing.DrawingGroup;
import app.drawing.GroupShapeImpl;
import app.drawing.ShapeImpl;
import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeUtils;
import app.drawing.Terminable;

import app.binary.CalcContext;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ElementBase;
import app.binary.FormatFlag;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SparseArray;

import view.DocumentModel;

import app.paint.Bounds;
import app.paint.Font;
import app.paint.Palette;

import app.binary.ErrorResources;

public class ChartImpl extends SheetObject implements ChartHost
{
  /**
   * sizeWithWindow is true if the graph should be sized with the window (only
   * valid for chart sheet)
   */
  boolean sizeWithWindow;

  /**
   * Set true by initDefaults; setPlotVisibleValuesOnly invalidates data whenever the value
   * actually changes.
   */
  boolean plotVisibleOnly;

  /**
   * Series data. It is range data when getType() returns 0 and is otherwise treated as pivot data
   * (ChartTitles). isRangeData, getRangeData, getRangeDataChecked and getPivotData all branch on
   * this type, so data must be non-null before any of them runs.
   */
  ChartSeriesBase data;

  /**
   * Stays null until getChartModel first runs. sharedCopy does not copy it, so a copied chart
   * builds its own model on demand.
   */
  Chart2 chartModel;

  /**
   * The chart view, constructed with this object as its host. getModel hands it out as the
   * document model, and geometry queries such as getTwipsCoordinates read from it.
   */
  chart.ChartImpl chart = new chart.ChartImpl(this);

  /**
   * Holds the highest shape id issued or seen. initNewShape pre-increments it for each new shape,
   * and onAddShape raises it to any larger id it meets, so newly issued ids stay above every id
   * already present.
   */
  int addSeries = 0;

  /**
   * Shapes stored by their ShapeAnchor id. The element class is loaded once and cached in the
   * static field below; deleted shapes leave a null slot at their index.
   */
  public SparseArray m_shapes = new SparseArray(shapeImplClass == null ? (shapeImplClass = loadClass("app.drawing.ShapeImpl")) : shapeImplClass);
  static Class shapeImplClass;

  /**
   * Each public constructor passes type code 5 to SheetObject and then runs initDefaults. They
   * differ only in how the drawing shape is supplied: a group shape, a client anchor or a
   * container stub.
   */
  public ChartImpl(Worksheet s, GroupShapeImpl gs)
  {
    super(s, gs, (short) 5);
    initDefaults();
  }

  public ChartImpl(Worksheet s, ClientAnchor ca)
  {
    super(s, ca, (short) 5);
    initDefaults();
  }

  public ChartImpl(Worksheet s, ContainerShape.Stub ds)
  {
    super(s, ds, (short) 5);
    initDefaults();
  }

  /**
   * Copy constructor. It skips initDefaults, so data stays null until sharedCopy assigns it.
   */
  protected ChartImpl(ChartImpl src, CopyInfo info)
  {
    super(src, info);
  }// copy

  protected CopyableContainer sharedNewInstance(CopyInfo info)
  {
    return new ChartImpl(this, info);
  }

  protected void sharedCopy(CopySource s,
      CopyInfo info)
  {
    // The superclass part is copied first; the chart-specific fields follow.
    super.sharedCopy(s, info);

    ChartImpl cs = (ChartImpl) s;

    // These options come from info and the source's drawing group, and are used for both the data
    // clone and the chart copy. chartModel and m_shapes are left at their fresh values.
    CopyOptions ci = CopyOptions.getCopyInfo(info, cs.m_dg);

    this.data = (ChartSeriesBase) SheetRefs.clone(cs.data, ci);
    this.chart.copy(cs.chart, ci);

    this.plotVisibleOnly = cs.plotVisibleOnly;
    this.sizeWithWindow = cs.sizeWithWindow;
  }

  /**
   * Range-only operations like this one go through getRangeDataChecked. On pivot data they throw
   * SheetException instead of failing on a cast.
   */
  public void addSeries() throws SheetException, ElementBase
  {
    getRangeDataChecked().addSeries();
  }

  public String getAxisTitle(short axisId, int seriesNo)
  throws InvalidArgException
  {
    // Title and axis-title accessors call data directly, so they work for either kind of data.
    return data.getAxisTitle(axisId, seriesNo);
  }

  public String getAxisTitleLocal(short axisId, int seriesNo)
  throws InvalidArgException
  {
    return data.getAxisTitleLocal(axisId, seriesNo);
  }

  public String getCategoryFormula() throws SheetException, ElementBase
  {
    return getRangeDataChecked().getCategoryFormula();
  }

  public String getCategoryFormulaLocal() throws SheetException, ElementBase
  {
    return getRangeDataChecked().getCategoryFormulaLocal();
  }

  public chart.ChartImpl getChart()
  {
    return chart;
  }

  /**
   * Wraps chart in a chart.Formula with a null second argument on the first call; later calls,
   * including getChartType and setChartType, reuse that same object.
   */
  public Chart2 getChartModel()
  {
    if(chartModel == null)
      chartModel = new chart.Formula(chart, null);
    return chartModel;
  }

  public short getChartType()
  {
    return getChartModel().getChartType();
  }

  public String getLinkRange()
  {
    ChartRangeData crd = getRangeData();
    // Null for pivot data. The false flag selects the plain text form here; getLinkRangeLocal
    // passes true.
    return crd != null ? crd.formulaText(false) : null;
  }

  public String getLinkRangeLocal()
  {
    ChartRangeData crd = getRangeData();
    return crd != null ? crd.formulaText(true) : null;
  }

  public String getSeriesName(int series) throws SheetException,
  InvalidArgException
  {
    return getRangeDataChecked().getSeriesName(series);
  }

  public String getSeriesNameLocal(int series) throws SheetException,
  InvalidArgException
  {
    return getRangeDataChecked().getSeriesNameLocal(series);
  }

  public String getTitle()
  {
    return data.getTitle();
  }

  public String getTitleLocal()
  {
    return data.getTitleLocal();
  }

  public String getSeriesXValueFormula(int series) throws SheetException,
  InvalidArgException, ElementBase
  {
    return getRangeDataChecked().getSeriesXValueFormula(series);
  }

  public String getSeriesXValueFormulaLocal(int series)
  throws SheetException, InvalidArgException, ElementBase
  {
    return getRangeDataChecked().getSeriesXValueFormulaLocal(series);
  }

  public String getSeriesYValueFormula(int series) throws SheetException,
  InvalidArgException
  {
    return getRangeDataChecked().getSeriesYValueFormula(series);
  }

  public String getSeriesYValueFormulaLocal(int series) throws SheetException,
  InvalidArgException
  {
    return getRangeDataChecked().getSeriesYValueFormulaLocal(series);
  }

  public String getSeriesSizeValueFormula(int series) throws SheetException,
  InvalidArgException, ElementBase
  {
    return getRangeDataChecked().getSeriesSizeValueFormula(series);
  }

  public String getSeriesSizeValueFormulaLocal(int series)
  throws SheetException, InvalidArgException, ElementBase
  {
    return getRangeDataChecked().getSeriesSizeValueFormulaLocal(series);
  }

  public boolean isSeriesInRows()
  {
    ChartRangeData crd = getRangeData();

    // Pivot data answers false rather than throwing.
    return crd != null ? crd.isSeriesInRows() : false;
  }

  public void removeSeries(int series) throws SheetException,
  InvalidArgException, ElementBase
  {
    getRangeDataChecked().removeSeries(series);
  }

  public void setAxisTitle(short axisId, int seriesNo, String s)
  throws InvalidArgException, ElementBase
  {
    data.setAxisTitle(axisId, seriesNo, s);
  }

  public void setAxisTitleLocal(short axisId, int seriesNo, String s)
  throws InvalidArgException
  {
    data.setAxisTitleLocal(axisId, seriesNo, s);
  }

  public void setCategoryFormula(String s) throws SheetException,
  InvalidArgException, ElementBase
  {
    getRangeDataChecked().setCategoryFormula(s);
  }

  public void setCategoryFormulaLocal(String s) throws SheetException,
  InvalidArgException, ElementBase
  {
    getRangeDataChecked().setCategoryFormulaLocal(s);
  }

  public void setChartType(short type) throws InvalidArgException,
  LocalizedException
  {
    getChartModel().setChartType(type);
  }

  public void setLinkRange(String s, boolean addAsNeeded)
  throws SheetException, InvalidArgException
  {
    getRangeDataChecked().setLinkRange(s, addAsNeeded);
  }

  public void setLinkRangeLocal(String s, boolean addAsNeeded)
  throws SheetException, InvalidArgException
  {
    getRangeDataChecked().setLinkRangeLocal(s, addAsNeeded);
  }

  public void setSeriesName(int series, String s) throws SheetException,
  InvalidArgException
  {
    getRangeDataChecked().setSeriesName(series, s);
  }

  public void setSeriesNameLocal(int series, String s)
  throws SheetException, InvalidArgException
  {
    getRangeDataChecked().setSeriesNameLocal(series, s);
  }

  public void setTitle(String s) throws InvalidArgException
  {
    data.setTitle(s);
  }

  public void setTitleLocal(String s) throws InvalidArgException
  {
    data.setTitleLocal(s);
  }

  public void setSeriesXValueFormula(int series, String s)
  throws SheetException, InvalidArgException, ElementBase
  {
    getRangeDataChecked().setSeriesXValueFormula(series, s);
  }

  public void setSeriesXValueFormulaLocal(int series, String s)
  throws SheetException, InvalidArgException, ElementBase
  {
    getRangeDataChecked().setSeriesXValueFormulaLocal(series, s);
  }

  public void setSeriesYValueFormula(int series, String s)
  throws SheetException, InvalidArgException
  {
    getRangeDataChecked().setSeriesYValueFormula(series, s);
  }

  public void setSeriesYValueFormulaLocal(int series, String s)
  throws SheetException, InvalidArgException
  {
    getRangeDataChecked().setSeriesYValueFormulaLocal(series, s);
  }

  public void setSeriesSizeValueFormula(int series, String s)
  throws SheetException, InvalidArgException, ElementBase
  {
    getRangeDataChecked().setSeriesSizeValueFormula(series, s);
  }

  public void setSeriesSizeValueFormulaLocal(int series, String s)
  throws SheetException, InvalidArgException, ElementBase
  {
    getRangeDataChecked().setSeriesSizeValueFormulaLocal(series, s);
  }

  public Formula getFormula(int formulaIndex)
  {
    // Formula access is index based over data; getFormulaCount supplies the bound through
    // data.getDepth().
    return data.getFormulaAt(formulaIndex);
  }

  public FormulaHolder getFormulaContainer(int formulaIndex)
  {
    return data.getDataRefAt(formulaIndex);
  }

  public int getFormulaCount()
  {
    return data.getDepth();
  }

  public DocumentModel getModel()
  {
    return chart;
  }

  public ChartTitles getPivotData()
  {
    // Because isPivotGraph is the negation of isRangeData, exactly one of getPivotData and
    // getRangeData returns a non-null value for any data.
    return isPivotGraph() ? (ChartTitles) data : null;
  }

  public ChartRangeData getRangeData()
  {
    return isRangeData() ? (ChartRangeData) data : null;
  }

  public ChartRangeData getRangeDataChecked() throws SheetException
  {
    // Throws SheetException.eInvalidObject when the data is pivot data; otherwise the cast inside
    // getRangeData is guaranteed to succeed.
    if(!isRangeData()) throw new SheetException(SheetException.eInvalidObject);
    return getRangeData();
  }

  public Bounds getTwipsCoordinates()
  {
    return chart.getTwipsCoordinates();
  }

  /**
   * Called when intializing a chart sheet.
   */
  public void initChartSheet()
  {
    // Resets the chart to its default twips dimensions and clears the flag directly. Unlike
    // setSizeWithWindow, it sends no modification notice to the book.
    getChart().setTwipsDimensionsDefault();
    sizeWithWindow = false;
  }

  /**
   * Returns true if the associated data is normal range data.
   */
  public boolean isRangeData()
  {
    // createChartData produces ChartTitles for tag 1 and range data for every other tag; type 0 is
    // the range case tested here.
    return data.getType() == 0;
  }

  /**
   * Returns true if the chart should be sized with the window (only valid for
   * chart sheets).
   */
  public boolean isSizeWith()
  {
    return sizeWithWindow;
  }

  public boolean isXValueScale()
  {
    return chart.isXValueScale();
  }

  public boolean usesSizeValues()
  {
    return chart.usesSizeValues();
  }

  public void parseSelection(Selection selection)
  {
    data.applyFormat(selection);
  }

  public void recalc()
  {
    // Recalculation only clears the data's cached state; clearState below invalidates it instead.
    data.clearState();
  }

  void clearState()
  {
    data.invalidate();
  }

  public void setDefaults()
  {
    try
    {
      // A LocalizedException from data.setDefaults is swallowed, so callers cannot tell whether
      // the defaults were applied.
      data.setDefaults();
    }
    catch (LocalizedException e)
    {
    }
  }

  protected String getDefaultName()
  {
    // The name is a localized resource string formatted with this object's id, looked up in the
    // book's lock group.
    return ErrorResources.getResources(getGroup()).
    formatString(1073741827, Integer.toString(getID()));
  }

  public Object getChartModelLink()
  {
    return getAPI();
  }

  public ChartDataSource getDataSource()
  {
    return data.asSeries();
  }

  public Font getDefaultFont()
  {
    // ChartHost services from here through makeValueFormat are forwarded to the owning book, so
    // the chart shares the workbook's fonts, value formats, palette, drawing group and undo
    // handling.
    return m_sheet.m_book.getDefaultFont();
  }

  public FormatFlag getDefaultValueFormat()
  {
    return m_sheet.m_book.getDefaultValueFormat();
  }

  public DrawingGroup getDrawingGroupImpl()
  {
    return m_sheet.m_book.getDrawingGroupImpl();
  }

  public LockGroup getGroup()
  {
    return m_sheet.m_book.getGroup();
  }

  public Palette getPalette()
  {
    return m_sheet.m_book.getPalette();
  }

  public LegendFieldHost getPivotGraphSource()
  {
    return this.getPivotData();
  }

  public Terminable getUndoClient(InsertDeleteEdit edit)
  {
    return m_sheet.m_book.getUndoClient(edit);
  }

  public int getValueFormatCount()
  {
    return m_sheet.m_book.getValueFormatCount();
  }

  public String[] getValueFormats(int category,
      CalcContext ci)
  {
    return m_sheet.m_book.getValueFormats(category, ci);
  }

  public void initNewShape(ShapeImpl shape)
  {
    // Each new shape receives an anchor holding a fresh id. For example, with addSeries at 3 the
    // new anchor gets id 4 and addSeries becomes 4; on an empty chart the first id is 1.
    ShapeAnchor sa = new ShapeAnchor(shape);
    sa.shapeId  = ++addSeries;
    shape.m_cd  = sa;
  }

  public boolean isChartSheet()
  {
    return m_sheet.isChartSheet();
  }

  public boolean isDrawingClient()
  {
    // Always reports itself as a drawing client, so the shape callbacks below are in effect for
    // every chart.
    return true;
  }

  public boolean isPlotVisibleValuesOnly()
  {
    return plotVisibleOnly;
  }

  public boolean isPivotGraph()
  {
    return !isRangeData();
  }

  public boolean isResizable()
  {
    // An embedded chart is always resizable; a chart sheet is resizable only when it sizes with
    // its window.
    return !isChartSheet() || isSizeWithWindow();
  }

  public boolean isSizeWithWindow()
  {
    return sizeWithWindow;
  }

  public Font makeFont(Font base)
  {
    return m_sheet.m_book.newFont(base);
  }

  public FormatFlag makeValueFormat(FormatFlag base)
  {
    return m_sheet.m_book.newValueFormat(base);
  }

  public void modified()
  {
    // Changes are recorded on the drawing group rather than on the sheet directly.
    m_dg.setModified();
  }

  public void onAddShape(ShapeImpl s)
  {
    // s.m_cd must already hold a ShapeAnchor, as set by initNewShape, or this cast fails.
    ShapeAnchor sa = (ShapeAnchor) s.m_cd;
    // The array is grown to id + 1 so the id is a valid index; for example, id 4 needs size 5.
    m_shapes.growSize(sa.shapeId + 1);
    m_shapes.setObject(sa.shapeId, s);
    // A shape loaded with a larger id than any issued raises the counter, so initNewShape never
    // issues an id that is already in use.
    if(sa.shapeId > addSeries) addSeries = sa.shapeId;
  }

  public void onDeleteShape(ShapeImpl s)
  {
    ShapeAnchor sa = (ShapeAnchor) s.m_cd;
    // Only the slot is cleared; addSeries keeps its value, so the freed id is not issued again.
    m_shapes.setObject(sa.shapeId, null);
  }

  public void onGroupShape(ShapeImpl s)
  {
    // Do nothing
  }

  public void onPlacingShape(ShapeImpl shape)
  {
  }

  public void onPlacedShape(ShapeImpl shape)
  {
  }

  public void onUngroupShape(ShapeImpl s)
  {
    // Do nothing
  }

  public void setDataSource(ChartDataSource source)
  {
    // This is an identity check, so setting the same source again skips invalidateData. The source
    // must be a ChartSeriesBase, or the cast fails.
    if(data != source)
    {
      data = (ChartSeriesBase) source;
      chart.invalidateData();
    }
  }

  public void setPlotVisibleValuesOnly(boolean g)
  {
    // Only a real change invalidates the data, which avoids needless recomputation.
    if(plotVisibleOnly != g)
    {
      plotVisibleOnly = g;
      data.invalidate();
    }
  }

  public void setSizeWithWindow(boolean f)
  {
    // Ignored for embedded charts and when the value is unchanged. Turning sizing off restores the
    // default twips dimensions first. The sheet then re-initializes as a chart sheet, and the book
    // is notified with this sheet's number.
    if(isChartSheet() && sizeWithWindow != f)
    {
      sizeWithWindow = f;
      if(!f) chart.setTwipsDimensionsDefault();
      m_sheet.initChartSheet();
      m_sheet.m_book.notifyModified(8,
          128, m_sheet
          .getSheetNumber(), 1073741824,
          32768, m_sheet.getSheetNumber(), 
          -2, -2);
    }
  }

  public void setFontsAsUsed()
  {
    chart.setFontsAsUsed();
  }

  protected ShapeImpl.API createApi()
  {
    // The API returned here is the locked wrapper defined below.
    return new API();
  }

  private ChartSeriesBase createChartData(short tag)
  {
    switch (tag)
    {
    case 1:
      return new ChartTitles(this);

    default:
      return new ChartRangeData(this);
    }
  }

  private void initDefaults()
  {
    // Starts with range data (tag 0) and an initialized chart, plots visible values only, and does
    // not size with the window.
    data = createChartData((short) 0);
    chart.init(true);
    plotVisibleOnly = true;
    sizeWithWindow = false;
  }

  /**
   * Called from the m_shapes field initializer, where a checked exception cannot escape. A missing
   * class is therefore rethrown as NoClassDefFoundError, with the original exception as its cause.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  /**
   * Wrapper returned by createApi. Each delegating method takes the lock, calls the enclosing
   * chart through outer, and then releases the lock; the try/finally forms release it even when
   * the delegate throws.
   */
  public class API extends ShapeImpl.API implements ChartFormulaSource
  {
    public void addSeries() throws SheetException, ElementBase
    {
      getLock();
      try
      {
        outer.addSeries();
      }
      finally
      {
        releaseLock();
      }
    }

    public String getAxisTitle(short axisId, int seriesNo)
    throws InvalidArgException
    {
      getLock();
      String retValue = outer.getAxisTitle(axisId, seriesNo);
      releaseLock();
      return retValue;
    }

    public String getAxisTitleLocal(short axisId, int seriesNo)
    throws InvalidArgException
    {
      getLock();
      String retValue = outer.getAxisTitleLocal(axisId, seriesNo);
      releaseLock();
      return retValue;
    }

    public String getCategoryFormula() throws SheetException, ElementBase
    {
      getLock();
      try
      {
        return outer.getCategoryFormula();
      }
      finally
      {
        releaseLock();
      }
    }

    public String getCategoryFormulaLocal() throws SheetException,
    ElementBase
    {
      getLock();
      try
      {
        return outer.getCategoryFormulaLocal();
      }
      finally
      {
        releaseLock();
      }
    }

    public Chart2 getChartModel()
    {
      getLock();
      Chart2 result = outer.getChartModel();
      releaseLock();
      return result;
    }

    public short getChartType()
    {
      getLock();
      short retValue = outer.getChartType();
      releaseLock();
      return retValue;
    }

    /**
     * Returns the enclosing chart without taking the lock; copy relies on it to reach the source
     * chart.
     */
    public ChartImpl getFcChartImpl()
    {
      return ChartImpl.this;
    }

    public String getLinkRange()
    {
      getLock();
      String retValue = outer.getLinkRange();
      releaseLock();
      return retValue;
    }

    public String getLinkRangeLocal()
    {
      getLock();
      String retValue = outer.getLinkRangeLocal();
      releaseLock();
      return retValue;
    }

    public String getSeriesName(int series) throws SheetException,
    InvalidArgException
    {
      getLock();
      try
      {
        return outer.getSeriesName(series);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSeriesNameLocal(int series) throws SheetException,
    InvalidArgException
    {
      getLock();
      try
      {
        return outer.getSeriesNameLocal(series);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getTitle()
    {
      getLock();
      String retValue = outer.getTitle();
      releaseLock();
      return retValue;
    }

    public String getTitleLocal()
    {
      getLock();
      String retValue = outer.getTitleLocal();
      releaseLock();
      return retValue;
    }

    public String getSeriesXValueFormula(int seriesNo) throws SheetException,
    InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        return outer.getSeriesXValueFormula(seriesNo);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSeriesXValueFormulaLocal(int seriesNo)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        return outer.getSeriesXValueFormulaLocal(seriesNo);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSeriesYValueFormula(int seriesNo) throws SheetException,
    InvalidArgException
    {
      getLock();
      try
      {
        return outer.getSeriesYValueFormula(seriesNo);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSeriesYValueFormulaLocal(int seriesNo)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        return outer.getSeriesYValueFormulaLocal(seriesNo);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSeriesSizeValueFormula(int seriesNo)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        return outer.getSeriesSizeValueFormula(seriesNo);
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSeriesSizeValueFormulaLocal(int seriesNo)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        return outer.getSeriesSizeValueFormulaLocal(seriesNo);
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isSeriesInRows()
    {
      getLock();
      boolean retValue = outer.isSeriesInRows();
      releaseLock();
      return retValue;
    }

    public void removeSeries(int series) throws SheetException,
    InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.removeSeries(series);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setAxisTitle(short axisId, int seriesNo, String title)
    throws InvalidArgException, ElementBase
    {
      getLock();
      outer.setAxisTitle(axisId, seriesNo, title);
      releaseLock();
    }

    public void setAxisTitleLocal(short axisId, int seriesNo, String title)
    throws InvalidArgException
    {
      getLock();
      outer.setAxisTitleLocal(axisId, seriesNo, title);
      releaseLock();
    }

    public void setCategoryFormula(String formula) throws SheetException,
    InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.setCategoryFormula(formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setCategoryFormulaLocal(String formula)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.setCategoryFormulaLocal(formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setChartType(short chartType) throws InvalidArgException,
    LocalizedException
    {
      getLock();
      outer.setChartType(chartType);
      releaseLock();
    }

    public void setLinkRange(String range, boolean addAsNeeded)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        outer.setLinkRange(range, addAsNeeded);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setLinkRangeLocal(String range, boolean addAsNeeded)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        outer.setLinkRangeLocal(range, addAsNeeded);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesName(int series, String name)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        outer.setSeriesName(series, name);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesNameLocal(int series, String name)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        outer.setSeriesNameLocal(series, name);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setTitle(String title) throws InvalidArgException
    {
      getLock();
      outer.setTitle(title);
      releaseLock();
    }

    public void setTitleLocal(String title) throws InvalidArgException
    {
      getLock();
      outer.setTitleLocal(title);
      releaseLock();
    }

    public void setSeriesXValueFormula(int series, String formula)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.setSeriesXValueFormula(series, formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesXValueFormulaLocal(int series, String formula)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.setSeriesXValueFormulaLocal(series, formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesYValueFormula(int series, String formula)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        outer.setSeriesYValueFormula(series, formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesYValueFormulaLocal(int series, String formula)
    throws SheetException, InvalidArgException
    {
      getLock();
      try
      {
        outer.setSeriesYValueFormulaLocal(series, formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesSizeValueFormula(int series, String formula)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.setSeriesSizeValueFormula(series, formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSeriesSizeValueFormulaLocal(int series, String formula)
    throws SheetException, InvalidArgException, ElementBase
    {
      getLock();
      try
      {
        outer.setSeriesSizeValueFormulaLocal(series, formula);
      }
      finally
      {
        releaseLock();
      }
    }

    public Worksheet2 getSheet()
    {
      getLock();
      Worksheet retValue = outer.getSheet();
      releaseLock();
      return retValue;
    }

    /**
     * Locks this API first and then the source API, and releases them in reverse order through
     * nested finally blocks. The source must be a ChartImpl.API, because it is cast to reach its
     * chart. The copy options are built from this sheet and the source's sheet and initialized
     * with both drawing groups before the source chart is copied into this one.
     */
    public void copy(ChartFormulaSource application) throws LocalizedException
    {
      getLock();
      try
      {
        application.getLock();
        try
        {
          Worksheet src = (Worksheet) application.getSheet();
          ShapeImpl other = ((ChartImpl.API) application).getFcChartImpl();

          CopyOptions ci = new CopyOptions(outer.m_sheet, src);
          ShapeUtils.initCopyInfo(ci, other.m_dg, ChartImpl.this.m_dg);
          ChartImpl.this.copy(other, ci);
        }
        finally
        {
          application.releaseLock();
        }
      }
      finally
      {
        releaseLock();
      }
    }

    public API()
    {
      super();
      // Holds the enclosing chart so every delegating call goes through a single final field.
      outer = ChartImpl.this;
    }

    private final ChartImpl outer;
  }
}
