/*
 * Shape object that can hand back its image as raw bytes.
 */
package app.drawing;

public interface ImageSource extends ShapeObject
{
    public byte[] getImage();
}
