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

    /**
     * Delivers in iterator order. The first listener that throws stops delivery, and the exception
     * reaches the caller.
     */
    public void notifyAll(EventObject paramEventObject) throws LocalizedException {
        Iterator localIterator = listenerIterator();
        while (localIterator.hasNext()) {
            EventListener localEventListener = (EventListener)localIterator.next();
            notifyListener(localEventListener, paramEventObject);
        }
    }

    protected abstract void notifyListener(EventListener paramEventListener, EventObject paramEventObject) throws LocalizedException;
}
