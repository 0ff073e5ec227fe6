package app.drawing;

import app.binary.EncryptionException;
import app.paint.ObjectBounds;

class TextBoxTool extends ShapePlacementTool {

    TextBoxTool( ControllerView controller ) {
        super( controller );
    }

    /**
     * Claims the event only in mode type 1. The && means the base hit test never runs in any other
     * mode.
     */
    public boolean hit() {
        return getModeType() == 1 && super.hit();
    }

    @Override
    protected void addShape( DrawingPane2 drawing,
            ControllerView controller ) throws EncryptionException {
        //  Add the shape. Add it to the correct pane.
        final short shapeType = getModeShape();
        ShapeImpl shape = drawing.addShape( pane, originRect, currentRect, shapeType, isAllowFlip( shapeType ) );
        //  If it has a client textbox, then select it and activate the
        //  in-place textbox editing.
        if( shape.hasClientTextbox() ) {
            // The new shape is selected before in-place editing starts, and editing starts only
            // for shapes that have a client textbox.
            drawing.getSelection().setSelection( shape, (short) 5 );
            drawing.getClientController().startEditTextbox( shape.m_ct, new ObjectBounds() );
        }
    }

    @Override
    protected int getUndoResourceID() {
        return 1073741824;
    }

    @Override
    protected boolean isAllowFlip( short shapeType ) {
        // Only shape type 2 gets true here.
        return shapeType == 2;
    }
}
