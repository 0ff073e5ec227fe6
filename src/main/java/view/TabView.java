/*
 * Lays out and paints a view whose client area is framed by optional scroll bars, splitter bars
 * and a strip of slanted tabs, all driven by a TabModel that the view queries for tab data and
 * show options. layoutView divides the outer client rect into the content area, a right strip, a
 * bottom or top strip, splitter bars, scroll bar rects, a group of four arrow buttons and the tab
 * strip. paint then draws them. Tab geometry is cached and rebuilt lazily on the next paint:
 * computeTabPositions measures slot widths when needsTabPositions is set, and scrollToVisibleTab
 * fixes the scroll offset and first shown tab when needsTabLayout is set. invalidateTabs,
 * invalidateTabView and ensureVisibleTab only set these flags and repaint the strip, so hit tests
 * such as getTab use positions from the last paint. When the model shows a new-tab slot, that slot
 * counts as one extra slot after the last tab.
 */
package view;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.listener.MouseComponent;
import app.listener.ScrollBarComponent;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.ObjectBounds;
import app.paint.Point2;
import app.paint.Sized;

import java.awt.Dimension;

/**
 * The Bounds fields are reused across layouts and changed in place, so layoutView clears each one
 * before the current mode fills it.
 */
public abstract class TabView extends ComponentView
{
    /**
     * The scroll bar arrays start with null slots here, and layoutView reads hScrollbars[0] and
     * vScrollbars[0], so both must be filled before the first layout.
     */
    public TabView(DocumentModel docmodel, AbstractComponent component)
    {
        super(docmodel, component);
        tabText = new CharBuffer();
        tabRect = new ObjectBounds();
        polyX = new int[7];
        polyY = new int[7];
        outerRect = new Bounds();
        // A value of -1 means no tab is waiting to be scrolled into view. Both flags start true so
        // the first paint measures tabs and applies scrolling.
        pendingVisibleTab = -1;
        needsTabPositions = true;
        needsTabLayout = true;
        // Placeholder model used until setTabModel is called. It has one visible, selected,
        // current tab labelled "Error", tabs in the bottom strip (mode 1), both scroll bars on,
        // splitters off, no new-tab slot, and a 0.6 share of the tab bar for the tab strip. Its
        // setters ignore their arguments.
        tabModel = new TabModel() {

            public int getCurrentTab()
            {
                return 0;
            }

            public int getTabCount()
            {
                return 1;
            }

            public boolean isTabHidden(int tab)
            {
                return false;
            }

            public boolean getTabText(int tab, CharBuffer text)
            {
                text.init("Error");
                return true;
            }

            public Sized getTabIcon(int tab)
            {
                return null;
            }

            public boolean isTabSelected(int tab)
            {
                return true;
            }

            public void setFirstShownTab(int tab)
            {
            }

            public int getFirstShownTab()
            {
                return 0;
            }

            public void setTabSelected(int tab, boolean selected)
            {
            }

            public boolean isShowVScrollbar()
            {
                return true;
            }

            public boolean isShowHScrollbar()
            {
                return true;
            }

            public boolean isShowSplitters()
            {
                return false;
            }

            public boolean isActiveSplitters()
            {
                return true;
            }

            public boolean isShowNewTab()
            {
                return false;
            }

            public boolean isDraggableTabs()
            {
                return false;
            }

            public Point2 getClientSplit()
            {
                return new Point2(0, 0);
            }

            public void setClientSplit(int x, int y)
            {
            }

            public void setCurrentTab(int tab)
            {
            }

            public double getTabRatio()
            {
                return 0.59999999999999998D;
            }

            public void setTabRatio(double ratio)
            {
            }

            public short getShowTabs()
            {
                return 1;
            }

        };
        insets = new ObjectBounds();
        topStripRect = new Bounds();
        rightStripRect = new Bounds();
        bottomStripRect = new Bounds();
        cornerRect = new Bounds();
        contentRect = new Bounds();
        hSplitterRect = new Bounds();
        vSplitterRect = new Bounds();
        tabBarRect = new Bounds();
        newTabRect = new Bounds();
        tabStripRect = new Bounds();
        arrowGroupRect = new Bounds();
        arrowHover = new boolean[4];
        arrowPressed = new boolean[4];
        tabPositions = new int[3];
        // Bold sans-serif at base height 200. paint recomputes the height per group before
        // measuring tabs.
        font = Font.getLocalSansSerif(getAdapter(), 200, true, false);
        hScrollbars = new ScrollBarComponent[2];
        vScrollbars = new ScrollBarComponent[2];
    }

    /**
     * The copy gets its own four scroll bars and a clone of the source font. Rectangles, show
     * flags and cached tab positions are transferred from the source in sharedCopy.
     */
    protected TabView(TabView tabview, CopyInfo copyinfo)
    {
        super(tabview, copyinfo);
        tabText = new CharBuffer();
        tabRect = new ObjectBounds();
        polyX = new int[7];
        polyY = new int[7];
        outerRect = new Bounds();
        pendingVisibleTab = -1;
        needsTabPositions = true;
        needsTabLayout = true;
        tabModel = new TabModel() {

            public int getCurrentTab()
            {
                return 0;
            }

            public int getTabCount()
            {
                return 1;
            }

            public boolean isTabHidden(int tab)
            {
                return false;
            }

            public boolean getTabText(int tab, CharBuffer text)
            {
                text.init("Error");
                return true;
            }

            public Sized getTabIcon(int tab)
            {
                return null;
            }

            public boolean isTabSelected(int tab)
            {
                return true;
            }

            public void setFirstShownTab(int tab)
            {
            }

            public int getFirstShownTab()
            {
                return 0;
            }

            public void setTabSelected(int tab, boolean selected)
            {
            }

            public boolean isShowVScrollbar()
            {
                return true;
            }

            public boolean isShowHScrollbar()
            {
                return true;
            }

            public boolean isShowSplitters()
            {
                return false;
            }

            public boolean isActiveSplitters()
            {
                return true;
            }

            public boolean isShowNewTab()
            {
                return false;
            }

            public boolean isDraggableTabs()
            {
                return false;
            }

            public Point2 getClientSplit()
            {
                return new Point2(0, 0);
            }

            public void setClientSplit(int x, int y)
            {
            }

            public void setCurrentTab(int tab)
            {
            }

            public double getTabRatio()
            {
                return 0.59999999999999998D;
            }

            public void setTabRatio(double ratio)
            {
            }

            public short getShowTabs()
            {
                return 1;
            }

        };
        insets = new ObjectBounds();
        topStripRect = new Bounds();
        rightStripRect = new Bounds();
        bottomStripRect = new Bounds();
        cornerRect = new Bounds();
        contentRect = new Bounds();
        hSplitterRect = new Bounds();
        vSplitterRect = new Bounds();
        tabBarRect = new Bounds();
        newTabRect = new Bounds();
        tabStripRect = new Bounds();
        arrowGroupRect = new Bounds();
        arrowHover = new boolean[4];
        arrowPressed = new boolean[4];
        tabPositions = new int[3];
        font = (Font)tabview.font.clone(copyinfo);
        hScrollbars = new ScrollBarComponent[2];
        vScrollbars = new ScrollBarComponent[2];
        hScrollbars[0] = getAdapter().createScrollbar(false);
        hScrollbars[1] = getAdapter().createScrollbar(false);
        vScrollbars[0] = getAdapter().createScrollbar(true);
        vScrollbars[1] = getAdapter().createScrollbar(true);
        // For an undo copy the scroll bars are created but not added as child components.
        if(!copyinfo.isUndo())
        {
            add(hScrollbars[0], true);
            add(hScrollbars[1], true);
            add(vScrollbars[0], true);
            add(vScrollbars[1], true);
        }
    }

    /**
     * Replacing the model sets no dirty flag. checkLayout reacts to changed show options, and tab
     * widths are remeasured after invalidateTabs, which layoutView calls whenever tabs are shown.
     */
    public void setTabModel(TabModel tabmodel)
    {
        tabModel = tabmodel;
    }

    public TabModel getTabModel()
    {
        return tabModel;
    }

    /**
     * The layout results, flags and scroll offset are taken from the source before
     * super.sharedCopy runs. The two flags are set last, so the copy remeasures tab widths and
     * reapplies its scroll target on its next paint.
     */
    protected void sharedCopy(CopySource copysource, CopyInfo copyinfo)
    {
        TabView tabview = (TabView)copysource;
        showTabs = tabview.showTabs;
        newTabSelected = tabview.newTabSelected;
        showVScroll = tabview.showVScroll;
        showHScroll = tabview.showHScroll;
        showSplitters = tabview.showSplitters;
        clientSplit = (Point2)CopyUtil.clone(tabview.clientSplit, copyinfo);
        insets.copy(tabview.insets, copyinfo);
        topStripRect.copy(tabview.topStripRect, copyinfo);
        bottomStripRect.copy(tabview.bottomStripRect, copyinfo);
        rightStripRect.copy(tabview.rightStripRect, copyinfo);
        cornerRect.copy(tabview.cornerRect, copyinfo);
        contentRect.copy(tabview.contentRect, copyinfo);
        hSplitterRect.copy(tabview.hSplitterRect, copyinfo);
        vSplitterRect.copy(tabview.vSplitterRect, copyinfo);
        CopyUtil.copy(tabview.hScrollRects, hScrollRects, copyinfo);
        CopyUtil.copy(tabview.vScrollRects, vScrollRects, copyinfo);
        tabBarRect.copy(tabview.tabBarRect, copyinfo);
        newTabRect.copy(tabview.newTabRect, copyinfo);
        tabStripRect.copy(tabview.tabStripRect, copyinfo);
        arrowGroupRect.copy(tabview.arrowGroupRect, copyinfo);
        CopyUtil.copy(tabview.arrowButtonRects, arrowButtonRects, copyinfo);
        System.arraycopy(tabview.arrowHover, 0, arrowHover, 0, arrowHover.length);
        System.arraycopy(tabview.arrowPressed, 0, arrowPressed, 0, arrowPressed.length);
        tabPositions = CopyUtil.clone(tabview.tabPositions);
        tabScrollOffset = tabview.tabScrollOffset;
        super.sharedCopy(copysource, copyinfo);
        needsTabLayout = true;
        needsTabPositions = true;
    }

    /**
     * The show flags cached by the last layoutView are compared with the model. Any difference
     * invalidates the layout before super.checkLayout, so toggling scroll bars, splitters or tab
     * placement in the model leads to a relayout.
     */
    public void checkLayout()
    {
        if(showVScroll != tabModel.isShowVScrollbar() || showHScroll != tabModel.isShowHScrollbar() || showSplitters != tabModel.isShowSplitters() || showTabs != tabModel.getShowTabs())
            invalidateLayout();
        super.checkLayout();
    }

    /**
     * Returns the inner area left after the strips and splitters are removed, not the full client
     * rect of the base class.
     */
    public void getClientRect(Bounds bounds)
    {
        bounds.copy(contentRect);
    }

    public void getOuterRect(Bounds bounds)
    {
        super.getClientRect(bounds);
    }

    short getTabMode()
    {
        return showTabs;
    }

    /**
     * button indexes arrowButtonRects, so it must be 0 to 3. With tab mode 0 nothing is hit, even
     * though the arrow rects keep their bounds from an earlier layout.
     */
    boolean hitButton(int x, int y, int button)
    {
        return showTabs != 0 && arrowButtonRects[button].contains(x, y);
    }

    /**
     * Gives the left edge of slot tab in view coordinates, and passing tab + 1 gives its right
     * edge. Example: strip x 60, tabPositions[3] 150 and scroll offset 91 put tab 3 at 119. Valid
     * for slots 0 to getSlotCount() after computeTabPositions.
     */
    public int getTabPos(int tab)
    {
        return (tabStripRect.x + tabPositions[tab]) - tabScrollOffset;
    }

    public int getTab(int x, int y)
    {
        if(tabStripRect.contains(x, y))
        {
            // The new-tab slot is excluded, so clicks on it are reported by isInNewTab instead.
            int lastTab = getLastVisibleTab() - (tabModel.isShowNewTab() ? 1 : 0);
            // The search starts one tab left of the first shown tab, because that tab's slanted
            // sliver is visible at the strip's left edge. A hidden tab has zero width, so the
            // first visible tab whose right edge lies past x is returned.
            for(int tab = Math.max(0, tabModel.getFirstShownTab() - 1); tab <= lastTab; tab++)
                if(x < getTabPos(tab + 1) && !tabModel.isTabHidden(tab))
                    return tab;

        }
        return -1;
    }

    /**
     * Both edges of the new-tab slot are excluded by the strict comparisons. The slot's index
     * equals the tab count.
     */
    public boolean isInNewTab(int x, int y)
    {
        int tabCount = tabModel.getTabCount();
        return showTabs != 0 && tabModel.isShowNewTab() && tabStripRect.contains(x, y) && x > getTabPos(tabCount) && x < getTabPos(tabCount + 1);
    }

    /**
     * Walks right from the first shown tab and stops at the first slot whose left edge reaches the
     * strip's right edge, or at the last slot. Painting starts from this slot and moves left.
     */
    private int getLastVisibleTab()
    {
        int slotCount = getSlotCount();
        int tab = tabModel.getFirstShownTab();
        for(; tab < slotCount - 1 && getTabPos(tab) < tabStripRect.right(); tab++);
        return tab;
    }

    /**
     * Advances while the next tab, including its slant of two thirds of the strip height past its
     * right edge, still ends inside the strip. Example: with a height of 18 the slant is 12, so
     * tab + 1 counts as full only when its right edge plus 12 is at most the strip's right edge.
     */
    private int getLastFullTab()
    {
        int slotCount = getSlotCount();
        int tab = tabModel.getFirstShownTab();
        for(; tab < slotCount - 1 && getTabPos(tab + 2) + (tabStripRect.height * 2) / 3 <= tabStripRect.right(); tab++);
        return tab;
    }

    // number of tab slots, the new-tab slot included
    int getSlotCount()
    {
        return tabModel.isShowNewTab() ? tabModel.getTabCount() + 1 : tabModel.getTabCount();
    }

    /**
     * Out-of-range indexes are ignored. Scrolling itself happens in the next paint through
     * scrollToVisibleTab.
     */
    public void ensureVisibleTab(int tab)
    {
        if(tab >= 0 && tab < getSlotCount())
        {
            pendingVisibleTab = tab;
            invalidateTabView();
        }
    }

    /**
     * Used when tab widths may change (labels, icons, count). invalidateTabView only reapplies
     * scrolling on cached widths.
     */
    public void invalidateTabs()
    {
        needsTabLayout = true;
        needsTabPositions = true;
        invalidate(tabStripRect);
    }

    public void invalidateTabView()
    {
        needsTabLayout = true;
        invalidate(tabStripRect);
    }

    /**
     * Zeroes all four edges. layoutView applies this to insets, so the content area starts equal
     * to the outer client rect.
     */
    protected void clearRect(ObjectBounds objectbounds)
    {
        objectbounds.bottom = 0;
        objectbounds.right = 0;
        objectbounds.top = 0;
        objectbounds.left = 0;
    }

    private void setComponentBounds(MouseComponent component, Bounds bounds)
    {
        component.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }


    public void layoutView()
    {
        // Every rect is rebuilt from the outer client rect on each layout, so stale bounds from a
        // previous mode are removed by the clears that follow.
        super.getClientRect(contentRect);
        clearRect(insets);
        contentRect.inset(insets);
        topStripRect.clear();
        rightStripRect.clear();
        bottomStripRect.clear();
        newTabRect.clear();
        tabBarRect.clear();
        tabStripRect.clear();
        // The horizontal bar's preferred height sets the height of both the top and the bottom
        // strip. The vertical bar's preferred width sets the width of the right strip.
        Dimension hScrollSize = hScrollbars[0].getPreferredSize();
        Dimension vScrollSize = vScrollbars[0].getPreferredSize();
        showTabs = tabModel.getShowTabs();
        // Mode 2 puts the whole tab bar in a top strip as tall as a horizontal scroll bar, and the
        // content area starts below it.
        if(showTabs == 2)
        {
            topStripRect.setBounds(contentRect.x, contentRect.y, contentRect.width, hScrollSize.height);
            newTabRect.clear();
            tabBarRect.copy(topStripRect);
            tabStripRect.copy(tabBarRect);
            contentRect.setTop(tabStripRect.bottom());
        }
        vSplitterRect.clear();
        hSplitterRect.clear();
        // Splitters and scroll bars are shown only while the adapter is displayable. clientSplit
        // is reset to (0, 0) when splitters are off, which later code treats as no split.
        showSplitters = getAdapter().isDisplayable() && tabModel.isShowSplitters();
        if(showSplitters)
        {
            clientSplit = tabModel.getClientSplit();
            // The split coordinates are used as absolute positions in the view. Each splitter bar
            // is 7 pixels thick.
            if(clientSplit.x > 0)
                vSplitterRect.setBounds(clientSplit.x, contentRect.y, 7, contentRect.height);
            if(clientSplit.y > 0)
                hSplitterRect.setBounds(contentRect.x, clientSplit.y, contentRect.width, 7);
        } else
        {
            clientSplit = new Point2(0, 0);
        }
        // An empty content area hides both scroll bars whatever the model says.
        if(contentRect.width > 0 && contentRect.height > 0)
        {
            showVScroll = getAdapter().isDisplayable() && tabModel.isShowVScrollbar();
            showHScroll = getAdapter().isDisplayable() && tabModel.isShowHScrollbar();
        } else
        {
            showHScroll = false;
            showVScroll = false;
        }
        boolean hasRightStrip = showVScroll;
        // Tabs in mode 1 need the bottom strip even when the horizontal scroll bar is off.
        boolean hasBottomStrip = showHScroll || showTabs == 1;
        // The width and height are reduced before the strips are placed, so the right strip stops
        // above the bottom strip and the bottom strip normally ends where the right strip begins.
        if(hasRightStrip)
            contentRect.width -= vScrollSize.width;
        if(hasBottomStrip)
            contentRect.height -= hScrollSize.height;
        if(hasRightStrip)
            rightStripRect.setBounds(contentRect.right(), contentRect.y, vScrollSize.width, contentRect.height);
        // With tabs but no horizontal scroll bar, the bottom strip runs under the right strip as
        // well, which leaves cornerRect zero wide.
        if(hasBottomStrip)
            bottomStripRect.setBounds(contentRect.x, contentRect.bottom(), !showHScroll && hasRightStrip ? contentRect.width + rightStripRect.width : contentRect.width, hScrollSize.height);
        // Example: content width 300 reduced to 284 for a 16-pixel vertical bar gives a right
        // strip at x 284. A bottom strip 284 wide then leaves a 16-wide corner at x 284, and a
        // 300-wide one leaves a corner of width 0.
        if(hasRightStrip && hasBottomStrip)
            cornerRect.setBounds(bottomStripRect.right(), rightStripRect.bottom(), (rightStripRect.width - bottomStripRect.right()) + rightStripRect.x, bottomStripRect.height);
        else
            cornerRect.clear();
        // With a horizontal split, the vertical scroll bar area is cut at the splitter into an
        // upper bar 0 and a lower bar 1. Without a split but with splitters shown, a 7-pixel
        // handle at the top of the right strip becomes hSplitterRect and bar 0 starts below it.
        if(showVScroll) {
            vScrollRects[0].copy(rightStripRect);
            if(clientSplit.y > 0)
            {
                vScrollRects[1].copy(vScrollRects[0]);
                vScrollRects[0].setBottom(hSplitterRect.y);
                vScrollRects[1].setTop(hSplitterRect.bottom());
            } else
            if(showSplitters)
            {
                hSplitterRect.copy(vScrollRects[0]);
                hSplitterRect.height = 7;
                vScrollRects[0].setTop(hSplitterRect.bottom());
            }
        }
        // Same scheme for the horizontal bar: it is split at vSplitterRect into left bar 0 and
        // right bar 1, or, when there is no split, a 7-pixel handle is placed at the right end of
        // the bottom strip.
        if(showHScroll) {
            hScrollRects[0].copy(bottomStripRect);
            if(clientSplit.x > 0)
            {
                hScrollRects[1].copy(hScrollRects[0]);
                hScrollRects[0].setRight(vSplitterRect.x);
                hScrollRects[1].setLeft(vSplitterRect.right());
            } else
            if(showSplitters)
            {
                vSplitterRect.copy(hScrollRects[0]);
                vSplitterRect.setLeft(vSplitterRect.right() - 7);
                hScrollRects[0].setRight(vSplitterRect.x);
            }
        }
        if(showTabs == 1)
        {
            if(showHScroll) {
                // tabs share the bottom strip with the horizontal scroll bar
                tabBarRect.copy(hScrollRects[0]);
                tabBarRect.width -= 7;
                tabStripRect.copy(tabBarRect);
                // Example: a 400-wide bar area gives a 393-wide tab bar, and the default ratio 0.6
                // yields a 235-pixel tab strip. The 7-pixel newTabRect follows it, and scroll bar
                // 0 starts after that.
                tabStripRect.width = (int)((double)tabStripRect.width * tabModel.getTabRatio());
                newTabRect.setBounds(tabStripRect.right(), tabStripRect.y, 7, tabStripRect.height);
                hScrollRects[0].setLeft(newTabRect.right());
            } else
            {
                newTabRect.clear();
                tabBarRect.copy(bottomStripRect);
                tabStripRect.copy(tabBarRect);
            }

        }
        // All four bars get bounds even when hidden. Bar 1 in each direction is visible only while
        // its split exists.
        setComponentBounds(vScrollbars[0], vScrollRects[0]);
        setComponentBounds(vScrollbars[1], vScrollRects[1]);
        setComponentBounds(hScrollbars[0], hScrollRects[0]);
        setComponentBounds(hScrollbars[1], hScrollRects[1]);
        vScrollbars[0].setVisible(showVScroll);
        vScrollbars[1].setVisible(showVScroll && clientSplit.y > 0);
        hScrollbars[0].setVisible(showHScroll);
        hScrollbars[1].setVisible(showHScroll && clientSplit.x > 0);
        // Example: a strip height of 16 gives 12-pixel square buttons 14 pixels apart starting at
        // x + 1, and a group width of 14 * 4 + 2 = 58.
        if(showTabs != 0)
        {
            int buttonSize = tabStripRect.height - 4;
            arrowGroupRect.copy(tabStripRect);
            arrowGroupRect.width = (buttonSize + 2) * arrowButtonRects.length + 2;
            arrowButtonRects[0].setBounds(arrowGroupRect.x + 1, arrowGroupRect.y + 2, arrowGroupRect.height - 4, arrowGroupRect.height - 4);
            for(int j = 1; j < arrowButtonRects.length; j++)
            {
                arrowButtonRects[j].copy(arrowButtonRects[j - 1]);
                arrowButtonRects[j].x += arrowButtonRects[j - 1].width + 2;
            }

            // Tabs start right after the arrow group. invalidateTabs forces remeasuring, since the
            // strip height, and with it the font and tab widths, may have changed.
            tabStripRect.setLeft(arrowGroupRect.right());
            invalidateTabs();
        }
    }

    /**
     * The unused trailing points are padded with zeros. Because coordinates here are not negative,
     * the zeros do not raise the maxima that centerPolygon uses.
     */
    private void setTriangle(Bounds bounds, int x0, int y0, int x1, int y1, int x2, int y2)
    {
        setPolygon(bounds, x0, y0, x1, y1, x2, y2, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private void setQuad(Bounds bounds, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        setPolygon(bounds, x0, y0, x1, y1, x2, y2, x3, y3, 0, 0, 0, 0, 0, 0);
    }

    private void setHexagon(Bounds bounds, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int x4, 
            int y4, int x5, int y5)
    {
        setPolygon(bounds, x0, y0, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, 0, 0);
    }

    // fills polyX/polyY and, when bounds are given, centers the shape in them
    private void setPolygon(Bounds bounds, int x0, int y0, int x1, int y1, int x2, int y2, int x3, 
            int y3, int x4, int y4, int x5, int y5, int x6, int y6)
    {
        polyX[0] = x0;
        polyY[0] = y0;
        polyX[1] = x1;
        polyY[1] = y1;
        polyX[2] = x2;
        polyY[2] = y2;
        polyX[3] = x3;
        polyY[3] = y3;
        polyX[4] = x4;
        polyY[4] = y4;
        polyX[5] = x5;
        polyY[5] = y5;
        polyX[6] = x6;
        polyY[6] = y6;
        // A null bounds keeps the points as absolute coordinates, as setTabShape needs.
        if(bounds != null)
            centerPolygon(bounds);
    }

    /**
     * Centers the shape by its maximum extents, assuming its minimum coordinates are 0. Example: a
     * glyph with max (6, 8) in a 12x12 button at (bx, by) moves by (bx + 3, by + 2).
     */
    private void centerPolygon(Bounds bounds)
    {
        assert polyX.length == polyY.length;
        int maxX = 0;
        int maxY = 0;
        for(int k = 0; k < polyX.length; k++)
        {
            maxX = Math.max(maxX, polyX[k]);
            maxY = Math.max(maxY, polyY[k]);
        }

        translatePolygon(bounds.x + (bounds.width - maxX) / 2, bounds.y + (bounds.height - maxY) / 2);
    }

    private void translatePolygon(int dx, int dy)
    {
        for(int k = 0; k < polyX.length; k++)
        {
            polyX[k] += dx;
            polyY[k] += dy;
        }

    }

    /**
     * Mirrors each point within [top, bottom], so top and bottom swap. Example: top 10 and bottom
     * 27 map y 10 to 27 and y 12 to 25.
     */
    private void flipPolygonY(int top, int bottom)
    {
        for(int k = 0; k < polyY.length; k++)
            polyY[k] = (top + bottom) - polyY[k];

    }

 // builds the outline of a tab and returns its point count; the tab left of the first shown one is cut off at the strip edge
 private int  setTabShape(int tab){
    int top = tabStripRect.y;
    int base = (tabStripRect.y + tabStripRect.height) - 1;
    // The right side slants: at the top it reaches two thirds of the strip height past the slot's
    // right edge. Example: height 18 and right edge 100 give 112 at the top and 95 at the base.
    int slantRight = getTabPos(tab + 1) + (tabStripRect.height * 2) / 3;
    if(tab >= tabModel.getFirstShownTab()){
        int left = getTabPos(tab);
        // The vertical left side has a 1-pixel step at the bottom corner. In mode 2 the shape is
        // flipped, so the wide edge lies at the bottom, next to the content.
        setHexagon(null, left, top, left, base - 1, left + 1, base - 1, left + 1, base, (slantRight - tabStripRect.height) + 1, base, slantRight, top);
        if(getTabModel().getShowTabs() == 2){
          flipPolygonY(top, base);
         }
              return 6;
    } else{
       assert tab == tabModel.getFirstShownTab() - 1;
       // The tab left of the first shown one is drawn as a quad whose left side lies just outside
       // the strip. Only its slanted right edge shows in the space that scrollToVisibleTab leaves
       // before the first tab.
       int edgeX = tabStripRect.x - 1;
       setQuad(null, edgeX, top, edgeX, base, (slantRight - tabStripRect.height) + 1, base, slantRight, top);
       if(getTabModel().getShowTabs() == 2){
           flipPolygonY(top, base);
        }
       return 4;
    }
 }
    public void paint(DrawContext drawcontext, int x, int y, int width, int height)
    {
	boolean tabsAtBottom; 
	int stripRight;
        int button;
        int lineY;
     super.paint(drawcontext, x, y, width, height);
     // Bold is reset on every paint because the tab loop leaves it matching the last tab drawn.
     font.m_bBold = true;
     if(needsTabPositions)
      {
        // Remeasuring restarts from the group-adjusted base height, so a strip that became taller
        // gets a larger font again. The loop below never shrinks the font below the adjusted
        // minimum of 140 by more than one 20-unit step.
        font.m_nHeight = Font.adjustHeight(200, getGroup());
        int minTabFontHeight = Font.adjustHeight(140, getGroup());
        drawcontext.setFont(font);
        // shrink the font until its text fits into the tab strip
        while(tabStripRect.height > 0 && 
                       font.m_nHeight > minTabFontHeight && 
                       drawcontext.getTextHeight() + 1 > tabStripRect.height)
         {
           font.m_nHeight -= 20;
           drawcontext.setFont(font);
         }
        if(needsTabPositions)
            computeTabPositions(drawcontext);
      } else
      {
        drawcontext.setFont(font);
      }
      // This runs after the positions are measured, as scrollToVisibleTab asserts.
      if(needsTabLayout)
        scrollToVisibleTab();
      drawcontext.setFill(2);
      if(showSplitters)
       {
        if(hSplitterRect.width > 0 && hSplitterRect.height > 0)
         {
           drawcontext.setPen(2);
           drawcontext.drawLine(hSplitterRect.x, hSplitterRect.y, (hSplitterRect.x + hSplitterRect.width) - 1, hSplitterRect.y);
           drawcontext.paint3dRect(hSplitterRect.x, hSplitterRect.y + 1, hSplitterRect.width, hSplitterRect.height - 1, true);
         }
        if(vSplitterRect.width > 0 && vSplitterRect.height > 0)
         {
           drawcontext.setPen(2);
           drawcontext.drawLine(vSplitterRect.x, vSplitterRect.y, vSplitterRect.x, (vSplitterRect.y + vSplitterRect.height) - 1);
           drawcontext.paint3dRect(vSplitterRect.x + 1, vSplitterRect.y, vSplitterRect.width - 1, vSplitterRect.height, true);
         }
        // Where both splitters exist, two small blocks filled with fill 2 cover the crossing of
        // the two splitter bars.
        if(clientSplit.x > 0 && clientSplit.y > 0)
         {
          drawcontext.setFill(2);
          drawcontext.fillRect(vSplitterRect.x, hSplitterRect.y + 2, 9, 4);
          drawcontext.fillRect(vSplitterRect.x + 2, hSplitterRect.y, 4, 9);
         }
        }
        // A strip with no height ends painting here, so the arrow group, the tabs and newTabRect
        // are not drawn.
        if(tabStripRect.height <= 0)
          return;
        stripRight = tabStripRect.right();
        tabStripRect.bottom();
        tabsAtBottom = showTabs == 1;
        super.getClientRect(outerRect);
        // Fills the area to the right of and below contentRect, which is the corner between the
        // two scroll bar strips.
        if(outerRect.right() > contentRect.right() && outerRect.bottom() > contentRect.bottom()){
           drawcontext.setNullPen();
           drawcontext.setFill(2);
           drawcontext.rectangle(contentRect.right() + 1, contentRect.bottom(), (outerRect.right() - contentRect.right()) - 1, outerRect.bottom() - contentRect.bottom());
        }
        drawcontext.setPen(72);
        drawcontext.frameRect(arrowGroupRect);
        drawcontext.setFill(2);
        drawcontext.fillRect(arrowGroupRect.x, arrowGroupRect.y + 1, arrowGroupRect.width - 1, arrowGroupRect.height - 2);
        // For each of the four buttons, a pressed button gets a frame and a hovered one a filled
        // rectangle. Pressed takes precedence.
        button = 0;
        do
        {
            if(button >= 4)
             break;
            if(arrowPressed[button])
                drawcontext.frameRect(arrowButtonRects[button]);
            else
            if(arrowHover[button])
            {
                drawcontext.setFill(67);
                drawcontext.rectangle(arrowButtonRects[button]);
            }
            button++;
        } while(true);
        drawcontext.setFill(0);
        // Points 0-2 form a left-pointing triangle, and points 3-6 a thin bar at its left edge.
        // Buttons 1 and 2 get single triangles pointing left and right, and button 3 mirrors
        // button 0.
        setPolygon(arrowButtonRects[0], 6, 0, 6, 8, 2, 4, 0, 1, 1, 1, 1, 8, 0, 8);
        drawcontext.fillPolygon(polyX, polyY, 0, 3);
        drawcontext.fillPolygon(polyX, polyY, 3, 4);
        setTriangle(arrowButtonRects[1], 4, 0, 4, 8, 0, 4);
        drawcontext.fillPolygon(polyX, polyY, 0, 3);
        setTriangle(arrowButtonRects[2], 0, 0, 0, 8, 4, 4);
        drawcontext.fillPolygon(polyX, polyY, 0, 3);
        setPolygon(arrowButtonRects[3], 0, 0, 0, 8, 4, 4, 6, 1, 5, 1, 5, 8, 6, 8);
        drawcontext.fillPolygon(polyX, polyY, 0, 3);
        drawcontext.fillPolygon(polyX, polyY, 3, 4);
        tabRect.set(tabStripRect);
        drawcontext.setFill(2);
        drawcontext.fillRect(tabRect.left, tabRect.top, tabRect.getWidth(), tabRect.getHeight());
        // Tab drawing is skipped unless intersect reports an overlap between the strip and the
        // area being repainted.
        if(tabRect.intersect(x, y, x + width, y + height))
        {
            int stripWidth = stripRight - tabStripRect.x;
            if(stripWidth > 0)
            {
                int stripX = tabStripRect.x;
                int stripY = tabStripRect.y;
                int stripHeight = tabStripRect.height;
                int tab = getLastVisibleTab();
                if(tabsAtBottom)
                {
                    // With tabs at the bottom, a one-pixel line in color 67 runs along the top of
                    // the strip up to newTabRect.x, and the area below it is one row shorter.
                    drawcontext.fillWithColor(stripX, stripY++, newTabRect.x - stripX, 1, 67);
                    stripHeight--;
                    drawcontext.setFill(2);
                }
                drawcontext.patCopy(stripX, stripY, stripWidth, stripHeight);
                tabRect.right = stripRight;
                if(stripRight > tabRect.left)
                {
                    boolean secondPass = false;
                    boolean currentTabShown = false;
                    drawcontext.saveClip(tabRect);
                    int currentTab = tabModel.getCurrentTab();
                    // tabs are drawn right to left; the current tab is drawn in a second pass so it lies on top
                    while(true)
                    {
                        boolean isCurrent = tab == currentTab;
                        boolean isNewTab = tab >= tabModel.getTabCount();
                        if(isCurrent)
                            currentTabShown = true;
                        // Hidden tabs are skipped, but the new-tab slot is never checked for
                        // hidden. The current tab is skipped in the first pass.
                        if((!isCurrent || secondPass) && (isNewTab || !tabModel.isTabHidden(tab)))
                        {
                            boolean selected = isNewTab ? newTabSelected : tabModel.isTabSelected(tab);
                            if(selected)
                                drawcontext.setFill(1);
                            else
                                drawcontext.setFill(2);
                            drawcontext.setPen(72);
                            int pointCount = setTabShape(tab);
                            drawcontext.fillPolygon(polyX, polyY, pointCount);
                            drawcontext.polygon(polyX, polyY, pointCount);
                            getTabPos(tab);
                            getTabPos(tab + 1);
                            drawcontext.setTextColor(selected ? 0 : 3);
                            // The new-tab slot and the sliver left of the first shown tab draw no
                            // label.
                            if(isNewTab || tab < tabModel.getFirstShownTab())
                                tabText.clear();
                            else tabModel.getTabText(tab, tabText);
                            // Only the current tab is bold. setFont is called only when the bold
                            // state changes.
                            if(font.m_bBold != isCurrent){
                                    font.m_bBold = isCurrent;
                                    drawcontext.setFont(font);
                            }
                            tabRect.set(getTabPos(tab), tabStripRect.y, getTabPos(tab + 1), tabStripRect.y + tabStripRect.height);
                            Sized icon = isNewTab ? null : tabModel.getTabIcon(tab);
                            if(icon == null)
                                drawcontext.drawText(tabText, tabRect, 162L);
                            else
                            {
                                // The text, a 2-pixel gap and the icon are centered as one group.
                                // Example: slot 100 wide, text 50, icon 16 gives a content width
                                // of 68 and a slack of 32. Each side then moves in by 16, and the
                                // icon sits at the right end of the 68-pixel rect.
                                int contentWidth = (drawcontext.getTextExtentX(tabText) + 2 + icon.getWidth()  );
                                int slack = tabRect.getWidth() - contentWidth;
                                int leftPad = slack / 2;
                                tabRect.left += leftPad;
                                tabRect.right -= slack - leftPad;
                                drawcontext.drawText(tabText, tabRect, 161L);
                                drawcontext.drawIcon(icon, tabRect.right - icon.getWidth(), tabRect.top + (tabRect.getHeight() - icon.getHeight()) / 2);
                            }
                            if(isNewTab)
                            {
                                if(newTabIcon == null)
                                    newTabIcon = getAdapter().createImageIcon(LocalizedResources.getResources(getGroup()), 1073741833, getPalette().getRGB(2));
                                // The icon is created once and cached. Moving the left edge by a
                                // third of the strip height shifts the centered icon right by half
                                // that amount, for example 3 pixels at a height of 18.
                                tabRect.left += tabStripRect.height / 3;
                                drawcontext.drawIcon(newTabIcon, tabRect.left + (tabRect.getWidth() - newTabIcon.getWidth( )) / 2, tabRect.top + (tabRect.getHeight() - newTabIcon.getHeight()) / 2);
                            }
                            // Only the second pass reaches this point for the current tab. It ends
                            // the loop once that tab is drawn on top.
                            if(isCurrent)
                                break;
                        }
                        // tab-- compares before it decrements. When the tab just handled was the
                        // lowest drawn index, max(0, first - 1), the first pass is finished.
                        if(tab-- != Math.max(0, tabModel.getFirstShownTab() - 1))
                            continue;
                        drawcontext.setPen(72);
                        // The line runs along the strip edge facing the content: the top edge for
                        // mode 1, the bottom edge for mode 2. It is drawn before the current tab,
                        // so the current tab covers it.
                        lineY = showTabs != 2 ? tabStripRect.y : tabStripRect.bottom() - 1;
                        drawcontext.drawLine(tabStripRect.x, lineY, tabStripRect.right(), lineY);
                        // If the current tab was outside the drawn range, or the second pass has
                        // already run, painting stops. Otherwise the loop restarts at the current
                        // tab.
                        if(secondPass || !currentTabShown)
                            break;
                        tab = currentTab;
                        secondPass = true;
                    }
                    drawcontext.restoreClip();
                }
            }
        }
        // The 7-pixel piece between the tab strip and the scroll bar exists only in mode 1 with a
        // horizontal scroll bar.
        if(newTabRect.width > 0)
        {
            drawcontext.paint3dRect(newTabRect.x, newTabRect.y, newTabRect.width, newTabRect.height, true);
            drawcontext.setPen(72);
            drawcontext.drawLine(newTabRect.x, tabStripRect.y, newTabRect.right(), tabStripRect.y);
        }
    }

    /**
     * checkLayout runs first so the strip position is up to date. The XOR mode lets a second call
     * with the same tab erase the marker.
     */
    void drawDropMarker(DrawContext drawcontext, int tab)
    {
        checkLayout();
        drawcontext.setXORMode();
        // A downward-pointing triangle 8 wide and 4 tall, with its tip 2 pixels above the strip at
        // the tab's left edge.
        polyX[0] = getTabPos(tab);
        polyX[1] = polyX[0] + 4;
        polyX[2] = polyX[0] - 4;
        polyY[0] = tabStripRect.y - 2;
        polyY[1] = polyY[2] = polyY[0] - 4;
        drawcontext.fillPolygon(polyX, polyY, 3);
        drawcontext.setPaintMode();
    }

    // caches the left edge of every tab slot relative to the strip
    private void computeTabPositions(DrawContext drawcontext)
    {
        int tabCount = tabModel.getTabCount();
        int slotCount = getSlotCount();
        // The array holds slotCount + 1 edges and grows with extra room when too small. Example: a
        // 3-entry array and 10 slots give a new length of 16. The old values are not kept, since
        // every edge is rewritten below.
        if(tabPositions.length < slotCount + 1)
        {
            int grown[] = new int[slotCount + 1 + slotCount / 2];
            tabPositions = grown;
        }
        tabPositions[0] = 0;
        for(int tab = 0; tab < slotCount; tab++)
            if(tab == tabCount)
            {
                // The new-tab slot has a fixed width of 36 pixels.
                tabPositions[tab + 1] = tabPositions[tab] + 28 + 8;
            } else
            if(tabModel.isTabHidden(tab))
            {
                // A hidden tab has zero width, so neighbouring slots share an edge.
                tabPositions[tab + 1] = tabPositions[tab];
            } else
            {
                tabModel.getTabText(tab, tabText);
                // Example: text 40 wide, strip height 18 and left edge 100 give a right edge of
                // 158, or 176 with a 16-pixel icon. This relies on paint having set the tab font
                // first.
                tabPositions[tab + 1] = drawcontext.getTextExtentX(tabText) + tabPositions[tab] + tabStripRect.height;
                Sized icon = tabModel.getTabIcon(tab);
                if(icon != null)
                    tabPositions[tab + 1] += icon.getWidth() + 2;
            }

        needsTabPositions = false;
    }

    // moves the first shown tab until the pending tab fits into the strip
    private void scrollToVisibleTab()
    {
        assert !needsTabPositions;
        int tabCount = tabModel.getTabCount();
        int slotCount = getSlotCount();
        // Out-of-range targets are dropped. A target left of the first shown tab becomes the first
        // shown tab directly and needs no loop.
        if(pendingVisibleTab < 0 || pendingVisibleTab >= slotCount)
            pendingVisibleTab = -1;
        else
        if(pendingVisibleTab < tabModel.getFirstShownTab())
        {
            tabModel.setFirstShownTab(pendingVisibleTab);
            pendingVisibleTab = -1;
        }
        do
        {
            int first = tabModel.getFirstShownTab();
            // The first shown tab starts half the strip height right of the strip's left edge,
            // which leaves room for the previous tab's slant. Example: height 18 and
            // tabPositions[first] 200 give an offset of 191, so the first tab starts at strip x +
            // 9.
            tabScrollOffset = first != 0 ? tabPositions[first] - (tabStripRect.height + 1) / 2 : 0;
            if(pendingVisibleTab >= 0)
            {
                assert pendingVisibleTab >= first;
                int lastFull = getLastFullTab();
                // A target that does not fully fit moves the first shown tab to the next visible
                // tab, and the loop then recomputes the offset.
                if(pendingVisibleTab > lastFull)
                {
                    boolean isNewTabSlot = pendingVisibleTab == tabCount;
                    boolean justPastLast = lastFull == pendingVisibleTab - 1;
                    int next;
                    for(next = first + 1; next < tabCount && tabModel.isTabHidden(next); next++);
                    if(next < tabCount && next != first)
                        tabModel.setFirstShownTab(next);
                    // When the target is the new-tab slot and only that slot fails to fit, the
                    // target is lowered by one to the last real tab, which the next pass accepts
                    // once it fits.
                    if(isNewTabSlot && justPastLast)
                        pendingVisibleTab--;
                } else
                {
                    pendingVisibleTab = -1;
                }
            }
        } while(pendingVisibleTab >= 0);
        needsTabLayout = false;
    }

    /**
     * Scratch buffer reused for each tab's label during measuring and painting.
     */
    private final CharBuffer tabText;
    private final ObjectBounds tabRect;
    /**
     * Shared seven-point buffer filled by setPolygon and setTabShape, and partly by
     * drawDropMarker.
     */
    private final int polyX[];
    private final int polyY[];
    Bounds outerRect;
    private final Font font;
    private Sized newTabIcon;
    /**
     * Slot to scroll into view on the next paint, or -1.
     */
    private int pendingVisibleTab;
    /**
     * Set when tab widths must be remeasured, and cleared by computeTabPositions.
     */
    private boolean needsTabPositions;
    /**
     * Set when the scroll offset must be recomputed, and cleared by scrollToVisibleTab.
     */
    private boolean needsTabLayout;
    private TabModel tabModel;
    /**
     * Tab placement read from the model at the last layout: 0 means no tab strip, 1 tabs in the
     * bottom strip, 2 tabs in a top strip.
     */
    private short showTabs;
    /**
     * Decides whether the new-tab slot uses the selected fill and text color.
     */
    private boolean newTabSelected;
    private boolean showVScroll;
    private boolean showHScroll;
    boolean showSplitters;
    /**
     * Split position from the model at the last layout. A coordinate above 0 means the view is
     * split along that axis.
     */
    Point2 clientSplit;
    final ObjectBounds insets;
    final Bounds topStripRect;
    final Bounds bottomStripRect;
    final Bounds rightStripRect;
    final Bounds cornerRect;
    final Bounds contentRect;
    final Bounds hSplitterRect;
    final Bounds vSplitterRect;
    /**
     * Index 0 is the left or only horizontal bar, and index 1 the part right of a vertical split.
     */
    final Bounds hScrollRects[] = {
        new Bounds(), new Bounds()
    };
    /**
     * Index 0 is the upper or only vertical bar, and index 1 the part below a horizontal split.
     */
    final Bounds vScrollRects[] = {
        new Bounds(), new Bounds()
    };
    final Bounds tabBarRect;
    final Bounds newTabRect;
    final Bounds tabStripRect;
    final Bounds arrowGroupRect;
    /**
     * Four arrow buttons from left to right, whose glyphs paint draws as bar plus left triangle,
     * left triangle, right triangle, and right triangle plus bar.
     */
    final Bounds arrowButtonRects[] = {
        new Bounds(), new Bounds(), new Bounds(), new Bounds()
    };
    /**
     * Per-button hover and pressed states, parallel to arrowButtonRects and read by paint.
     */
    private final boolean arrowHover[];
    private final boolean arrowPressed[];
    /**
     * Entry i is the left edge of slot i relative to the tab strip start, and entry i + 1 its
     * right edge. The array may be longer than slotCount + 1.
     */
    private int tabPositions[];
    /**
     * Pixels the tabs are shifted left so that the first shown tab appears near the strip's left
     * edge.
     */
    private int tabScrollOffset;
    protected final ScrollBarComponent hScrollbars[];
    protected final ScrollBarComponent vScrollbars[];


    /**
     * Supplies the tabs and view options. Among its setters, this view only calls
     * setFirstShownTab, from scrollToVisibleTab.
     */
    public static interface TabModel
    {

        public abstract int getCurrentTab();

        public abstract void setCurrentTab(int tab);

        public abstract int getTabCount();

        public abstract boolean isTabHidden(int tab);

        /**
         * Fills text with the tab's label. The boolean result is ignored by this view.
         */
        public abstract boolean getTabText(int tab, CharBuffer text);

        public abstract Sized getTabIcon(int tab);

        public abstract boolean isTabSelected(int tab);

        public abstract void setTabSelected(int tab, boolean selected);

        /**
         * Index of the leftmost tab scrolled fully into the strip. The tab before it is drawn only
         * as a sliver.
         */
        public abstract int getFirstShownTab();

        public abstract void setFirstShownTab(int tab);

        public abstract boolean isShowVScrollbar();

        public abstract boolean isShowHScrollbar();

        public abstract boolean isShowSplitters();

        public abstract boolean isActiveSplitters();

        public abstract boolean isShowNewTab();

        public abstract boolean isDraggableTabs();

        /**
         * A coordinate above 0 places a splitter there in view coordinates.
         */
        public abstract Point2 getClientSplit();

        public abstract void setClientSplit(int x, int y);

        /**
         * Share of the bottom tab bar width given to the tab strip when it shares the strip with
         * the horizontal scroll bar.
         */
        public abstract double getTabRatio();

        public abstract void setTabRatio(double ratio);

        /**
         * 0 for no tab strip, 1 for tabs in the bottom strip, 2 for tabs in a top strip.
         */
        public abstract short getShowTabs();
    }


}
