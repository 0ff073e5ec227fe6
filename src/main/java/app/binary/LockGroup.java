package app.binary;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

import app.resources.LocalizedResources;
import view.GroupMember;

/**
 * A reentrant lock shared by a group of {@link GroupMember} objects.
 * Groups may be given a name; members renamed to the same name share one group.
 * The group also holds the locale information and reusable buffers used by its members.
 */
public class LockGroup extends SharedCopyable {
    /**
     * Guards groupHead, groupRefs, sharedThreadPool and idCounter; all list edits and id
     * allocation go through it.
     */
    private static final Object lock = new Object();
    private static volatile WorkerPool sharedThreadPool;
    private static LockGroup groupHead;
    /**
     * Weak list of every group ever constructed, newest first, read by findAvailable.
     */
    private static WeakListNode groupRefs;
    private final ReleaseLockListenerList releaseListeners = new ReleaseLockListenerList();
    private final ObjectArray members = new ObjectArray( GroupMember.class );
    private final FormatRegistry localeObjects = new FormatRegistry(16);
    final Calculator calculator;
    private final WeightTable weightTable;
    private String name;
    private String applicationName;
     
    /**
     * Temporary data kept in member-field buffers instead of stack objects.
     */
    final Date creationTime = new Date();
    final CellValue cellValue = new CellValue();
    final CharBuffer buffer1 = new CharBuffer();
    final CharBuffer buffer2 = new CharBuffer();
    public final DateTimeValue tmpDateTime = new DateTimeValue();
    final DoubleFormatter formatBuffer = new DoubleFormatter();
    final DateTimeValue dateTimeBuffer = new DateTimeValue();
    private final DoubleFormatter formatter = new DoubleFormatter();
    
    /**
     * Slots indexed by ids from nextId()
     */
    private Object[] slots = new Object[32];
    /**
     * Shared by all groups, so slot ids are unique across groups and are never reused.
     */
    private static int idCounter;
    /**
     * One event object is reused for every release notification of this group.
     */
    private final Event releaseEvent = new Event( this ) {
        protected void notify(ReleaseListener listener) {
            listener.onRelease();
        }
    };
    private final int formatLocale;
    private final int uiLocale;
    private final short codePage;
    private short digitSubstitution = 2;
    private final CalcContext basicLocaleInfo;
    private final ExtendedLocaleInfo extendedLocaleInfo;
    public final CollationKey m_stTrue;
    public final CollationKey m_stFalse;
    public final CharValue m_ctDecimalSeparator;
    public boolean m_bMetric;
    final GroupTable[] tables;
    private FormatGroup freeGroups;
    private FormatGroup freeSharedGroups;
    public boolean m_bShowChartTips = true;

    private String userName;

    public LockGroup() {
        this(0, 0);
    }

    public LockGroup(int UILocale, int locale) {
        // Runs only when assertions are enabled; ready must still be false while the constructor
        // is running.
        assert new StartupTask() {
            protected void run() {
                if (LockGroup.this.ready) {
                    throw new AssertionError();
                }
            }
        }.result();

        synchronized (lock) {
            // Each new node is prepended to the compacted list, so findAvailable sees newer groups
            // first.
            groupRefs = new WeakListNode(this, WeakListNode.compact(groupRefs));
        }

        // Runs before the LocaleUtil lookups below.
        LocaleUtil.setDefaultLocaleInfoFactory();

        this.tables = new GroupTable[4];
        for (int i = 0; i < 4; ++i) {
            tables[i] = new GroupTable(this);
        }

        // A locale of 0 means the platform default.
        formatLocale = (locale == 0 ? LocaleUtil.getDefault() : locale);
        int UI_Locale = (UILocale == 0 ? LocaleUtil.getDefault() : UILocale);
        // An unavailable UI locale falls back to a fixed id, so uiLocale always passes
        // isAvailableUILocale or is that constant.
        uiLocale = (LocaleUtil.isAvailableUILocale(UI_Locale) ? UI_Locale : 1415342);
        basicLocaleInfo = getBasicLocaleInfo(formatLocale, uiLocale);
        extendedLocaleInfo = getExtendedLocaleInfo(formatLocale, uiLocale);

        // The code page follows the UI locale, not the format locale.
        codePage = LocaleUtil.getCodePage(uiLocale);

        m_bMetric = getBasicLocaleInfo().m_bMetric;
        LocalizedResources res = LocalizedResources.getResources(this);

        m_ctDecimalSeparator = basicLocaleInfo.m_ctDecimalSeparator;

        // Both receive this, so they are created only after the locale fields above are set.
        calculator = LocaleUtil.getStringComparator(this);
        weightTable = WeightTable.getWeightTable(this);
        // Needs weightTable, so it must come after getWeightTable.
        m_stFalse = res.getStringToken(weightTable, 0x4000002f);
        m_stTrue = res.getStringToken(weightTable, 0x4000002e);
        // Set last, once every final field is assigned.
        ready = true;
    }

    /**
     * Copy constructor used by {@link #sharedNewInstance}.
     * The locale settings are taken from <code>other</code>.
     *
     * @see #sharedCopy
     */
    protected LockGroup(LockGroup other, CopyInfo info) {
        // Locale data is shared by reference with other, while the comparator, weight table and
        // group tables are built anew for this copy. The name, list link and lock state are not
        // copied, so the copy starts unnamed, unlinked and unlocked.
        super(other, info);

        synchronized (lock) {
            groupRefs = new WeakListNode(this, WeakListNode.compact(groupRefs));
        }
        formatLocale = other.formatLocale;
        uiLocale = other.uiLocale;
        codePage = other.codePage;
        basicLocaleInfo = other.basicLocaleInfo;
        extendedLocaleInfo = other.extendedLocaleInfo;
        m_stTrue = other.m_stTrue;
        m_stFalse = other.m_stFalse;
        m_ctDecimalSeparator = other.m_ctDecimalSeparator;

        calculator = LocaleUtil.getStringComparator(this);
        weightTable = WeightTable.getWeightTable(this);

        tables = new GroupTable[4];
        for (int i = 0; i < 4; ++i) {
            tables[i] = new GroupTable(this);
        }
        ready = true;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info) {
        return new LockGroup(this, info);
    }

    protected void sharedCopy(CopySource src, CopyInfo info) {
        LockGroup source = (LockGroup) src;
        // Mutable settings are copied here rather than in the copy constructor.
        digitSubstitution = source.digitSubstitution;
        m_bMetric = source.m_bMetric;
        m_bShowChartTips = source.m_bShowChartTips;
        super.sharedCopy(src, info);
    }

    /**
     * Attach the shared worker pool to this group, creating it on first use.
     *
     * @see WorkerPool
     */
    public void useThreadPool() {
        // All groups that call this share one pool, created once under the static lock.
        if (threadPool == null) {
            if (sharedThreadPool == null) {
                synchronized (lock) {
                    if (sharedThreadPool == null) {
                        sharedThreadPool = new WorkerPool(1, 64);
                    }
                }
            }
            threadPool = sharedThreadPool;
        }
    }

    /**
     * Get a thread pool, if it already exists
     *
     * @return A previously attached thread pool, or <code>null</code>.
     * @see WorkerPool
     */
    public WorkerPool getThreadPool() {
        return threadPool;
    }

    /**
     * Retrieve the lock group name.
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Synchronized on this, the same monitor that getLock waits on.
     */
    public synchronized void add(GroupMember newObj) {
        members.add(newObj);
        newObj.setGroup(this);
    }

    public synchronized void remove(GroupMember obj) {
        obj.setGroup(null);
        members.remove(obj);
        // Only named groups are linked, so the last member leaving a named group frees the name
        // for reuse.
        if (members.getSize() == 0 && name != null) {
            unlinkGroup(this);
        }
    }

    /**
     * Set the name of this lock group.
     * An empty name is treated as <code>null</code>.
     * If another group already has the name, the member is moved to that group;
     * otherwise this group is renamed when the member is its only member,
     * or the member is moved to a new group.
     *
     * @param newName the name of this locking "scope"
     * @param setName the member whose group is named
     * @return The LockGroup that holds the member after this call.
     *
     * @see GroupMember
     * @see #getLock
     */
    public LockGroup setName(final String newName, final GroupMember setName) throws LocalizedException {
        LockGroup group = this;
        // The key that holds this group now; any holds it has here are carried over to the target
        // group.
        Object originalKey = owner;

        // An empty name is treated like null.
        String groupName = (newName != null && (newName.length() == 0) ? null : newName);

        if (groupName != null) {
            // Named groups are kept in a linked list; look for one with this name first.
            synchronized (lock) {
                for (group = groupHead; group != null; group = group.nextGroup) {
                    // A match may be this group itself; then nothing moves.
                    if (group.name.equals(groupName)) {
                        break;
                    }
                }
                if (group == null) {
                	// The member counts assume setName already belongs to this group. A sole
                	// member renames this group in place, and it is linked only if it had no name
                	// before. Otherwise the member moves to a new group.
                	if ( members.getSize() == 1 ) {
                		group = this;
                		if ( name == null ) {
                			linkGroup(this);
                		}
                		name = groupName;
                	} else {
                		group = new LockGroup();
                		linkGroup(group);
                		group.name = groupName;
                	}
                }
            }
        } else if (name != null) {
            synchronized (lock) {
            	// Clearing the name: a sole member unnames and unlinks this group; otherwise it
            	// moves to a fresh unnamed group.
            	if ( members.getSize() == 1 ) {
                	name = null;
                    unlinkGroup(this);
            	} else {
        			group = new LockGroup();
            	}
            }
        }
        if (group != this) {
        	final LockGroup newGroup = group;
            // Held across the move so no other key takes the target group between remove and add.
            newGroup.getLock(originalKey);
            try {
                remove(setName);
                // Carries the reentrant count across. Example: count 2 here; getLock above gives
                // 1, rewind adds 2 for 3, and the release in finally leaves 2 on the new group.
                newGroup.rewindLock(originalKey, originalKey != null ? unwindLock(originalKey) : 0);
                newGroup.add(setName);
            } finally {
            	// Drops only the extra hold taken above.
            	newGroup.releaseLock();
            }
        }
        return group;
    }

    /**
     * Return whether the current thread holds this group's lock.
     *
     * @see GroupMember
     */
    public boolean hasLock() {
        return (owner == Thread.currentThread());
    }

    public boolean hasLock(Object owner2) {
        // Keys are compared by identity, so any object, not just a Thread, can act as a key.
        return (owner == owner2);
    }

    /**
     * Enter a lock for this LockGroup, prepared to wait
     * until it is available.
     *
     * @see #releaseLock
     * @see #hasLock
     */
    public void getLock() {
        getLock(Thread.currentThread());
    }

    public boolean canGetLock() {
        return canGetLock(Thread.currentThread());
    }

    public boolean canGetLock(Object key) {
        // Returns false without taking the lock when another key holds it.
        if (owner == null || owner == key) {
            getLock(key);
            return true;
        }
        return false;
    }
    
    /**
     * Enter the lock for this group using a caller specific key,
     * waiting until it is available.
     * A holder of the same key may enter again; each call must be
     * balanced by a call to <code>releaseLock</code>.
     *
     * @param threadKey the key reference for this lock group
     * @see #releaseLock
     * @see #hasLock
     */
    public void getLock(Object threadKey) {
        // The reentrant path needs no monitor, since only the owning key changes lockCount.
        if (threadKey == owner) {
            ++lockCount;
        } else {
            for (;;) {
                synchronized (this) {
                    // Re-checked after every wake-up, because notify wakes one waiter that can
                    // still lose the race.
                    if (owner != null) {
                        try {
                            // Wait until we either receive notice via "notify() or notifyAll()"
                            // or until the Waiting thread has been "interrupted".
                            ++waiters;
                            // waiters lets releaseLock skip notify when nobody waits, and lets
                            // checkForInterrupt see contention.
                            wait();
                        } catch (InterruptedException e) {
                            // Interruption never aborts the acquire; the loop goes on waiting.
                            e.printStackTrace();
                        } finally {
                            --waiters;
                        }
                        continue;
                    }
                    owner = threadKey;
                    lockCount = 1;
                }
                break;
            }
        }
    }

    /**
     * Release this group's lock.
     * If this object has other locks pending,
     * this thread continues to own the lock.
     * Release listeners are notified and cleared when the outermost lock is released.
     */
    public void releaseLock() {
        releaseLock(Thread.currentThread());
    }

    public void releaseLock(Object threadKey) {
        // Listeners run while the lock is still held, just before the outermost release frees it.
        if (lockCount == 1) {
            add();
        }
        if (--lockCount == 0) {
            synchronized (this) {
                owner = null;
                // Wake one thread waiting for this lock.
                if (waiters != 0) {
                    // Wakes a single waiter; others wait for later releases.
                    notify();
                }
            }
        }
    }

    /**
     * "Unwind" the internal counter used for reference counting by reentrant locks,
     * release the lock and return the count it had, or 0 if the lock was not held.
     * Call "rewindLock" to restore the original lock status.
     */
    public int unwindLock() {
        return unwindLock(Thread.currentThread());
    }

    public int unwindLock(Object owner2) {
        int oldLockCount = 0;
        if (hasLock(owner2)) {
            // Return the current lockCount, in anticipation of later rewinding.
            oldLockCount = lockCount;
            // Forced to 1 so the single release below frees the lock and fires the listeners
            // whatever the depth.
            lockCount = 1;
            // because we set lockCount to 1, the release occurring below
            // will release the lock, no matter how big lockCount was.
            releaseLock(owner2);
        }
        return oldLockCount;
    }

    public void rewindLock(int count) {
        // A count of 0, as returned when the lock was not held, restores nothing.
        if (count > 0) {
            getLock(Thread.currentThread());
            // getLock left one hold, so add the rest. Example: count 3 gives 1 + 2 = 3.
            lockCount += count - 1;
        }
    }

    public void rewindLock(Object owner2, int count) {
        if (count > 0) {
            getLock(owner2);
            lockCount += count - 1;
        }
    }

    /**
     * Throw an InterruptedException when other threads are waiting for this lock.
     */
    public void checkForInterrupt() throws InterruptedException {
        // Lets long work under the lock stop early when others are queued.
        if (waiters > 0) {
            throw new InterruptedException();
        }
    }

    private static void linkGroup(LockGroup newGroup) {
        synchronized (lock) {
            // Prepends; callers must link a group only once.
            newGroup.nextGroup = groupHead;
            groupHead = newGroup;
        }
    }

    private static void unlinkGroup(LockGroup oldGroup) {
        synchronized (lock) {
            // oldGroup must be in the list; the walk below does not stop at the end.
            if (groupHead == oldGroup) {
                groupHead = oldGroup.nextGroup;
            } else {
                LockGroup nextGroup = groupHead;
                while (nextGroup.nextGroup != oldGroup) {
                    nextGroup = nextGroup.nextGroup;
                }
                nextGroup.nextGroup = oldGroup.nextGroup;
            }
            oldGroup.nextGroup = null;
        }
    }

    //
    // Locale Information
    //

    public final int getFormatLocale() {
        return formatLocale;
    }

    public final int getUILocale() {
        return uiLocale;
    }

    public final short getCodePage() {
        return codePage;
    }

    public final LocaleObject getLocaleObj(int key1, int key2, int key3) {
        return localeObjects.get(key1, key2, key3);
    }

    public final void addLocaleObj(LocaleObject fl) {
        localeObjects.add(fl);
    }

    public final CalcContext getBasicLocaleInfo() {
        return basicLocaleInfo;
    }

    public final CalcContext getBasicLocaleInfo(int iLang) {
        return LocaleUtil.getBasicLocaleInfo(this, iLang, iLang);
    }

    public final CalcContext getBasicLocaleInfo(int iLCID, int iUILang) {
        return LocaleUtil.getBasicLocaleInfo(this, iLCID, iUILang);
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo() {
        return extendedLocaleInfo;
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo(int iLCID, int iUILang) {
        return LocaleUtil.getExtendedLocaleInfo(this, iLCID, iUILang);
    }

    public final Calculator getStringComparator() {
        return calculator;
    }

    public boolean equalsIgnoreCase(final String first, final String second) {
        // Uses the group's shared buffers, so it must not run alongside other users of buffer1 or
        // buffer2.
        buffer1.init(first);
        buffer2.init(second);
        return buffer1.equalsIgnoreCase(buffer2);
    }

    public short getDigitSubstitution() {
        return digitSubstitution;
    }

    public final WeightTable getWeightTable() {
        return weightTable;
    }

    /**
     * Retrieve a pooled string parser
     */
    public FormatGroup getStringParser() {
        FormatGroup stream;
        // The free lists are not synchronized.
        if (freeGroups != null) {
            stream = freeGroups;
            freeGroups = stream.m_next;
            // Detaches the parser so it no longer chains into the pool.
            stream.m_next = null;
        } else {
            stream = new FormatGroup(this);
        }
        return stream;
    }

    /**
     * Retrieve a pooled string parser initialized with the given string
     */
    public FormatGroup getStringParser(String s) {
        FormatGroup stream;
        // Parsers from this overload come from the separate shared pool; release routes each
        // parser back by its shared flag.
        if (freeSharedGroups != null) {
            stream = freeSharedGroups;
            freeSharedGroups = stream.m_next;
            stream.m_next = null;
        } else {
            stream = new FormatGroup(this);
        }
        stream.init(s);
        return stream;
    }

    /**
     * Return a string parser to its pool for later use.
     */
    public void release(FormatGroup str) {
        if (str.shared) {
            str.m_next = freeSharedGroups;
            freeSharedGroups = str;
        } else {
            // Non-shared parsers drop their char array so the pool keeps no text alive.
            str.m_chars = null;
            str.m_next = freeGroups;
            freeGroups = str;
        }
    }

    public FormatGroup getStringParser(char[] vals, int offset, int length) {
        FormatGroup stream = getStringParser();
        stream.init(vals, offset, length);
        return stream;
    }

    public FormatGroup getStringParser(FormatGroup source) {
        FormatGroup stream = getStringParser();
        stream.copy(source);
        return stream;
    }

    public FormatGroup getStringParser(CharBuffer value) {
        FormatGroup stream = getStringParser();
        stream.init(value);
        return stream;
    }

    public void append(double base, CharBuffer output, CharValue decimalPoint) {
        formatter.appendDoubleToBuf(base, output, decimalPoint);
    }

    public void init(double base, CharBuffer output, CharValue decimalPoint) {
        // Unlike append, this clears output first.
        output.clear();
        formatter.appendDoubleToBuf(base, output, decimalPoint);
    }

    public void gc() {
        // Drops both parser pools; later requests allocate new parsers.
        freeSharedGroups = freeGroups = null;
    }

    public String getApplicationName() {
        if ( applicationName == null ) {
            // Loaded once and cached; setting null forces a reload.
            applicationName = LocalizedResources.getResources(this).getString(0x400000dd);
        }
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getUserName() {
        if (userName == null) {
            userName = System.getProperty("user.name");
            if (userName == null) {
                // Cached as empty when the property is absent, so the lookup is not repeated.
                userName = "";
            }
        }
        return userName;
    }

    /**
     * Return the first live group that is locked by the current thread or,
     * unless <code>ownedOnly</code> is set, not locked at all; otherwise <code>null</code>.
     */
    public static LockGroup findAvailable(boolean ownedOnly) {
        synchronized (lock) {
            Thread owner2 = Thread.currentThread();
            // Stored back so cleared references are dropped from the shared list.
            WeakListNode node = groupRefs = WeakListNode.compact(groupRefs);
            while (node != null) {
                LockGroup group = (LockGroup) node.get();
                if (group != null) {
                    if (group.owner == owner2) {
                        return group;
                    }
                    // The test is per node in list order, so with ownedOnly false a free group
                    // ahead of an owned one is returned first.
                    if (group.owner == null) {
                        if (!ownedOnly) {
                            return group;
                        }
                    }
                }
                node = node.m_next;
            }
            return null;
        }
    }

    /**
     * Nesting count of file reads.
     */
    private int readingFileCount;

    public void beginReadingFile() {
        // Calls must be balanced with endReadingFile.
        ++readingFileCount;
    }

    public void endReadingFile() {
        --readingFileCount;
    }

    static int nextId() {
        synchronized (lock) {
            return idCounter++;
        }
    }

    Object getSlot(int id) {
        // Ids beyond the array read as null without growing it.
        return (id >= slots.length ? null : slots[id]);
    }

    Object setSlot(int id, Object value) {
        if (id >= slots.length) {
            // Doubles, then keeps doubling until the length reaches idCounter; since every id is
            // below idCounter, it fits. Example: length 32, id 40, idCounter 70 gives 64, then
            // 128.
            int l = slots.length * 2;
            while (idCounter > l) {
                l *= 2;
            }
            final Object[] newSlots = new Object[l];
            System.arraycopy(slots, 0, newSlots, 0, slots.length);
            slots = newSlots;
        }
        return (slots[id] = value);
    }

    /**
     * Notify and clear the release-lock listeners.
     */
    private void add() {
        try {
            // Listener failures are swallowed so the release still completes.
            releaseListeners.notifyAll(releaseEvent);
        } catch (Throwable e) {
            // listener failures are ignored
        }
        // Listeners fire once per outermost release and must register again.
        releaseListeners.clear();
    }

    public void addReleaseLockListener(ReleaseListener listener) {
        releaseListeners.addListener(listener);
    }

    public void removeReleaseLockListener(ReleaseListener listener) {
        releaseListeners.removeListener(listener);
    }

    // Fields

    private WorkerPool threadPool;
            
    /**
     * null means unlocked; lockCount is meaningful only while this is set.
     */
    private Object owner;
    private int lockCount;
    private int waiters;
    /**
     * Link in the static list of named groups starting at groupHead.
     */
    private LockGroup nextGroup;
    private final boolean ready;

    // Nested Types

    private static class ReleaseLockListenerList extends ListenerBroadcaster {
        protected void notifyListener(EventListener listener, EventObject event) {
            ((Event) event).notify((ReleaseListener) listener);
        }
    }

    private abstract static class Event extends EventObject {
        protected abstract void notify(ReleaseListener listener);

        Event(LockGroup group) {
            super(group);
        }
    }
}
