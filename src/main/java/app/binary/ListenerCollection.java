package app.binary;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Iterator;

/**
 * Holds listeners in the order they were added. The array is replaced on each change, so an
 * iteration that is running keeps the listeners it started with.
 */
public class ListenerCollection {
    private Object[] m_listeners;

    public ListenerCollection() {
        this(EventListener.class);
    }

    /** The listeners must be instances of listenerClass. */
    public ListenerCollection(Class listenerClass) {
        m_listeners = (Object[])Array.newInstance(listenerClass, 0);
    }

    public void addListener(EventListener listener) {
        Object[] listeners = Arrays.copyOf(m_listeners, m_listeners.length + 1);
        listeners[m_listeners.length] = listener;
        m_listeners = listeners;
    }

    /** Removes the first entry of listener, if there is one. */
    public void removeListener(EventListener listener) {
        for (int i = 0; i < m_listeners.length; i++) {
            if (m_listeners[i] == listener) {
                Object[] listeners = Arrays.copyOf(m_listeners, m_listeners.length - 1);
                System.arraycopy(m_listeners, i + 1, listeners, i, listeners.length - i);
                m_listeners = listeners;
                return;
            }
        }
    }

    public void clear() {
        m_listeners = Arrays.copyOf(m_listeners, 0);
    }

    public int size() {
        return m_listeners.length;
    }

    protected Iterator listenerIterator() {
        return Arrays.asList(m_listeners).iterator();
    }

    /** Makes this collection hold the listeners of src. */
    protected void copyListeners(ListenerCollection src) {
        m_listeners = Arrays.copyOf(src.m_listeners, src.m_listeners.length, m_listeners.getClass());
    }
}
