/*
 * Mouse handler that reports a hit when the tab view says the pointer is inside its new-tab area.
 */
package view;

class NewTabHitMouser extends MouseHandler {
    final TabView view;
    
    NewTabHitMouser(final TabController controller) {
        super(controller, (short)0, false);
        this.view = (TabView)controller.getView();
    }
    
    
    public boolean hit() {
        return this.view.isInNewTab(this.getX(), this.getY());
    }
}
