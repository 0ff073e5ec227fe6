package app.paint;

/**
 * A width cx by a height cy.
 */
public class Size {
    public int cx, cy;

    public Size() {
    }

    public Size(int cx, int cy) {
        set(cx, cy);
    }

    public void set(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }

    public void copy(Size size) {
        set(size.cx, size.cy);
    }
}
