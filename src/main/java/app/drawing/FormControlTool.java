/*
 * Placement tool that, in drawing mode 2, adds a form control through the controller's
 * form-control factory, with its own undo resource ID and flipping disabled.
 */
package app.drawing;

import app.binary.EncryptionException;

class FormControlTool extends ShapePlacementTool {

    FormControlTool( ControllerView controller ) {
        super( controller );
    }

    public boolean hit() {
        // The mode test runs first, so super.hit() is skipped in any other mode.
        return getModeType() == 2 && super.hit();
    }

    @Override
    protected void addShape( DrawingPane2 drawing,
            ControllerView controller ) throws EncryptionException {
        //  Add the shape. Add it to the correct pane.
        drawing.addControl( pane, originRect, currentRect,
            controller.getDrawingModeFormControlFactory() );
    }

    @Override
    protected int getUndoResourceID() {
        return 1073741825;
    }

    @Override
    protected boolean isAllowFlip( short shapeType ) {
        return false;
    }
}
