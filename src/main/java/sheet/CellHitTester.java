/*
 * Mouse handler that reports a hit only when the point lies in a pane of the view and before
 * either that pane's last column break or its last row break.
 */
package sheet;

import view.MouseHandler;

class CellHitTester extends MouseHandler
{
  CellPosition        scratch = new CellPosition();
  
  public boolean hit()
  {
    BookView2   v           = (BookView2)getView();
    int                 spp         = v.getPane(getX(), getY());
    boolean             inSheet   = spp >= 0 &&
        (getX() < v.getPainter(spp,127).m_colList.lastBreakPos ||
         getY() < v.getPainter(spp,127).m_rowList.lastBreakPos);
                                        
    return              inSheet;
  }

  CellHitTester(SheetController c)
  {
    super(c, (short) 0, false);
  }
}
