package app.binary;

/**
 * An object whose properties can each be defined or left undefined.
 */
public interface PropertyHolder {

    /**
     * True when any property is defined.
     */
    boolean isDefined();

    /**
     * A property of a holder. Each one takes the next position of its own kind when it is made
     * and owns the bit of that position in the holder's masks.
     */
    abstract class EProperty {

        private final long mask;

        protected EProperty() {
            mask = 1L << getNextPosition();
        }

        public final long getMask() {
            return mask;
        }

        /**
         * The next free position of this kind of property, counted from 0.
         */
        public abstract int getNextPosition();
    }
}
