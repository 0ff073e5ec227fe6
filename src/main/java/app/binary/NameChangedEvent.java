package app.binary;

/**
 * Reads currentName at notify time, so it reports whatever entry the list set last.
 */
class NameChangedEvent extends ND.NameListener.Event {
    private final ND.NameListenerList list;

    public void notify(ND.NameListener paramNameListener) {
        paramNameListener.onNameChanged(this, this.list.currentName);
    }

    NameChangedEvent(ND.NameListenerList paramList, Object paramObject) {
        super(paramObject);
        this.list = paramList;
    }
}
