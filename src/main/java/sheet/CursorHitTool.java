/*
 * A mouse handler that reports a hit when the pointer lies in the view's grip or splitter bounds,
 * and picks the cursor from which of the two it hit.
 */
package sheet;

import view.MouseHandler;

class CursorHitTool
    extends MouseHandler
    implements ObjectMarker
{
    private boolean inMainArea;
    private boolean inSplitter;

    //
    //  Hit Tester
    //

    public boolean hit()
    {
        ChartHitTester ht = (ChartHitTester)controller;
        FormulaBar v = (FormulaBar)getView();

        inMainArea = v.gripBounds.contains( getX(), getY() );
        inSplitter = v.splitterBounds.contains( getX(), getY() );

        return inMainArea || inSplitter;
    }

    /**
     * Grip and splitter together give 14, grip alone gives 3, and anything outside the grip gives
     * 5, even inside the splitter; hit must run first to set both flags.
     */
    public short getCursor()
    {
        return inMainArea
            ? inSplitter
                ? (short)14
                : (short)3
            : (short)5;
    }

    //
    //  Construct
    //

    CursorHitTool( ChartHitTester ht )
    {
        super( ht, (short)14, true );
    }
}
