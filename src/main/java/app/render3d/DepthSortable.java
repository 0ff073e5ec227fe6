package app.render3d;

/**
 * A part of a solid that is drawn in the order of its distance from the viewer.
 */
public interface DepthSortable {
    public float getViewDistance();

    public void drawPrimary(Renderer renderer);
}
