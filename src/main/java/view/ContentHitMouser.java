/*
 * Mouse handler that reports a hit only when the tab view has a non-zero tab mode and the pointer
 * lies inside its new-tab rectangle.
 */
package view;

class ContentHitMouser extends MouseHandler
{
    final TabView view;
    
    ContentHitMouser(final TabController controller) {
        super(controller, (short)31, false);
        this.view = (TabView)controller.getView();
    }
    
    
    public boolean hit() {
        final int x = this.getX();
        final int y = this.getY();
        return this.view.getTabMode() != 0 && this.view.newTabRect.contains(x, y);
    }
}
