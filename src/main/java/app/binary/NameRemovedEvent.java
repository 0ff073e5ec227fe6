package app.binary;

/**
 * Reads currentName at notify time, so it reports whatever entry the list set last.
 */
class NameRemovedEvent extends ND.NameListener.Event {
    private final ND.NameListenerList list;

    public void notify(ND.NameListener listener) {
        listener.onNameRemoved(this, this.list.currentName);
    }

    NameRemovedEvent(ND.NameListenerList list, Object source) {
        super(source);
        this.list = list;
    }
}
