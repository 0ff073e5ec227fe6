/*
 * Contract of a view split into panes: the split flags, the active pane, each pane's bounds and
 * visibility, and the pane at a point, optionally clipped.
 */
package view;

import app.binary.CopyTarget;
import app.paint.ObjectBounds;
import app.paint.Palette;

public interface SplitPaneView extends CopyTarget
{
    boolean isVSplit();
    boolean isHSplit();
    AbstractComponent getAdapter();
    Palette getPalette();
    int getActivePane();
    void setActivePane(int pane);
    void getPaneBounds(int pane, ObjectBounds b);
    boolean isVisiblePane(int pane);
    int getPane(int x, int y);
    int getPane(int x, int y, boolean bClip);
    void updateGUILater();
}
