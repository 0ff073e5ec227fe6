package app.binary;

import java.util.EventObject;

/**
 * A broadcaster whose listeners go along when the object that holds it is copied.
 */
public abstract class ListenerList extends ListenerBroadcaster {

    public ListenerList() {
    }

    public ListenerList(Class listenerClass) {
        super(listenerClass);
    }

    /** A listener's exception comes out as a ListenerEventException of the same type. */
    public void notifyAll(EventObject event) throws ListenerEventException {
        try {
            super.notifyAll(event);
        } catch (ListenerEventException e) {
            throw e;
        } catch (LocalizedException e) {
            throw new ListenerEventException(e);
        }
    }

    /** Makes this list hold the listeners of src. */
    public void copy(ListenerList src, CopyInfo info) {
        copyListeners(src);
    }
}
