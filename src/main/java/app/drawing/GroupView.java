/*
 * Holds the child views of a group shape as a list starting at firstShapeView. It passes painting,
 * hit tests, invalidation and scale changes to each child in list order. The list is rebuilt
 * lazily: resetAll sets addToList on this view and on nested group views, updateShapeList rebuilds
 * only while the flag is set, and rebuildViews clears it.
 */
package app.drawing;

import app.paint.Point2;
import app.paint.Transform;

public class GroupView extends ShapeView
{

    public boolean isGroupView( )
    {
        return true;
    }

    //--------------------- Data methods

    private ShapeView firstShapeView;
    /**
     * Set by rebuildViews when any included child reports painting on the bottom layer; paintOnTop
     * works the same way for the top layer.
     */
    boolean paintOnBottom;
    boolean paintOnTop;
    /**
     * When true, the next updateShapeList rebuilds the child list; it starts true so that the
     * first update builds the list.
     */
    boolean addToList = true;


//-------------------- Painting Methods

    /**
     * Paints each child view.
     */
    void paint( ShapeRenderer2 sd, Point2 offset ,
                Transform usertransform )
    {
        ShapeView qb;
        for (qb = firstShapeView;
             qb!=null; qb=qb.getNext())
        {
            qb.paint(sd,offset,usertransform);
        }
    }

    void paintProperty( ShapeRenderer2 sd_, short property_ ,
                        double[] propertyvalues_, Point2 offset_ )
    {
        ShapeView qb;
        for (qb = firstShapeView;
             qb!=null; qb=qb.getNext())
        {
            qb.paintProperty(sd_,property_,propertyvalues_,offset_);
        }
    }

    void paintScaled( ShapeRenderer2 sd_ , double scalefactor ,
                      Transform transform_ )
    {
        ShapeView qb;
        for (qb = firstShapeView;
             qb!=null; qb=qb.getNext())
        {
            qb.paintScaled(sd_,scalefactor,transform_);
        }
    }
    public ShapeView getFirstShapeView( )
    { return firstShapeView; }

    public void invalidateView( )
    {
        ShapeView gw = firstShapeView;
        while( gw != null ) {
            gw.invalidateView();
            gw = gw.getNext();
        }
        super.invalidateView();
    }

    void updateShapeList( )
    {
        if( addToList )
            rebuildViews();

    }

    void resetAll( )
    {
        ShapeView qb;
        for (qb = firstShapeView; qb!=null;
             qb=qb.getNext())
        {
            if( qb.isGroupView())
                ((GroupView)qb).resetAll();
        }
        addToList = true;
    }

    /**
     * Builds a new child list in the group's order from shapes that are selected or pass
     * isShapeIncluded. Matching views are taken out of the old list, and whatever is left in it is
     * discarded.
     */
    void rebuildViews( )
    {
        DrawingPane fp = getPainter();
        DrawingPane2 cv = fp.m_view;
        cv.checkLayout();
        ShapeSelection ss = cv.getSelection();
        ShapeView qb, qbStart = firstShapeView,
                qbEnd = null;

        firstShapeView = null;
        if( cv.client.hasActiveDrawing() ) {
            GroupShapeImpl group = (GroupShapeImpl)getShape();
            boolean selected;
            paintOnTop = paintOnBottom = false;

            for( int i = 0; i < group.getShapeCount();i++ ) {
                ShapeImpl child = group.getShapeImpl(i);
                selected = ss.isSelected(child);

                if( !( selected || isShapeIncluded(child) ) )
                    continue;

                // Reusing a view keeps its state; a new view is created and initialized only when
                // none matches the child shape.
                qb = ShapeView.findInList(qbStart, child);
                if( qb == null ) {
                    qb = cv.newShapeView(child);
                    qb.init(child, selected, fp, this);
                } else {
                    qbStart = qb.removeFromList(qbStart);
                }

                // Appending after qbEnd keeps the new list in the same order as the group's
                // children.
                firstShapeView = qb.addToList(firstShapeView, qbEnd);
                qbEnd = qb;
                qb.setSelected(ss.isSelected(qb.getShape()));
                qb.validateView();
                paintOnBottom |= qb.isPaintOnBottom();
                paintOnTop |= qb.isPaintOnTop();

                if( qb.isGroupView() )
                    ((GroupView)qb).updateShapeList();
            }

            int selectionCount = ss.getSelectionCount();

            // Clean up, Now that we have added any shapes to firstShapeView
            // clear any private state on unselected views
            qb = firstShapeView;
            while( qb != null ) {
                // When more than one shape is selected, even selected views lose their private
                // state; it is kept only for a sole selected view.
                if( !qb.isSelected() || selectionCount > 1 ) {
                    qb.clearPrivateState();
                }
                qb = qb.getNext();
            }
        }

        //
        // Delete any remaining shape views that haven't been added yet
        //
        while( qbStart != null ) {
            // Views not reused above are uninitialized and unlinked; when there is no active
            // drawing, this empties the whole old list.
            qbStart.uninit();
            qbStart = qbStart.removeFromList(qbStart);
        }
        addToList = false;

    }

    public boolean hit( int x, int y )
    {
        for (ShapeView qb = firstShapeView;
             qb != null; qb=qb.getNext()){
            if (qb.hit(x, y)) return true;
        }
        return false;
    }

    /**
     * Hook for subclasses to exclude unselected child shapes; rebuildViews keeps selected shapes
     * regardless of this result.
     */
    protected boolean isShapeIncluded( ShapeImpl s_ )
    {
        return true;
    }

    public void viewScaleChanged( )
    {
        // Rebuilds the child list first if it is marked, so the scale change reaches the current
        // children.
        updateShapeList();
        ShapeView g = firstShapeView;
        while( g != null ) {
            g.viewScaleChanged();
            g = g.getNext();
        }
        super.viewScaleChanged();
    }

}
