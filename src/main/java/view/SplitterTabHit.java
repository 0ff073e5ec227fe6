/*
 * Hit test for the splitter areas of a TabView. When splitters are active, a point in either
 * splitter rectangle counts as a hit, and the cursor is picked by which rectangles contain it.
 */
package view;

import app.paint.Point2;

class SplitterTabHit extends MouseHandler
{
    public boolean hit()
    {
        TabView view = (TabView)this.getView();
        // With splitters inactive nothing hits, and the cursor keeps its last value.
        if (!view.getTabModel().isActiveSplitters())
            return false;
        int x = getX();
        int y = getY();
        if (view.hSplitterRect.contains(x, y))
        {
            // A point inside both rectangles takes cursor 14, the constructor's value; inside only
            // the horizontal one it takes 30, and inside only the vertical one 31.
            if (view.vSplitterRect.contains(x, y))
                setCursor((short)14);
            else
                setCursor((short)30);
            return true;
        }
        if (view.vSplitterRect.contains(x, y))
        {
            setCursor((short)31);
            return true;
        }
        return false;
    }

    SplitterTabHit(TabController controller)
    {
        super(controller, (short)14, false);
    }

    Point2 splitterCursor = new Point2();
    Point2 hitPoint = new Point2();
}
