package app.binary;

/**
 * Reads currentName at notify time, so it reports whatever entry the list set last.
 */
class NameRemovedEvent extends ND.NameListener.Event {
    private final ND.NameListenerList list;

    public void notify(ND.NameListener paramNameListener) {
        paramNameListener.onNameRemoved(this, this.list.currentName);
    }

    NameRemovedEvent(ND.NameListenerList paramList, Object paramObject) {
        super(paramObject);
        this.list = paramList;
    }
}
