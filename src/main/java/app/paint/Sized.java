/*
 * A contract for objects that report an integer width and height.
 */
package app.paint;

public abstract interface Sized {

    abstract public int getWidth();

    abstract public int getHeight();
}
