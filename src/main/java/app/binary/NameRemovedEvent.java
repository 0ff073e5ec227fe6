/*
 * Reusable event that tells a name listener of a removal, reading the list's current name only
 * when notified.
 */
package app.binary;

class NameRemovedEvent extends NameSpace.NameListener.Event {
    private final NameSpace.NameListenerList list;

    public void notify(NameSpace.NameListener listener) {
        listener.onNameRemoved(this, this.list.currentName);
    }

    NameRemovedEvent(NameSpace.NameListenerList list, Object source) {
        super(source);
        this.list = list;
    }
}
