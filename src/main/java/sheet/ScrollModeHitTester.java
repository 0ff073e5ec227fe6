/*
 * Reports a hit when its view, taken as a BookView2, is in scroll mode; the constructor passes the
 * controller, 19 and true to MouseHandler.
 */
package sheet;

import view.MouseHandler;

class ScrollModeHitTester
    extends MouseHandler
    implements ObjectMarker
{


    public boolean hit() {
        SheetController controller = (SheetController) this.controller;
        return ((BookView2) getView( )).m_bInScrollMode;
    }


    ScrollModeHitTester( SheetController controller ) {
        super(controller, (short) 19, true);
    }


} // end of ScrollModeHitTester class
