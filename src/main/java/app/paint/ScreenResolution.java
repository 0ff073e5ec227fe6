package app.paint;

/**
 * Horizontal and vertical resolution are reported separately, so an implementation may use a
 * different value on each axis.
 */
public interface ScreenResolution {
    /**
     * get the X resolution of the screen
     * that the drawing is being done on.
     */
    public int getScreenResolutionX();
    /**
     * get the Y resolution of the screen
     * that the drawing is being done on.
     */
    public int getScreenResolutionY();
    /**
     * set the X,Y resolution of the screen.
     */
    public void setScreenResolution(int xRes, int yRes);
}
