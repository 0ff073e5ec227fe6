/*
 * Lays out, places and paints the chart legend as a set of KeyLabelItem entries, one per item of
 * the painter's LegendEntryGroup. Items are rebuilt from that group only when the dirty flag is
 * set. They are then measured against the painter's inner size, and measured a second time with
 * the title's height removed when the legend would overlap the title. Measuring sets the legend's
 * size and position from its placement code, makes room by changing the painter data bounds, and
 * arranges the items in one row or a grid. Measuring runs only while the painter's
 * legendLayoutPending flag is set, and the later centering pass only while legendCenterPending is
 * set, with each pass clearing its flag; several helpers borrow the painter's global point and
 * release it after reading it.
 */
package chart;

import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Size;
import app.paint.Point2;

class Legend2 extends TitleBase
{

    /**
     * Items start empty, and markDirty makes sure the first visibility check or measure builds
     * them from the legend entry group.
     */
    Legend2(ChartContext2 painter)
    {
        super(painter);
        maxItemSize = new Size();
        totalItemSize = new Size();
        // The KeyLabelItem class is looked up once, cached in the static field and passed to the
        // SparseArray.
        items = new SparseArray(legendItemInfoClass != null ? legendItemInfoClass : (legendItemInfoClass = classForName("chart.KeyLabelItem")));
        markDirty();
    }

    public boolean isVisible()
    {
        // Items are refreshed before counting, so a legend that is switched on but has no entries
        // reports itself hidden.
        if(getLegendInfo().isVisible())
        {
            refreshIfDirty();
            return size() > 0;
        } else
        {
            return false;
        }
    }

    public void model2ViewSize(AutoBounds autobounds, int viewWidth, int viewHeight)
    {
        // Auto-sized legends get their size from computeSize during measuring, so nothing happens
        // here for them.
        if(!autobounds.isAutoSize())
        {
            Bounds bounds = getLegendInfo().getTwipsCoordinates();
            // An empty stored twips rectangle falls back to the base sizing; otherwise its width
            // and height are converted to device units.
            if(bounds.isEmpty())
                super.model2ViewSize(autobounds, viewWidth, viewHeight);
            else
            {
                width = m_painter.twipsToDeviceX(bounds.width);
                height = m_painter.twipsToDeviceY(bounds.height);
            }
        }
    }

    protected BackDrop getBackDrop()
    {
        return getLegendInfo();
    }

    protected Label getLabel()
    {
        return getLegendInfo();
    }

    protected AutoBounds getModelLocation()
    {
        return getLegendInfo().getLocation();
    }

    void positionItems()
    {
        // The paired moveByHeight calls shift the legend up by the layout height around
        // positionLegend and then restore it; the third argument is false only after the
        // title-avoiding pass.
        moveByHeight(true);
        m_painter.positionLegend(this, isAutoSizeModel(), !flipped);
        moveByHeight(false);
    }

    void measure(DrawContext drawcontext)
    {
        refreshIfDirty();
        // The full layout runs once per pending request, and the flag is cleared at the end so
        // that later draws reuse the result.
        if(m_painter.legendLayoutPending)
        {
            flipped = false;
            measureInner(drawcontext);
            // If the first measurement overlaps the visible title, measuring repeats with flipped
            // set so that the available height excludes the title, and the centering request from
            // that pass is dropped.
            if(shouldAdjustForTitle())
            {
                flipped = true;
                measureInner(drawcontext);
                m_painter.legendCenterPending = false;
            }
            // Space is reserved and items are arranged once, after the last measuring pass, so
            // they use the final size and position.
            arrangeItems(drawcontext);
            m_painter.legendLayoutPending = false;
        }
    }

    void placeLegend(DrawContext drawcontext)
    {
        // Re-centers against the painter data's inner bounds, which reserveSpace may have changed
        // since positionByPlacement ran.
        if(m_painter.legendCenterPending)
        {
            PainterData painterData = getPainterData();
            Bounds bounds = painterData.getInnerBounds();
            if(!painterData.equals(bounds))
            {
                int oldX = x;
                int oldY = y;
                moveByHeight(true);
                // Placements 0 and 2 re-center horizontally and 3 and 4 vertically; other codes
                // keep the position. For example, inner x 100, inner width 600 and legend width
                // 200 give x 300.
                switch(getLegendInfo().getPlacement())
                {
                case 0:
                case 2:
                    x = bounds.x + (bounds.width - width) / 2;
                    break;

                case 3:
                case 4:
                    y = bounds.y + (bounds.height - height) / 2;
                    break;
                }
                moveByHeight(false);
                // If the new position overlaps the title, the old coordinates are restored and the
                // items stay where they are; otherwise the model is updated and every item moves
                // by the same delta.
                if(shouldAdjustForTitle())
                {
                    x = oldX;
                    y = oldY;
                } else
                {
                    view2Model();
                    int dx = x - oldX;
                    int dy = y - oldY;
                    if(dx != 0 || dy != 0)
                        translateItems(dx, dy);
                }
            }
            m_painter.legendCenterPending = false;
        }
    }

    void draw(DrawContext drawcontext, SelectionState selectionstate)
    {
        // A null draw context runs a selection-only pass. In API mode, items are driven without a
        // visibility test unless checkAPISelection returns true. Otherwise, a visible legend that
        // needs repainting registers itself and drives only the items that intersect it.
        if(drawcontext == null)
        {
            if(selectionstate.isAPIMode())
            {
                if(!selectionstate.checkAPISelection(this))
                {
                    refreshIfDirty();
                    paintItems(drawcontext, selectionstate, false);
                }
            } else
            if(isVisible() && m_painter.needsRepaint(this))
            {
                registerSelection(selectionstate);
                paintItems(drawcontext, selectionstate, true);
            }
        } else
        if(isVisible())
        {
            measure(drawcontext);
            placeLegend(drawcontext);
            if(m_painter.needsRepaint(this))
            {
                drawBackDrop(drawcontext);
                paintItems(drawcontext, selectionstate, true);
            }
        }
    }

    void paintItems(DrawContext drawcontext, SelectionState selectionstate, boolean skipOutside)
    {
        if(drawcontext != null)
        {
            // The clip is the legend bounds shrunk by the m_iX18/m_iY18 inset; the bounds are
            // grown back straight away, and restoreClip at the end undoes saveClip.
            drawcontext.saveClip();
            grow(-m_painter.m_iX18, -m_painter.m_iY18);
            drawcontext.clip(this);
            grow(m_painter.m_iX18, m_painter.m_iY18);
        }
        int count = size();
        for(int j = 0; j < count; j++)
        {
            KeyLabelItem item = itemAt(j);
            // When skipOutside is true, only items whose bounds intersect the legend are painted.
            if(!skipOutside || intersects(item))
                item.paintSelection(drawcontext, selectionstate);
        }

        if(drawcontext != null)
            drawcontext.restoreClip();
    }

    LegendEntryGroup getLegendInfo()
    {
        return m_painter.getLegendEntryGroup();
    }

    void markDirty()
    {
        // Only sets the flag; the items are rebuilt at the next isVisible, measure or API-mode
        // draw.
        dirty = true;
    }

    boolean isAutoSizeModel()
    {
        return getModelLocation().isAutoSize();
    }

    boolean isVerticalLegend()
    {
        return getLegendInfo().isVertical();
    }

    void setAutoSized(boolean autoSize)
    {
        // Switching to manual size also lets the legend entry group record the size from the
        // current layout.
        super.setAutoSized(autoSize);
        if(!autoSize)
            getLegendInfo().updateForManualSizeFromLayout();
    }

    // Shifts the legend up (or back down) by the height of the legend layout, if one is shown.
    private void moveByHeight(boolean up)
    {
        if(m_painter.isLegendLayoutShown())
        {
            int layoutHeight = getLegendLayout().height;
            // Callers pair a true call with a false call, so the net move is zero; coordinates
            // assigned between the two calls therefore end up shifted down by the layout height.
            moveY(up ? -layoutHeight : layoutHeight);
        }
    }

    private void refreshIfDirty()
    {
        if(dirty)
        {
            syncItems();
            dirty = false;
        }
    }

    private void positionByPlacement()
    {
        // Only placements 0, 2, 3 and 4 request centering, and nothing is positioned unless the
        // painter's auto layout is on.
        m_painter.legendCenterPending = false;
        if(m_painter.m_bAutoLayout)
        {
            PainterData painterData = getPainterData();
            int marginX = m_painter.m_iX144;
            int marginY = m_painter.m_iY144;
            moveByHeight(true);
            // Each placement sets x and y from the painter and painter data bounds with the
            // m_iX144/m_iY144 margins. For example, case 5 with painter width 800, legend width
            // 150 and margin 10 puts x at 640 and y at 10. Code 7 and unknown codes keep the
            // current position.
            switch(getLegendInfo().getPlacement())
            {
            case 0:
                x = painterData.x + (painterData.width - width) / 2;
                y = (m_painter.height - height) - marginY;
                m_painter.legendCenterPending = true;
                break;

            case 1:
                x = (m_painter.width - width) - marginX;
                // A legend shorter than half the available height is aligned to the top margin; a
                // taller one is centered on the painter data.
                if(isShortLegend())
                    y = marginY;
                else
                    y = painterData.y + (painterData.height - height) / 2;
                break;

            case 2:
                x = painterData.x + (painterData.width - width) / 2;
                TitleBox titleBox = m_painter.getTitleBox();
                // Sits just under the title box when it is visible, or at the top margin when it
                // is not.
                y = titleBox.isVisible() ? titleBox.bottom() + marginY : marginY;
                m_painter.legendCenterPending = true;
                break;

            case 3:
                x = (m_painter.width - width) - marginX;
                y = painterData.y + (painterData.height - height) / 2;
                m_painter.legendCenterPending = true;
                break;

            case 4:
                x = marginX;
                y = painterData.y + (painterData.height - height) / 2;
                m_painter.legendCenterPending = true;
                break;

            case 5:
                x = (m_painter.width - width) - marginX;
                y = marginY;
                break;

            case 6:
                x = (m_painter.width - width) - marginX;
                y = (m_painter.height - height) - marginY;
                break;

            case 8:
                x = marginX;
                y = marginY;
                break;

            case 9:
                x = marginX;
                y = (m_painter.height - height) - marginY;
                break;

            case 7:
            default:
                break;
            }
            moveByHeight(false);
        }
    }

    private void reserveSpace()
    {
        // Makes room for the placement chosen in positionByPlacement by shrinking the painter data
        // width or height, or by moving it, by the legend size plus the m_iX72/m_iY72 gap. For
        // example, case 0 with height 60 and gap 8 takes 68 from the height.
        if(m_painter.m_bAutoLayout)
        {
            PainterData painterData = getPainterData();
            int gapX = m_painter.m_iX72;
            int gapY = m_painter.m_iY72;
            moveByHeight(true);
            switch(getLegendInfo().getPlacement())
            {
            case 0:
                painterData.height -= height + gapY;
                break;

            case 1:
                painterData.width -= width + gapX;
                // Matches the top alignment of a short legend in positionByPlacement by also
                // moving the painter data down.
                if(isShortLegend())
                    painterData.moveY(height + gapY);
                break;

            case 2:
                painterData.moveY(height + gapY);
                break;

            case 3:
            case 5:
            case 6:
                painterData.width -= width + gapX;
                break;

            case 4:
            case 8:
            case 9:
                painterData.moveX(width + gapX);
                break;

            case 7:
            default:
                break;
            }
            moveByHeight(false);
        }
    }

    private boolean canReduceFont()
    {
        // Fonts can be reduced only under auto layout and only when the legend entry group allows
        // it.
        return m_painter.m_bAutoLayout && getLegendInfo().doReduceFont();
    }

    private void adjustForTitle(Point2 availSize)
    {
        // Starts from the painter's inner size; in the flipped pass it removes the height down to
        // the title box bottom, so painter y 0 and title bottom 80 take 80 from the height.
        m_painter.getInnerSize(availSize);
        if(flipped)
            availSize.y -= m_painter.getTitleBox().bottom() - m_painter.y;
    }

    private KeyLabelItem itemAt(int index)
    {
        return (KeyLabelItem)items.getObject(index);
    }

    private int size()
    {
        return items.getSize();
    }

    private int maxItemHeight()
    {
        // Returns the largest font height among the items, or 0 when there are none.
        int maxHeight = 0;
        int count = size();
        for(int k = 0; k < count; k++)
            maxHeight = Math.max(maxHeight, itemAt(k).getFontHeight());

        return maxHeight;
    }

    private PainterData getPainterData()
    {
        return m_painter.getPainterData();
    }

    private LegendLayout getLegendLayout()
    {
        return m_painter.getLayout().getLegendLayout();
    }

    private void syncItems()
    {
        LegendEntryGroup entryGroup = getLegendInfo();
        // Validates the group before reading its count and resizes the array to match. It creates
        // items only for the new slots, then rebinds every item to its entry so that existing
        // items pick up changed entries.
        entryGroup.validate();
        int oldCount = size();
        int count = entryGroup.getItemCount();
        if(oldCount != count)
        {
            items.setSize(count, true);
            for(int k = oldCount; k < count; k++)
                items.setObject(k, new KeyLabelItem(m_painter));

        }
        for(int l = 0; l < count; l++)
            itemAt(l).setFormatSource(entryGroup.getItem(l));

    }

    private boolean shouldAdjustForTitle()
    {
        // All three conditions must hold: text-intersect adjustment is on, the title label is
        // visible, and the title box overlaps the legend's current bounds.
        return m_painter.isAdjustTextIntersect() && m_painter.getTitleLabel().isVisible() && m_painter.getTitleBox().intersects(this);
    }

    private boolean isShortLegend()
    {
        // Uses the same title-adjusted available height as measuring, so an available height of
        // 600 makes any legend under 300 short.
        Point2 availSize = m_painter.getGlobalPoint();
        adjustForTitle(availSize);
        int availHeight = availSize.y;
        m_painter.releaseGlobalPoint();
        return height < availHeight / 2;
    }

    private boolean allowsMultiColumn()
    {
        // Vertical legends may span several columns only when the chart's extended features allow
        // it.
        return m_painter.getChart().getExtendedFeatures().isAllowMultiColVerticalLegend();
    }

    private void measureInner(DrawContext drawcontext)
    {
        // Font layout sets the size and placement sets the position; the size is then stored on
        // the entry group in twips, and the model is updated from the view.
        layoutWithFontManager(drawcontext);
        positionByPlacement();
        getLegendInfo().setTwipsDimensions(drawcontext.device2TwipsX(width), drawcontext.device2TwipsY(height));
        view2Model();
    }

    private void arrangeItems(DrawContext drawcontext)
    {
        reserveSpace();
        layoutGrid();
    }

    private void layoutGrid()
    {
        int totalWidth = totalItemSize.cx;
        int count = size();
        // All items go side by side when their summed widths fit the legend width; otherwise
        // computeGrid picks rows and columns from the widest item.
        boolean singleRow = totalWidth <= width;
        int cols;
        int rows;
        if(singleRow)
        {
            cols = count;
            rows = 1;
        } else
        {
            Point2 gridPoint = m_painter.getGlobalPoint();
            computeGrid(true, width, gridPoint);
            cols = gridPoint.x;
            rows = gridPoint.y;
            m_painter.releaseGlobalPoint();
        }
        int itemWidth = maxItemSize.cx;
        int itemHeight = maxItemSize.cy;
        if(singleRow)
        {
            int itemX = x;
            int itemY = y;
            // Items are centered vertically when the legend is taller than one item, and the
            // leftover width is spread as equal gaps with half a gap before the first item. For
            // example, width 300, total 240 and 3 items give a gap of 20 and the first item at
            // x+10.
            if(height - itemHeight > 0)
                itemY += (height - itemHeight) / 2;
            int gap = (width - totalWidth) / count;
            int halfGap = gap / 2;
            for(int j4 = 0; j4 < count; j4++)
            {
                KeyLabelItem item = itemAt(j4);
                item.setBounds(itemX + halfGap, itemY, item.width, itemHeight);
                itemX += item.width + gap;
            }

        } else
        {
            int offsetX;
            int offsetY;
            int cellWidth;
            int cellHeight;
            // Auto-sized legends pack items into cells the size of the largest item. Manual
            // legends divide their bounds into equal cells and center each item, so width 200 over
            // 2 columns gives 100-wide cells and an offset of 10 for an 80-wide item.
            if(isAutoSizeModel())
            {
                offsetX = 0;
                offsetY = 0;
                cellWidth = itemWidth;
                cellHeight = itemHeight;
            } else
            {
                cellWidth = width / cols;
                cellHeight = height / rows;
                offsetX = (cellWidth - itemWidth) / 2;
                offsetY = (cellHeight - itemHeight) / 2;
                // A cell narrower than the item clamps the item to the cell width and drops both
                // offsets; a cell no taller than the item grows to the item's height.
                if(offsetX < 0)
                {
                    offsetY = 0;
                    offsetX = 0;
                    itemWidth = cellWidth;
                }
                if(offsetY <= 0)
                {
                    offsetY = 0;
                    cellHeight = itemHeight = Math.max(itemHeight, cellHeight);
                }
            }
            int startX = offsetX + x;
            int startY = offsetY + y;
            int itemIndex = 0;
            // Items are filled row by row; the inner loop moves to the next row after cols columns
            // and stops once every item is placed.
            out:
            for(int l4 = 0; l4 < rows; l4++)
            {
                int i5 = 0;
                do
                {
                    if(i5 >= cols)
                        continue out;
                    if(itemIndex == count)
                        break out;
                    itemAt(itemIndex++).setBounds(startX + i5 * cellWidth, startY + l4 * cellHeight, itemWidth, itemHeight);
                    i5++;
                } while(true);
            }

        }
    }

    /**
     * availWidth and availHeight are the available width and height; only auto-size calls this.
     */
    private void computeSize(int availWidth, int availHeight)
    {
        // Items are at least as wide as a shown legend layout. Vertical multi-column legends first
        // grid by the available height, and regrid to half the width if they come out wider than
        // that and fonts cannot shrink. Single-column legends stack items with width capped at
        // 35%, while horizontal ones use one row when it fits, or else a grid with height capped
        // at half.
        int itemWidth = maxItemSize.cx;
        if(m_painter.isLegendLayoutShown())
            itemWidth = Math.max(itemWidth, getLegendLayout().width);
        int itemHeight = maxItemSize.cy;
        if(isVerticalLegend())
        {
            if(allowsMultiColumn())
            {
                Point2 gridPoint = m_painter.getGlobalPoint();
                computeGrid(false, availHeight, gridPoint);
                width = itemWidth * gridPoint.x;
                height = itemHeight * gridPoint.y;
                int halfWidth = (availWidth * 50) / 100;
                if(width > halfWidth && !canReduceFont())
                {
                    computeGrid(true, halfWidth, gridPoint);
                    width = itemWidth * gridPoint.x;
                    height = itemHeight * gridPoint.y;
                }
                m_painter.releaseGlobalPoint();
                // Height is clipped to the available space only when fonts cannot be reduced;
                // otherwise the excess is left in place.
                if(height > availHeight && !canReduceFont())
                    height = availHeight;
            } else
            {
                width = itemWidth;
                height = itemHeight * size();
                int maxWidth = (availWidth * 35) / 100;
                if(width > maxWidth)
                    width = maxWidth;
                if(height > availHeight && !canReduceFont())
                    height = availHeight;
            }
        } else
        {
            int totalWidth = totalItemSize.cx;
            if(totalWidth <= availWidth)
            {
                width = totalWidth;
                height = itemHeight;
            } else
            {
                Point2 gridPoint = m_painter.getGlobalPoint();
                computeGrid(true, availWidth, gridPoint);
                width = itemWidth * gridPoint.x;
                height = itemHeight * gridPoint.y;
                m_painter.releaseGlobalPoint();
            }
            int halfHeight = (availHeight * 50) / 100;
            if(height > halfHeight && !canReduceFont())
                height = halfHeight;
        }
    }

    private void measureItems(DrawContext drawcontext, int availWidth, int availHeight)
    {
        LegendEntryGroup entryGroup = getLegendInfo();
        int maxWidth;
        int maxHeight;
        // Per-item width limits are half or 35% of the available width for auto-sized vertical
        // legends, the full width for auto-sized horizontal ones, and the current width for manual
        // ones. Height is always limited to 40% of the available height.
        if(isAutoSizeModel())
        {
            if(isVerticalLegend())
            {
                maxWidth = (availWidth * (allowsMultiColumn() ? 50 : 35)) / 100;
                maxHeight = (availHeight * 40) / 100;
            } else
            {
                maxWidth = (availWidth * 100) / 100;
                maxHeight = (availHeight * 40) / 100;
            }
        } else
        {
            maxWidth = width;
            maxHeight = (availHeight * 40) / 100;
        }
        int widest = 0;
        int tallest = 0;
        int totalWidth = 0;
        int totalHeight = 0;
        // Every label is laid out with the largest item font height, and the widest, tallest and
        // summed sizes are kept for computeSize, computeGrid and layoutGrid.
        int fontHeight = maxItemHeight();
        boolean wideKeys = entryGroup.isKeyAreaWide();
        int count = size();
        for(int j2 = 0; j2 < count; j2++)
        {
            KeyLabelItem item = itemAt(j2);
            item.layoutLabel(drawcontext, maxWidth, maxHeight, fontHeight, wideKeys);
            widest = Math.max(widest, item.width);
            tallest = Math.max(tallest, item.height);
            totalWidth += item.width;
            totalHeight += item.height;
        }

        maxItemSize.cx = widest;
        maxItemSize.cy = tallest;
        totalItemSize.cx = totalWidth;
        totalItemSize.cy = totalHeight;
    }

    // Stores the number of columns in grid.x and rows in grid.y that fit the given extent.
    private void computeGrid(boolean byWidth, int extent, Point2 grid)
    {
        int count = size();
        int cols;
        int rows;
        if(byWidth)
        {
            int perRow = extent / maxItemSize.cx;
            // Rows are count divided by items per row, rounded up, or one item per row when not
            // even one item fits; columns are then recomputed to balance the rows. For example, 5
            // items, extent 400 and width 100 give 4 per row, 2 rows and 3 columns.
            rows = perRow <= 0 ? count : (count + perRow - 1) / perRow;
            cols = (count + rows - 1) / rows;
        } else
        {
            // Works the same way by height: items per column come from the tallest item, then the
            // column count, then balanced rows.
            int perCol = extent / maxItemSize.cy;
            cols = perCol <= 0 ? count : (count + perCol - 1) / perCol;
            rows = (count + cols - 1) / cols;
        }
        grid.x = cols;
        grid.y = rows;
    }

    private void translateItems(int dx, int dy)
    {
        // Walks the items from last to first and moves each by the same offset.
        int k = size();
        do
        {
            if(k-- <= 0)
                return;
            itemAt(k).translate(dx, dy);
        } while(true);
    }

    public void delete()
    {
        getLegendInfo().delete();
    }

    public DataPointFormat getSelectedFormat()
    {
        return getLegendInfo().getFormat();
    }

    public Object getSelectedItem()
    {
        return getLegendInfo();
    }

    public String getSelectedTip()
    {
        // The tip text comes from the painter's resource strings.
        return m_painter.getRscString(0x4000000c);
    }

    public short getSelectedType()
    {
        return 4;
    }

    public boolean isSelectionDraggable()
    {
        // Dragging is refused for pivot charts.
        return !m_painter.getChart().isPivotGraph();
    }

    public void setSelectedFormat(DataPointFormat datapointformat)
        throws LocalizedException
    {
        getLegendInfo().setFormat(datapointformat);
    }

    public boolean doReduceFonts(DrawContext drawcontext)
    {
        boolean reduce = false;
        // Uses the limits of computeSize: wider than half the width in the multi-column case,
        // taller than the available height in one column, taller than half for horizontal legends.
        // The result is always false when fonts cannot be reduced.
        if(canReduceFont())
        {
            Point2 availSize = m_painter.getGlobalPoint();
            adjustForTitle(availSize);
            int availWidth = availSize.x;
            int availHeight = availSize.y;
            m_painter.releaseGlobalPoint();
            if(isVerticalLegend())
            {
                if(allowsMultiColumn())
                {
                    int halfWidth = (availWidth * 50) / 100;
                    if(width > halfWidth)
                        reduce = true;
                } else
                if(height > availHeight)
                    reduce = true;
            } else
            {
                int halfHeight = (availHeight * 50) / 100;
                if(height > halfHeight)
                    reduce = true;
            }
        }
        return reduce;
    }

    public int getFontItemCount()
    {
        // This and the following font-item methods address KeyLabelItems by index, from 0 to
        // size() - 1.
        return size();
    }

    public int getFontItemHeight(int index)
    {
        return itemAt(index).getFontHeight();
    }

    public void initFontItem(DrawContext drawcontext, int index)
    {
        itemAt(index).initFont();
    }

    public void layoutWithCurrentFonts(DrawContext drawcontext)
    {
        Point2 availSize = m_painter.getGlobalPoint();
        adjustForTitle(availSize);
        int availWidth = availSize.x;
        int availHeight = availSize.y;
        m_painter.releaseGlobalPoint();
        // Measures the items with their current fonts; the legend size is recomputed only when
        // auto-sized, so a manual size is kept.
        measureItems(drawcontext, availWidth, availHeight);
        if(isAutoSizeModel())
            computeSize(availWidth, availHeight);
    }

    public void reduceFontFailed(DrawContext drawcontext)
    {
        Point2 availSize = m_painter.getGlobalPoint();
        adjustForTitle(availSize);
        int availWidth = availSize.x;
        int availHeight = availSize.y;
        m_painter.releaseGlobalPoint();
        int itemWidth = maxItemSize.cx;
        int itemHeight = maxItemSize.cy;
        // Cuts the height to whole rows of the tallest item that fit and calls
        // setApiSelectionMode(true) on the item that ends the last kept row. For example, one
        // column, available height 500, item height 40 and 20 items give 12 rows, height 480 and
        // item 11 flagged.
        if(isVerticalLegend())
        {
            if(allowsMultiColumn())
            {
                int halfWidth = (availWidth * 50) / 100;
                Point2 gridPoint = m_painter.getGlobalPoint();
                computeGrid(true, halfWidth, gridPoint);
                width = itemWidth * gridPoint.x;
                // Grids by half the width, keeps as many rows as fit, and flags the item ending
                // the last kept row, capped at the final item; if no row fits, it flags the end of
                // the first row.
                int rows = Math.min(gridPoint.y, availHeight / itemHeight);
                if(rows > 0)
                {
                    height = rows * itemHeight;
                    itemAt(Math.min(rows * gridPoint.x, size()) - 1).setApiSelectionMode(true);
                } else
                {
                    itemAt(gridPoint.x - 1).setApiSelectionMode(true);
                }
                m_painter.releaseGlobalPoint();
            } else
            {
                int rows = Math.min(size(), availHeight / itemHeight);
                if(rows > 0)
                {
                    height = rows * itemHeight;
                    itemAt(rows - 1).setApiSelectionMode(true);
                } else
                {
                    itemAt(0).setApiSelectionMode(true);
                }
            }
        } else
        {
            int halfHeight = (availHeight * 50) / 100;
            int rows = Math.min(size(), halfHeight / itemHeight);
            // Rows are limited to half the available height. When not even one row fits, the
            // height becomes that half, and the end of the first grid row is flagged unless all
            // items fit in one row.
            if(rows > 0)
            {
                height = rows * itemHeight;
                Point2 gridPoint = m_painter.getGlobalPoint();
                computeGrid(true, width, gridPoint);
                itemAt(rows * gridPoint.x - 1).setApiSelectionMode(true);
                m_painter.releaseGlobalPoint();
            } else
            {
                height = halfHeight;
                boolean fitsOneRow = totalItemSize.cx <= width;
                if(!fitsOneRow)
                {
                    Point2 gridPoint = m_painter.getGlobalPoint();
                    computeGrid(true, width, gridPoint);
                    itemAt(gridPoint.x - 1).setApiSelectionMode(true);
                    m_painter.releaseGlobalPoint();
                }
            }
        }
    }

    public void setFontItemHeight(int index, int fontHeight)
    {
        itemAt(index).setFontHeight(fontHeight);
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is rethrown as NoClassDefFoundError, with the lookup failure as its
            // cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * True during the second measuring pass that avoids the title; adjustForTitle then removes the
     * title's height.
     */
    private boolean flipped;
    /**
     * Holds one KeyLabelItem per legend entry, kept in step by syncItems.
     */
    SparseArray items;
    /**
     * Largest item width and height from the last measureItems call.
     */
    private Size maxItemSize;
    /**
     * Summed item widths and heights from the last measureItems call.
     */
    private Size totalItemSize;
    private boolean dirty;
    /**
     * Set by the first constructor call and reused afterwards.
     */
    static Class legendItemInfoClass;

}
