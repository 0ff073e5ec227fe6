package app.binary;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Name space of entries with unique names. Lookups compare collation keys built from the weight
 * table. Listeners are told of adds, removals and changes.
 */
public class ND extends SharedCopyable
    implements ListenerSource {
    private final ItemArray names;
    private final NameListenerList listeners;
    private final LockGroup lockGroup;
    private final CollationTable weightTable;
    // Lazily resolved element and listener classes.
    static Class nameClass;
    static Class aliasClass;
    static Class listenerClass;

    /**
     * Copy constructor. Without a lock group the copy shares the source's weight table; with one,
     * it uses the weight table of the lock group's destination copy.
     */
    protected ND(ND paramNameSpace, CopyInfo paramCopyInfo) {
        super(paramNameSpace, paramCopyInfo);
        this.names = new ItemArray(nameClass == null ? (nameClass = classForName("app.binary.ND$Name")) : nameClass);
        this.listeners = new ND.NameListenerList();
        // Maps the source's names array to this one, so entries copied later resolve into it.
        paramNameSpace.names.setDstCopy(this.names, paramCopyInfo);
        if (paramNameSpace.lockGroup == null) {
            this.lockGroup = null;
            this.weightTable = paramNameSpace.weightTable;
        } 
        else {
            this.lockGroup = ((LockGroup)paramNameSpace.lockGroup.getDstCopy(paramCopyInfo));
            this.weightTable = this.lockGroup.getWeightTable();
        } 
    }

    protected CopyableContainer sharedNewInstance(CopyInfo paramCopyInfo) {
        return new ND(this, paramCopyInfo);
    }

    /**
     * Names and listeners are copied before the base state.
     */
    protected void sharedCopy(CopySource paramCopySource, CopyInfo paramCopyInfo) {
        ND localNameSpace = (ND)paramCopySource;
        this.names.copy(localNameSpace.names, paramCopyInfo);
        this.listeners.copy(localNameSpace.listeners, paramCopyInfo);
        super.sharedCopy(paramCopySource, paramCopyInfo);
    }

    private CollationKey toToken(String paramString) {
        return new CollationKey(this.weightTable, paramString);
    }

    /**
     * Aliases go first, while the entry still has its name. Listeners are notified before the name
     * is cleared, so they can still read it; afterwards get() returns null.
     */
    public void remove(Name paramName) {
        paramName.removeAliases();
        this.names.remove(paramName);
        this.listeners.fireRemoved(paramName);
        paramName.setName(null);
    }

    /**
     * paramBoolean1 retries on a duplicate instead of throwing; paramBoolean2 decides whether
     * listeners hear the add. Only ResourceException is retried, so an empty name still throws.
     */
    private void addName(Name paramName, boolean paramBoolean1, boolean paramBoolean2) 
    	throws ErrorBase {
        int i = 0;
        String str = paramName.get();
        while (true) {
            try {
                validate(str);
                paramName.setName(str);
            } 
            catch (ResourceException localResourceException) {
                if (!paramBoolean1) {
                    throw localResourceException;
                }
                i++;
                // The suffix goes on the original name each time: "a" is tried as "a_1", then
                // "a_2", and so on.
                str = paramName.get() + "_" + i;

                continue;
            } 
            // Added only after the name was accepted and set, so a thrown duplicate leaves the
            // array unchanged.
            this.names.add(paramName);
            if (paramBoolean2) {
                this.listeners.fireAdded(paramName);
            }
            break;
        } 
    }

    /**
     * Linear scan that returns the first entry whose token equals the key, or null.
     */
    public Name find(CollationKey paramCollationKey) {
        Iterator localIterator = this.names.iterator();
        while (localIterator.hasNext()) {
            Name localName = (Name)localIterator.next();
            if (localName.getStringToken().equals(paramCollationKey)) {
                return localName;
            }
        }
        return null;
    }

    public Name find(String paramString) {
        return find(toToken(paramString));
    }

    /**
     * A null or empty name (as judged by isNullOrEmpty with true) throws ErrorBase. A name that
     * collates equal to an existing one throws ResourceException.
     */
    public void validate(String paramString) throws ErrorBase {
        if (StringUtil.isNullOrEmpty(paramString, true)) {
            throw new ErrorBase();
        }
        if (find(paramString) != null) {
            throw new ResourceException();
        }
    }

    public ListenerList getListenerList() {
        return this.listeners;
    }

    /**
     * Turns a missing class into NoClassDefFoundError and keeps the cause.
     */
    static Class classForName(String paramString) {
        try {
            return Class.forName(paramString);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
        }
    }

    /**
     * One event object per kind is reused, and currentName names the entry being delivered. A
     * listener that fires again during delivery replaces it for the listeners still to come.
     */
    class NameListenerList extends ListenerList {
        ND.Name currentName;
        private final NameListener.Event addedEvent = new NameAddedEvent(this);
        private final NameListener.Event removedEvent = new NameRemovedEvent(this, this);
        private final NameListener.Event changedEvent = new NameChangedEvent(this, this);

        protected void notifyListener(EventListener paramEventListener, EventObject paramEventObject) 
        	throws LocalizedException {
            NameListener.Event localEvent = (NameListener.Event)paramEventObject;
            localEvent.notify((NameListener)paramEventListener);
        }

        /**
         * A LocalizedException from a listener is swallowed here, but notifyAll has already
         * stopped, so later listeners miss the event.
         */
        private void fireAdded(ND.Name paramName) {
            this.currentName = paramName;
            try {
                notifyAll(this.addedEvent);
            } 
            catch (LocalizedException localLocalizedException) {
            } 
        }

        private void fireRemoved(ND.Name paramName) {
            this.currentName = paramName;
            try {
                notifyAll(this.removedEvent);
            } 
            catch (LocalizedException localLocalizedException) {
            } 
        }

        private void fireChanged(ND.Name paramName) {
            this.currentName = paramName;
            try {
                notifyAll(this.changedEvent);
            } 
            catch (LocalizedException localLocalizedException) {
            } 
        }

        public NameListenerList() {
            super(listenerClass == null ? (listenerClass = classForName("app.binary.ND$NameListener")) : listenerClass);
        }

        class NameAddedEvent extends NameListener.Event {
            public void notify(ND.NameListener paramNameListener) {
                paramNameListener.onNameAdded(this, ND.NameListenerList.this.currentName);
            }

            public NameAddedEvent(Object paramObject) {
                super(paramObject);
            }
        }
    }

    public class Name extends CopyableIndexedObject {
        private SparseArray aliases;
        private String value;
        private String previousName;
        private CollationKey token;

        protected CopyableContainer sharedNewInstance(CopyInfo paramCopyInfo) {
            return ((ND)getDstCopy(paramCopyInfo)).new Name(this, paramCopyInfo);
        }

        protected void sharedCopy(CopySource paramCopySource, CopyInfo paramCopyInfo) {
            Name localName = (Name)paramCopySource;
            this.value = localName.value;
            // Outside undo, the copied value is renamed on a case-insensitive clash.
            if (!paramCopyInfo.isUndo()) {
                makeUnique();
            }
            // The token is reused only when the value is still the same string and both use one
            // weight table; otherwise it is rebuilt.
            if ((this.value == localName.value) && 
              (ND.this.weightTable == localName.getNameSpace().weightTable)) {
                this.token = localName.token;
            } 
            else {
                this.token = new CollationKey(ND.this.weightTable, this.value);
            } 
            super.sharedCopy(paramCopySource, paramCopyInfo);
            this.aliases.shallowCopy(localName.aliases, paramCopyInfo);
        }

        /**
         * Checks against the other entries of the name space, ignoring case. The suffix goes on the
         * current value, so "a" that clashes twice becomes "a_1", then "a_1_2". Each rename
         * rescans from the start.
         */
        private void makeUnique() {
            int i = 0;
            boolean bool;
            do {
                bool = false;

                Iterator localIterator = ND.this.names.iterator();
                while (localIterator.hasNext()) {
                    Name localName = (Name)localIterator.next();
                    if (localName == this) {
                        continue;
                    }
                    // An entry not copied yet has no name, which equals nothing.
                    bool = get().equalsIgnoreCase(localName.get());
                    if (bool) {
                        break;
                    }
                }
                if (bool) {
                    i++;
                    setName(get() + "_" + i);
                }
            }
            while (bool);
        }

        /**
         * Orders by name ignoring case, unlike find, which compares collation keys.
         */
        public int compare(CopySource paramCopySource) {
            Name localName = (Name)paramCopySource;
            return get().compareToIgnoreCase(localName.get());
        }

        public String get() {
            return this.value;
        }

        public CollationKey getStringToken() {
            return this.token;
        }

        /**
         * Keeps the old value for toString. A null name also clears the token.
         */
        protected void setName(String paramString) {
            this.previousName = this.value;
            this.value = paramString;
            if (paramString != null) {
                this.token = new CollationKey(ND.this.weightTable, this.value);
            } else {
                this.token = null;
            }
        }

        public ND getNameSpace() {
            return ND.this;
        }

        public void remove() {
            getNameSpace().remove(this);
        }

        /**
         * Walks from the end because each alias is removed from the array inside the loop.
         */
        private void removeAliases() {
            int i = this.aliases.getSize();
            while (--i >= 0) {
                Alias localAlias = (Alias)this.aliases.getObject(i);
                localAlias.remove();
                this.aliases.remove(localAlias);
            }
        }

        public Iterator iterator() {
            return this.aliases.iterator();
        }

        public String toString() {
            StringBuffer localStringBuffer = new StringBuffer();
            localStringBuffer.append(this.value != null ? this.value : "<null>");
            localStringBuffer.append("  previous:");
            localStringBuffer.append(this.previousName);
            localStringBuffer.append("  alias count:");
            localStringBuffer.append(this.aliases.getSize());
            return localStringBuffer.toString();
        }

        /**
         * Aliases start empty and are filled by sharedCopy.
         */
        protected Name(Name paramName, CopyInfo paramCopyInfo) {
            super(paramName, paramCopyInfo);
            this.aliases = new SparseArray(aliasClass == null ? (aliasClass = classForName("app.binary.ND$Alias")) : aliasClass);
        }
    }

    /**
     * A Name bound to a target entry. A copy resolves the target to its destination copy.
     */
    public class Alias extends ND.Name {
        private final ND.Name target;

        protected CopyableContainer sharedNewInstance(CopyInfo paramCopyInfo) {
            return ((ND)getDstCopy(paramCopyInfo)).new Alias(this, paramCopyInfo);
        }

        protected Alias(Alias paramAlias, CopyInfo paramCopyInfo) {
            super(paramAlias, paramCopyInfo);
            this.target = ((ND.Name)CopyUtil.getDstCopy(paramAlias.target, paramCopyInfo));
        }
    }

    public abstract interface NameListener extends EventListener {
        public abstract void onNameAdded(ND.NameListener.Event paramEvent, Object paramObject);

        public abstract void onNameRemoved(ND.NameListener.Event paramEvent, Object paramObject);

        public abstract void onNameChanged(ND.NameListener.Event paramEvent, Object paramObject);

        /**
         * Each event calls the listener method for its own kind.
         */
        public abstract class Event extends EventObject {
            public abstract void notify(ND.NameListener paramNameListener);

            public Event(Object paramObject) {
                super(paramObject);
            }
        }
    }
}
