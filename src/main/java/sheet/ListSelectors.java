/*
 * Bundles the controller, mouse handler and view for a list of items drawn from a ComboBoxControl
 * model. The controller lets the base class pick a mouse handler first. It falls back to its
 * SelectMouser only when nothing was picked and the pointer lies inside the adapter's bounds. The
 * view stacks the items in rows of itemHeight, then draws the selected item again in a highlight
 * colour.
 */
package sheet;

import app.binary.ChartData;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.Palette;
import view.AbstractComponent;
import view.ComponentView;
import view.DocumentModel;
import view.MouseHandler;
import view.ViewController;

public class ListSelectors extends ChartData
{
    public static class Controller extends ViewController
    {
        protected SelectMouser selectMouser;

        public Controller(ComponentView view)
        {
            super(view);
            selectMouser = new SelectMouser(this);
        }

        protected boolean pickLock(MouseHandler[] handlers)
        {
            // Base handlers take priority. The selection handler goes into slot 0 only when none
            // was picked and the pointer hits the bounds.
            boolean picked = super.pickLock(handlers);
            if(!picked && selectMouser.hit())
            {
                handlers[0] = selectMouser;
                picked = true;
            }
            return picked;
        }
    }
    public static class SelectMouser extends MouseHandler
    {
        public SelectMouser(ViewController controller)
        {
            super(controller, (short)0, false);
        }

        Bounds bounds = new Bounds();

        public boolean hit()
        {
            controller.getAdapter().getBounds(bounds);
            // The y coordinate is shifted by bounds.y before the test and x is not, so getY is
            // taken relative to the top of the bounds.
            return bounds.contains(getX(), getY() + bounds.y);
        }
    }

    public static class View extends ComponentView
    {
        public View(DocumentModel model, AbstractComponent adapter)
        {
            super(model, adapter);
        }

        ComboBoxControl.Model getListModel()
        {
            return (ComboBoxControl.Model)getModel();
        }

        public int getItemHeight()
        {
            return itemHeight;
        }

        public Palette getPalette()
        {
            return listView.getPalette();
        }

        public void paint(DrawContext g, int x, int y, int w, int h)
        {
            g.setPen(1);
            g.setFill(1);
            // Items are numbered from 1, and item i fills row i - 1. For example, with itemHeight
            // 16, item 3 spans 32 to 48.
            for(int i = 1; i <= getListModel().getNumItems(); i++)
                drawText(g, i, x, w, listView.paintFont);

            // The selected item is drawn again on top in the highlight colour.
            if(selectedItem > 0 && getListModel().getNumItems() > 0)
            {
                g.setPen(74);
                g.setFill(74);
                drawText(g, selectedItem, x, w - 1, selectionFont);
            }
            super.paint(g, x, y, w, h);
        }

        void drawText(DrawContext g, int i, int x, int w, Font font)
        {
            itemBounds.setBounds(x, (i - 1) * getItemHeight(), w, getItemHeight());
            g.rectangle(itemBounds);
            // The inset is applied after the rectangle is drawn. The border spans the whole row
            // while the text starts 7 units in.
            itemBounds.x += 7;
            g.setFont(font, listView.getPainter().scale, listView.getPainter().pixPerDevY);
            g.drawText(getListModel().getItemText(i, true), itemBounds, 0L);
        }

        protected ComboBoxControl.View listView;
        Bounds itemBounds = new Bounds();
        /**
         * One-based index of the highlighted item. 0 draws no highlight.
         */
        int selectedItem;
        int itemHeight;
        Font selectionFont;
    }

}
