/*
 * Draws a PictureShape's image into its view rectangle and does nothing when the shape has no
 * image. When calculateNoCropRect reports cropping, the whole image is drawn at the larger
 * uncropped rectangle, clipped to the view rectangle, so only the cropped part stays visible.
 * clipRect is one reused buffer for that larger rectangle.
 */
package app.drawing;

import app.paint.ObjectBounds;

public class PictureRenderer extends BaseShapeRenderer
{
    private ObjectBounds clipRect = new ObjectBounds();
    
    PictureRenderer(DrawingPane2 paneRenderer)
    {
        super(paneRenderer);
    }
    void drawPicture( ShapeRenderer2 renderer,  ShapeView spview)
    {
        PictureShape picture = (PictureShape)spview.getShape();
        
        if (picture.hasImage()) {
            ImageAdapter adapter = picture.getImageObj().getImageAdapter(spview.getDrawingAdapter());
            
            ObjectBounds rc = spview.getRC();
            if (picture.calculateNoCropRect(rc,clipRect)) {
                // The previous clip is saved before clipping to rc and restored after drawing, so
                // later shapes are not clipped.
                renderer.saveClip();
                renderer.clip(rc);
                
                renderer.drawImage(adapter,clipRect);
                
                renderer.restoreClip();
            } else {
                renderer.drawImage(adapter,rc);
            }
            
        }
    }
}
