/*
 * Tab-strip mouse handler that hit-tests the pointer against the view's tabs and draws the drop
 * marker. A hit stores the tab index, and when not in invert mode it also resets the cursor.
 */
package view;

import app.paint.DrawContext;

class TabHitMouser extends MouseHandler {
    final TabView view;
    /**
     * Last tab index that was hit; a miss leaves it unchanged.
     */
    int hitTab;
    boolean active;
    boolean locked;
    int hitY;
    boolean invert;
    boolean cursorSet;

    TabHitMouser(TabController controller) {
        super(controller, (short)0, false);
        this.active = false;
        this.locked = false;
        this.invert = false;
        this.cursorSet = false;
        this.view = (TabView)controller.getView();
    }
    
    
    /**
     * getTab returns -1 when no tab is under the pointer, and that is the only case that answers
     * false.
     */
    public boolean hit() {
        int x = this.getX();
        int y = this.getY();
        int tab = this.view.getTab(x, y);
        if (tab != -1) {
            this.hitTab = tab;
        }
        if (!this.invert) {
            this.setCursor((short)0);
        }
        return tab != -1;
    }

    
    
    public void invert(final DrawContext dc, final int y) {
        this.view.drawDropMarker(dc, y);
    }
    
    /**
     * Draws the marker at the stored hitY.
     */
    public void invert(final DrawContext dc) {
        this.invert(dc, this.hitY);
    }
}
