/*
 * Hit test base that records in hitShapeView the shape view under the pointer, trying the pane's
 * direct lookup before scanning painter 3.
 */
package app.drawing;

import app.listener.ContextHolder;

public abstract class ShapeHitTool extends ShapePlacement {
    protected ShapeView hitShapeView;

    ShapeHitTool( ControllerView l, short cursor, boolean canDo ) {
        super( l, cursor, canDo );
    }

    ShapeHitTool(ControllerView l, short cursor, boolean canDo, ContextHolder.EContext ec) {
        super(l, cursor, canDo, ec);
    }

    public boolean hit() {
        boolean r = super.hit();
        if( r ) {
            DrawingPane2 p = (DrawingPane2)getView();
            int x = getX(), y = getY();
            hitShapeView = pane < 0 ? null : p.getShapeView( x, y );
            // Returns true only when a view was found; a negative pane leaves hitShapeView null
            // and returns false.
            if( ( r = hitShapeView != null ) || pane < 0 ) return r;
            for( ShapeView v = p.getPainter( pane, 3 ).getFirstShapeView(); v != null; v = v.getNext() )
            if( v.hitTest( x, y ) ) {
                hitShapeView = v;
                return true;
            }
        }
        return r;
    }
}
