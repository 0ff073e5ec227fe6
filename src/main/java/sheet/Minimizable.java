/*
 * Interface with one operation, toggleMinimized, which flips an object's minimized state.
 */
package sheet;

public interface Minimizable {

    public abstract void toggleMinimized();
}
