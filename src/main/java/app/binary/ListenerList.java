package app.binary;

import java.util.EventListener;

/**
 * A broadcaster whose listeners go along when the object that holds it is copied.
 */
public abstract class ListenerList extends ListenerBroadcaster {

    public ListenerList() {
    }

    public ListenerList(Class listenerClass) {
        super(listenerClass);
    }

    /** Makes this list hold the listeners of src. */
    public void copy(ListenerList src, CopyInfo info) {
        copyListeners(src);
    }
}
