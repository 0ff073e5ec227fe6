package app.binary;

/**
 * Implemented by copy targets that expose their listener list.
 */
public interface ListenerSource extends CopyTarget {
    /**
     * Return the listener list of this object.
     *
     * @return the listenerList
     */
    public ListenerList getListenerList();
}
