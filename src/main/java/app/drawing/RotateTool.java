/*
 * Rotation tool. hit finds the shape view whose rotation handle is under the pointer and records
 * that view and its centre. invert previews the rotation, and finishPlacement applies it to every
 * selected, transformable shape in the pane. hit must succeed before the other two run, since both
 * read hitView and center.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.paint.Point2;

class RotateTool extends ShapePlacement {
    ShapeView hitView;
    Point2 center = new Point2();

    RotateTool( ControllerView l ) {
        super( l, (short) 32, false );
    }

    public void finishPlacement() throws EncryptionException, DrawingError {
        //  Find the angle to rotate by.
        int dx = currentRect.x - center.x;
        int dy = currentRect.y - center.y;
        // acos(-dy/length) measures from the negative-y direction: a point directly right of the
        // centre gives π/2, and one directly above gives 0.
        double angle = Math.acos( -dy / Math.sqrt( dx * dx + dy * dy ) );
        // Left of the centre the angle is reflected to cover the full turn, so a point directly
        // left gives 3π/2.
        if (dx < 0 ) angle = Math.PI * 2 - angle;
        // Subtracting the hit view's rotation makes the result relative to its current angle; the
        // added 2π keeps it positive when that rotation is below 2π.
        angle = angle + Math.PI * 2 - hitView.getRotationAngle();

        DrawingPane2 v = (DrawingPane2)getView();
        InsertDeleteEdit e = null;
        // The edit is created before any rotation changes and fired only after the loop.
        if( controller.wantsUndoableEdit() )
            e = InsertDeleteEdit.getPropertiesEdit( v, 1073741831 );
        for( ShapeView s = v.getPainter( pane, 3 )
                    .getFirstShapeView(); s != null; s = s.getNext() )
        if( s.isSelected() && s.getShape().isAllowTransform() )
            s.getShape().setRotation( s.addRotation( angle, true ) );
        if( e != null ) controller.fireUndoableEdit( e );
    }

    public boolean hit() {
        if( super.hit() && pane >= 0 ) {
            DrawingPane2 p = (DrawingPane2)getView();
            int x = getX(), y = getY();
            for( ShapeView v = p.getPainter( pane, 3 )
                        .getFirstShapeView(); v != null; v = v.getNext() )
            if( v.hitRotator( x, y ) ) {
                hitView = v;
                // The centre halves the view bounds with integer division: left 10 and width 31
                // give x 25.
                center.set( v.getRC().left + v.getRC().getWidth() / 2,
                    v.getRC().top + v.getRC().getHeight() / 2 );
                setCursor( (short) 32 );
                return true;
            }
        }
        return false;
    }

    protected void invert( ShapeRenderer2 r, Point2 origin, Point2 current ) {
        //  Find the angle to rotate by.
        int dx = current.x - center.x;
        int dy = current.y - center.y;
        double angle = Math.acos( -dy / Math.sqrt( dx * dx + dy * dy ) );
        if (dx < 0 ) angle = Math.PI * 2 - angle;
        angle = angle + Math.PI * 2 - hitView.getRotationAngle();

        DrawingPane2 v = (DrawingPane2)getView();
        DrawingPane p = v.getPainter( pane, 3 );
        for( ShapeView s = p.getFirstShapeView(); s != null; s = s.getNext() )
        if( s.isSelected() && s.getShape().isAllowTransform() )
            p.paintShapeScaled( r, s, angle );
    }

    protected boolean restrictMovement() {
        return true;
    }
}
