package app.binary;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Tells its ChangeListeners that an object of the source changed.
 */
public class ChangeNotifier extends ListenerBroadcaster {
    private final Object m_source;

    public ChangeNotifier(Object source) {
        super(ChangeListener.class);
        m_source = source;
    }

    /** Calls onChanged of every listener with changed. */
    public void changed(final Object changed) throws LocalizedException {
        notifyAll(new ChangeListener.Event(m_source) {
            public void notify(ChangeListener listener) {
                listener.onChanged(this, changed);
            }
        });
    }

    protected void notifyListener(EventListener listener, EventObject event) {
        ((ChangeListener.Event)event).notify((ChangeListener)listener);
    }
}
