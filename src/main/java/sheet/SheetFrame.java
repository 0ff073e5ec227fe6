/*
 * Ties a view controller to a SheetController. The constructor stores the controller and then
 * calls createHandler to build the CellLocator. A subclass that overrides createHandler therefore
 * runs it before its own fields are set. getSSView casts the controller's view to BookView2.
 */
package sheet;

import view.ControllerHandle;
import view.ViewController;

public class SheetFrame extends ControllerHandle
{
    protected SheetController controller2;
    protected CellLocator renderer;
    
    protected SheetFrame(final ViewController vc, final SheetController sc, final short sType) {
        super(vc, sType);
        this.controller2 = sc;
        this.createHandler();
    }
    
    protected void createHandler() {
        this.renderer = new CellLocator(this, this.controller2);
    }
    
    public BookView2 getSSView() {
        return (BookView2)this.controller2.getView();
    }
    
    public Workbook getBook() {
        return this.getSSView().getBook();
    }
}
