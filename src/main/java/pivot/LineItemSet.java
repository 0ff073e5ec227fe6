/*
 * Keeps a hash set of FormulaCell objects keyed by their long address, spread over 1000 buckets of
 * FormulaCell.Array held in the SparseArray base. bucketIndex picks a bucket from the address and
 * also sets an overflow flag shared by the whole set when an address falls outside the range it
 * expects. Once that flag is set, contains and find no longer accept a matching address alone and
 * also compare count, type and tokens. add rejects duplicates through contains, and clear empties
 * the buckets and resets the flag. The inner Iterator walks the buckets in index order, and
 * copying the set is not supported.
 */
package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SparseArray;

public class LineItemSet extends SparseArray {
    private boolean overflowed;
    private FormulaCell.Array[] buckets;
    static Class arrayClass;

    public LineItemSet() {
        // Loads the element class once and caches it in the static arrayClass, then sizes the base
        // to 1000 slots, one for each value bucketIndex can return.
        super(arrayClass == null?(arrayClass = loadClass("pivot.FormulaCell$Array")):arrayClass);
        this.setSize(1000, true);
    }

    public final CopyableContainer newInstance(CopyInfo context) {
        throw new UnsupportedOperationException();
    }

    protected void copyState(CopySource data, CopyInfo context, boolean isDeep) {
        throw new UnsupportedOperationException();
    }

    protected void setItems(Object[] newItems) {
        super.setItems(newItems);
        // Keeps a typed view of the same item array, so buckets can be read and filled without
        // casting on each access.
        this.buckets = (FormulaCell.Array[])newItems;
    }

    // Addresses outside the expected range may collide, so matches must then be compared in full.
    private int bucketIndex(long address) {
        // An address below 0 or above 10^13 marks the whole set as overflowed, and it stays that
        // way until clear.
        if(address < 0L || address > 10000000000000L) {
            this.overflowed = true;
        }

        // For example, address 123456 gives 456, and address -123456 gives a remainder of -456
        // that is turned into 456, so the result always lies between 0 and 999.
        int hash = (int)(address % 1000L);
        return hash >= 0?hash:-hash;
    }

    public boolean add(FormulaCell formula) {
        // Returns false without changing the set when an equal entry is already present, so each
        // formula is stored at most once.
        if(this.contains(formula)) {
            return false;
        } else {
            int hashKey = this.bucketIndex(formula.getAddress());
            // Buckets are created on first use; a bucket that was never used stays null.
            if(this.buckets[hashKey] == null) {
                this.buckets[hashKey] = new FormulaCell.Array();
            }

            this.buckets[hashKey].add(formula);
            return true;
        }
    }

    public void clear() {
        int it = this.getSize();

        // Walks every slot from the last down and empties each bucket that exists, without
        // dropping the bucket arrays themselves.
        while(--it >= 0) {
            FormulaCell.Array array = this.buckets[it];
            if(array != null) {
                array.clear();
            }
        }

        this.overflowed = false;
    }

    public boolean contains(FormulaCell formula) {
        int hashKey = this.bucketIndex(formula.getAddress());
        FormulaCell.Array array = this.buckets[hashKey];
        if(array != null) {
            int i = array.getSize();

            // Scans the bucket from its last item down, so an empty bucket returns false on the
            // first step. An item counts as a match when its address equals the formula's and,
            // once overflowed is set, matches also agrees.
            do {
                if(--i < 0) {
                    return false;
                }
            } while(formula.getAddress() != array.getItem(i).getAddress() || this.overflowed && !matches(formula, array.getItem(i)));

            return true;
        } else {
            return false;
        }
    }

    private static boolean matches(FormulaCell formula, FormulaCell test) {
        // Two formulas match when their count, type and array-ref flag are equal and, position by
        // position, either both tokens are null or both have the same legacy new index.
        if(formula.getCount() != test.getCount() || formula.getType() != test.getType() || formula.isArrayRef() != test.isArrayRef()) {
            return false;
        } else {
            for(int i = 0; i < formula.getCount(); ++i) {
                PivotItem2 testToken1 = formula.getToken(i);
                PivotItem2 testToken2 = test.getToken(i);
                if(testToken1 != null) {
                    if(testToken2 == null || testToken1.getLegacyNewIndex() != testToken2.getLegacyNewIndex()) {
                        return false;
                    }
                } else if(testToken2 != null) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Looks up a formula by address and, when the set has overflowed, also by count, type and
     * array flag (compared with hasFlag1024). Only tokens from the record that are PivotFieldItem
     * instances are checked, and they must be the very same object as the stored token. Returns
     * null when the bucket is empty or nothing matches.
     */
    public FormulaCell find(long address, int count, short type, boolean isArray, FormulaCell.Record record) {
        int hashKey = this.bucketIndex(address);
        FormulaCell.Array array = this.buckets[hashKey];
        if(array != null) {
            int i = array.getSize();

            while(--i >= 0) {
                FormulaCell item = array.getItem(i);
                if(item.getAddress() == address) {
                    // Without overflow, no two stored addresses can collide, so the first equal
                    // address is the answer.
                    if(!this.overflowed) {
                        return item;
                    }

                    if(item.getCount() == count && item.getType() == type && isArray == item.hasFlag1024()) {
                        int j;
                        for(j = 0; j < count; ++j) {
                            PivotItem2 token = record.getItem(j);
                            if(token instanceof PivotFieldItem && token != item.getToken(j)) {
                                break;
                            }
                        }

                        // j reaches count only when no token check broke out of the loop.
                        if(j >= count) {
                            return item;
                        }
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public java.util.Iterator iterator() {
        return this.new Iterator();
    }

    /**
     * Turns a missing class into NoClassDefFoundError and keeps the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    public class Iterator implements java.util.Iterator {
        private final LineItemSet owner;
        private int position;
        private FormulaCell current;
        private FormulaCell previous;
        private int bucket;

        /**
         * Starts on item 0 of the first bucket that exists and yields a non-null item 0. If there
         * is none, current stays null and hasNext reports false at once.
         */
        protected Iterator() {
            this.owner = LineItemSet.this;
            this.position = 0;
            this.current = null;
            this.previous = null;

            for(this.bucket = 0; this.bucket < this.owner.buckets.length; ++this.bucket) {
                if(this.owner.buckets[this.bucket] != null) {
                    this.current = this.owner.buckets[this.bucket].getItem(this.position);
                    if(this.current != null) {
                        break;
                    }
                }
            }

        }

        /**
         * Returns the item that was pending and moves ahead one position in the same bucket. A
         * null from getItem is treated as the end of that bucket, and the search then goes on at
         * position 0 of the following buckets.
         */
        public Object next() {
            this.previous = this.current;
            this.current = this.owner.buckets[this.bucket].getItem(++this.position);
            if(this.current == null) {
                this.position = 0;
                ++this.bucket;

                while(this.bucket < this.owner.buckets.length) {
                    if(this.owner.buckets[this.bucket] != null) {
                        this.current = this.owner.buckets[this.bucket].getItem(this.position);
                        if(this.current != null) {
                            break;
                        }
                    }

                    ++this.bucket;
                }
            }

            return this.previous;
        }

        /**
         * True while an item found by the constructor or by the last next call is still waiting to
         * be returned.
         */
        public boolean hasNext() {
            return this.current != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
