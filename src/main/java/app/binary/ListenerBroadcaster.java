/*
 * Delivers an event to each listener from listenerIterator in turn, and leaves the per-listener
 * delivery to subclasses through notifyListener.
 */
package app.binary;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

public abstract class ListenerBroadcaster extends ListenerCollection {
    public ListenerBroadcaster() {
    }

    public ListenerBroadcaster(Class listenerClass) {
        super(listenerClass);
    }

    public void notifyAll(EventObject event) throws LocalizedException {
        Iterator iterator = listenerIterator();
        while (iterator.hasNext()) {
            EventListener listener = (EventListener)iterator.next();
            // A LocalizedException from one listener ends the loop, so later listeners miss the
            // event.
            notifyListener(listener, event);
        }
    }

    protected abstract void notifyListener(EventListener listener, EventObject event) throws LocalizedException;
}
