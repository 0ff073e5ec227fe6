package app.binary;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A container for a single value that is kept per user object and class, with the user object held weakly.
 */
public abstract class CachedValue  {
	
	private final LockGroup group;          // the group whose context holds the maps
	private static MapFactory mapFactory = new MapFactory();  // the context factory of Maps
	private static TmpKeyFactory keyFactory = new TmpKeyFactory(); // the context factory of Keys in temporary states
	private final KeyAndValue entry;      // the entry of this value in the context map
	
	public CachedValue(LockGroupMember user, Object userData) {
		this(user.getGroup(),user,userData);
	}
		
	public CachedValue(LockGroup group, Object user, Object self) {
		this.group = group;
		
		// One reusable key per group serves lookups, so a hit allocates nothing. It holds the user
		// strongly only until the clear below.
		Key key = (Key)keyFactory.get(group);
		key.init(user,getClass());
		Map map = currentMap();
		KeyAndValue temp = (KeyAndValue)map.get(key);
		if (temp != null) {
			entry = temp;
		} else {
			// A new entry holds the user weakly. Once the user is collected, the next get or put
			// on the map removes the entry.
			entry = new KeyAndValue(group,user,getClass(),self);
			// The entry is both key and value, so a later lookup returns the existing holder.
			map.put(entry,entry);
		}
		key.clear();
	}

	public void set(Object self) {
		entry.setValue(self);
	}
	
	private Map currentMap() {
		return (Map)mapFactory.get(group);
	}

	/**
	 * A weak reference map which purges any associated no longer accessible referent
	 */
	private static class Map {
		private java.util.Map m = new HashMap();
		private ReferenceQueue kevorkian = new ReferenceQueue();
		private class Kevorkian extends WeakReference {
			private final Object value;
			Kevorkian(Object object, Object value) {
				super(object,kevorkian);
				this.value = value;
			}
			void unlink() {
				m.remove(value);
			}
		}
		/**
		 * Drains collected references before every access, so stale entries never stay in the map.
		 */
		private void purgeStale() {
			for (;;) {
				Kevorkian dead = (Kevorkian)kevorkian.poll();
				if (dead == null) break;
				dead.unlink();
			}
		}
	
		public Object get(Object key) {
			purgeStale();
			return m.get(key);
		}
	
		public Object put(Object key, Object value) {
			purgeStale();
			return m.put(key,value);
		}

		WeakReference createRef(Object referent, Object key) {
			return new Kevorkian(referent,key);
		}
	}
	
	private static class Key {
		private final LockGroup group;
		private WeakReference weakRef; // weak if usable
		private Object strongRef; // strong if temporary
		private int hash;
		private Class uniqueKey;
		void init(Object referent, Class uniqueKey) {
			// Only the temporary key, which has no weak reference, may be reinitialized.
			if (weakRef != null) throw new AssertionError();
			// Identity hashes of the user and the class are combined and stored. The stored hash
			// keeps a key findable after its referent is collected.
			hash = System.identityHashCode(referent) ^ System.identityHashCode(uniqueKey);
			strongRef = referent;
			this.uniqueKey = uniqueKey;
		}
		void clear() {
			strongRef = null;
			uniqueKey = null;
		}
		
		private Map currentMap() {
			return (Map)mapFactory.get(group);
		}
		
		Key(LockGroup group, Object referent, Class uniqueKey) {
			this.group = group;
			hash = System.identityHashCode(referent) ^ System.identityHashCode(uniqueKey);
			// The key itself is passed as the removal value. Equality by identity and the stored
			// hash let it be removed even after the referent is gone.
			weakRef = currentMap().createRef(referent,this);
			this.uniqueKey = uniqueKey;
		}
		Key(LockGroup group) {
			this.group = group;
		}
		public int hashCode() {
			return hash;
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
	
			Key other = (Key)obj;
			
			// Referents are compared by identity. A collected weak referent reads as null.
			Object a = (weakRef != null)?weakRef.get():strongRef;
			Object b = (other.weakRef != null)?other.weakRef.get():other.strongRef;
			
			return a == b && uniqueKey == other.uniqueKey;
		}
	}

	/**
	 * The context local factory of the weak reference map
	 */
	private static class MapFactory extends ContextLocal {
		protected Object initialValue(LockGroup group) {
			return new Map();
		}
	}
	
	/**
	 * The context local factory of temporary Keys
	 */
	private static class TmpKeyFactory extends ContextLocal {
		protected Object initialValue(LockGroup group) {
			return new Key(group);
		}
	}
	
	/**
	 * A subclass of Key which attaches a value to a Key, so the Key doesn't have to be allocated, discarded and reallocated on every update
	 */
	private static class KeyAndValue extends Key {
		private Object value;
		final void setValue(Object value) {
			this.value = value;
		}

		KeyAndValue(LockGroup group, Object referent, Class uniqueKey, Object value) {
			super(group,referent,uniqueKey);
			this.value = value;
		}
	}
}
