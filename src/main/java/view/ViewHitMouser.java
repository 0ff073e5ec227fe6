/*
 * Mouse handler that reports a hit when the tab view places the pointer on the button at the
 * stored buttonIndex.
 */
package view;

class ViewHitMouser extends MouseHandler {
    final TabView view;
    final int buttonIndex;
    
    ViewHitMouser(final TabController controller, final int buttonIndex) {
        super(controller, (short)0, false);
        this.view = (TabView)controller.getView();
        this.buttonIndex = buttonIndex;
    }
    
    
    public boolean hit() {
        return this.view.hitButton(this.getX(), this.getY(), this.buttonIndex);
    }
}
