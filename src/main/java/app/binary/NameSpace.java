/*
 * Keeps the names of one scope, each with its own aliases, looks them up by collation keys built
 * from a weight table, and tells registered listeners when names are added or removed. Adding
 * rejects empty and duplicate names and can retry with numbered suffixes. Removing drops the
 * aliases first, then the name, then fires the event before clearing the name. Copying follows the
 * SharedCopyable scheme: the copy constructor sets up empty containers and the weight table,
 * sharedCopy fills names and listeners, and each Name reuses or rebuilds its key and makes itself
 * unique in the destination.
 */
package app.binary;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

public class NameSpace extends SharedCopyable
    implements ListenerSource {
    private final ItemArray names;
    private final NameListenerList listeners;
    private final LockGroup lockGroup;
    /**
     * Lookup tokens are built with this table, so two names match in find when their keys under
     * this collation are equal.
     */
    private final CollationTable weightTable;
    // Lazily resolved element and listener classes.
    static Class nameClass;
    static Class aliasClass;
    static Class listenerClass;

    protected NameSpace(NameSpace src, CopyInfo info) {
        super(src, info);
        this.names = new ItemArray(nameClass == null ? (nameClass = classForName("app.binary.NameSpace$Name")) : nameClass);
        this.listeners = new NameSpace.NameListenerList();
        // Registers this.names as the destination copy of src.names for this copy operation.
        src.names.setDstCopy(this.names, info);
        // Without a lock group, the weight table is shared with the source. Otherwise the copy
        // takes the table of the lock group's copy, so its tokens follow the copied group.
        if (src.lockGroup == null) {
            this.lockGroup = null;
            this.weightTable = src.weightTable;
        } 
        else {
            this.lockGroup = ((LockGroup)src.lockGroup.getDstCopy(info));
            this.weightTable = this.lockGroup.getWeightTable();
        } 
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info) {
        return new NameSpace(this, info);
    }

    protected void sharedCopy(CopySource src, CopyInfo info) {
        NameSpace other = (NameSpace)src;
        // Names are copied before listeners and before the superclass step.
        this.names.copy(other.names, info);
        this.listeners.copy(other.listeners, info);
        super.sharedCopy(src, info);
    }

    private CollationKey toToken(String name) {
        // A new key is built on every call, so find(String) costs one key build plus a full scan.
        return new CollationKey(this.weightTable, name);
    }

    public void remove(Name name) {
        // Aliases go first, since each alias removal also runs through this method and fires its
        // own removed event. The name keeps its value while listeners are told and is cleared only
        // afterwards.
        name.removeAliases();
        this.names.remove(name);
        this.listeners.fireRemoved(name);
        name.setName(null);
    }

    /**
     * retry retries on a duplicate instead of throwing; fireEvent decides whether
     * listeners hear the add. Only ResourceException is retried, so an empty name still throws.
     */
    private void addName(Name name, boolean retry, boolean fireEvent) 
    	throws ErrorBase {
        int i = 0;
        // Each retry suffixes the original name, since a failed validate leaves name unchanged: a
        // clash on "a" tries "a_1", then "a_2", and so on.
        String candidate = name.get();
        while (true) {
            try {
                validate(candidate);
                name.setName(candidate);
            } 
            catch (ResourceException e) {
                if (!retry) {
                    throw e;
                }
                i++;
                candidate = name.get() + "_" + i;

                continue;
            } 
            // The name joins the array only after setName succeeded, so listeners see its final
            // value.
            this.names.add(name);
            if (fireEvent) {
                this.listeners.fireAdded(name);
            }
            break;
        } 
    }

    /**
     * Linear scan that returns the first name whose token equals key, or null when none does.
     */
    public Name find(CollationKey key) {
        Iterator iterator = this.names.iterator();
        while (iterator.hasNext()) {
            Name name = (Name)iterator.next();
            if (name.getStringToken().equals(key)) {
                return name;
            }
        }
        return null;
    }

    public Name find(String name) {
        return find(toToken(name));
    }

    public void validate(String name) throws ErrorBase {
        // An empty name raises ErrorBase, which addName does not retry; a name already present
        // raises ResourceException.
        if (StringUtil.isNullOrEmpty(name, true)) {
            throw new ErrorBase();
        }
        if (find(name) != null) {
            throw new ResourceException();
        }
    }

    public ListenerList getListenerList() {
        return this.listeners;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    class NameListenerList extends ListenerList {
        NameSpace.Name currentName;
        /**
         * The three events are built once and reused; each reads currentName when notified, so the
         * fire methods set it just before notifyAll.
         */
        private final NameListener.Event addedEvent = new NameAddedEvent(this);
        private final NameListener.Event removedEvent = new NameRemovedEvent(this, this);
        private final NameListener.Event changedEvent = new NameChangedEvent(this, this);

        protected void notifyListener(EventListener listener, EventObject event) 
        	throws LocalizedException {
            // The event picks the callback, so this one method serves added, removed and changed
            // events.
            NameListener.Event nameEvent = (NameListener.Event)event;
            nameEvent.notify((NameListener)listener);
        }

        private void fireAdded(NameSpace.Name name) {
            this.currentName = name;
            // A LocalizedException from a listener is swallowed here, so callers of add and remove
            // never see it, though later listeners miss that event.
            try {
                notifyAll(this.addedEvent);
            } 
            catch (LocalizedException e) {
            } 
        }

        private void fireRemoved(NameSpace.Name name) {
            this.currentName = name;
            try {
                notifyAll(this.removedEvent);
            } 
            catch (LocalizedException e) {
            } 
        }

        private void fireChanged(NameSpace.Name name) {
            this.currentName = name;
            try {
                notifyAll(this.changedEvent);
            } 
            catch (LocalizedException e) {
            } 
        }

        public NameListenerList() {
            // Hands the NameListener class to the superclass, resolving it on first use.
            super(listenerClass == null ? (listenerClass = classForName("app.binary.NameSpace$NameListener")) : listenerClass);
        }

        class NameAddedEvent extends NameListener.Event {
            public void notify(NameSpace.NameListener listener) {
                listener.onNameAdded(this, NameSpace.NameListenerList.this.currentName);
            }

            public NameAddedEvent(Object source) {
                super(source);
            }
        }
    }

    public class Name extends CopyableIndexedObject {
        private SparseArray aliases;
        private String value;
        private String previousName;
        private CollationKey token;

        protected CopyableContainer sharedNewInstance(CopyInfo info) {
            // The copy is created as an inner Name of the NameSpace that getDstCopy(info) returns.
            return ((NameSpace)getDstCopy(info)).new Name(this, info);
        }

        protected void sharedCopy(CopySource src, CopyInfo info) {
            Name other = (Name)src;
            this.value = other.value;
            // Undo copies keep the stored value; other copies rename themselves on a clash with
            // names already in the destination.
            if (!info.isUndo()) {
                makeUnique();
            }
            // The source token is reused only when the value is the same string object and both
            // spaces use the same table; otherwise a new key is built.
            if ((this.value == other.value) && 
              (NameSpace.this.weightTable == other.getNameSpace().weightTable)) {
                this.token = other.token;
            } 
            else {
                this.token = new CollationKey(NameSpace.this.weightTable, this.value);
            } 
            super.sharedCopy(src, info);
            // Aliases are copied shallowly, after the superclass step.
            this.aliases.shallowCopy(other.aliases, info);
        }

        /**
         * Checks against the other entries of the name space, ignoring case. The suffix goes on the
         * current value, so "a" that clashes twice becomes "a_1", then "a_1_2". Each rename
         * rescans from the start.
         */
        private void makeUnique() {
            int i = 0;
            boolean clash;
            do {
                clash = false;

                Iterator iterator = NameSpace.this.names.iterator();
                while (iterator.hasNext()) {
                    Name other = (Name)iterator.next();
                    // Skips itself; the match ignores case and does not use collation tokens as
                    // find does.
                    if (other == this) {
                        continue;
                    }
                    // An entry not copied yet has no name, which equals nothing.
                    clash = get().equalsIgnoreCase(other.get());
                    if (clash) {
                        break;
                    }
                }
                if (clash) {
                    i++;
                    setName(get() + "_" + i);
                }
            }
            while (clash);
        }

        public int compare(CopySource src) {
            Name other = (Name)src;
            // Orders by value, ignoring case.
            return get().compareToIgnoreCase(other.get());
        }

        public String get() {
            return this.value;
        }

        public CollationKey getStringToken() {
            return this.token;
        }

        protected void setName(String name) {
            // The old value is kept for toString. A null name clears the token, so removed names
            // carry neither value nor key.
            this.previousName = this.value;
            this.value = name;
            if (name != null) {
                this.token = new CollationKey(NameSpace.this.weightTable, this.value);
            } else {
                this.token = null;
            }
        }

        public NameSpace getNameSpace() {
            return NameSpace.this;
        }

        public void remove() {
            getNameSpace().remove(this);
        }

        private void removeAliases() {
            int i = this.aliases.getSize();
            // Walks from the highest index down; each alias removes itself from the name space,
            // firing a removed event, before leaving this list.
            while (--i >= 0) {
                Alias alias = (Alias)this.aliases.getObject(i);
                alias.remove();
                this.aliases.remove(alias);
            }
        }

        public Iterator iterator() {
            return this.aliases.iterator();
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            // A null value prints as "<null>", while a null previous name is appended as "null".
            buffer.append(this.value != null ? this.value : "<null>");
            buffer.append("  previous:");
            buffer.append(this.previousName);
            buffer.append("  alias count:");
            buffer.append(this.aliases.getSize());
            return buffer.toString();
        }

        protected Name(Name src, CopyInfo info) {
            super(src, info);
            // Each copied name starts with an empty alias list typed for Alias.
            this.aliases = new SparseArray(aliasClass == null ? (aliasClass = classForName("app.binary.NameSpace$Alias")) : aliasClass);
        }
    }

    public class Alias extends NameSpace.Name {
        private final NameSpace.Name target;

        protected CopyableContainer sharedNewInstance(CopyInfo info) {
            return ((NameSpace)getDstCopy(info)).new Alias(this, info);
        }

        protected Alias(Alias src, CopyInfo info) {
            super(src, info);
            // The target is the destination copy of the source alias's target, resolved through
            // CopyUtil.
            this.target = ((NameSpace.Name)CopyUtil.getDstCopy(src.target, info));
        }
    }

    public abstract interface NameListener extends EventListener {
        /**
         * Each callback receives the event and the affected Name.
         */
        public abstract void onNameAdded(NameSpace.NameListener.Event event, Object name);

        public abstract void onNameRemoved(NameSpace.NameListener.Event event, Object name);

        public abstract void onNameChanged(NameSpace.NameListener.Event event, Object name);

        public abstract class Event extends EventObject {
            /**
             * Each event picks which callback to invoke on the listener it is given.
             */
            public abstract void notify(NameSpace.NameListener listener);

            public Event(Object source) {
                super(source);
            }
        }
    }
}
