/*
 * Interns CompiledFormula objects so that matching formulas share one instance. The chains are
 * linked through each formula's own m_next, so a formula can sit in only one chain at a time. The
 * table grows above 90% of capacity and shrinks below 60% minus 9, with a floor of 16.
 * markAllUnused, the callers clearing flags, and purgeUnused together form a mark-and-sweep cycle,
 * and renumberIndices numbers the survivors.
 */
package formula;

public
class HashTable
{
// Entry counts below and above which the table is resized
static final int lowerThreshold(int capacity) { return (capacity * 60) / 100 - 9; }
static final int upperThreshold(int capacity) { return (capacity * 90) / 100; }

CompiledFormula[] buckets;
int capacity = 16, lowThreshold, highThreshold;
int size;

HashTable()
    {
    buckets = new CompiledFormula[capacity];
    lowThreshold = lowerThreshold(capacity);
    highThreshold = upperThreshold(capacity);
    }

void purgeUnused()
    {
    for (int i = capacity; i-- > 0; )
	{
	CompiledFormula last = null;
        // An unlinked entry keeps its own m_next, so the loop's step still reaches the rest of the
        // chain.
        for (CompiledFormula pv=buckets[i]; pv!=null; pv=pv.m_next)
	    {
	    if (pv.isUnusedIndexFlag())
		{
		size--;
		if (last == null)
		    buckets[i] = pv.m_next;
		else last.m_next = pv.m_next;
		}
	    else last = pv;
	    }
	}
    if (size < lowThreshold)
	resize();
    }

CompiledFormula intern(CompiledFormula fx)
    {
    // The sign bit is masked off so that % never yields a negative bucket.
    int iHash = (fx.hashCode() & 0x7fffffff) % capacity;
    CompiledFormula head = buckets[iHash];
    for (CompiledFormula pv = head; pv != null; pv = pv.m_next)
	if (pv.matches(fx))
	    return pv;
    buckets[iHash] = fx;
    fx.m_next = head;
    // A resize is tried only on a collision. At capacity 16 the high threshold is 14: the 14th
    // entry leaves the capacity at 16 because resize grows only when size > high, and the 15th
    // gives (1500/60)|1 = 25, with new thresholds 6 and 22.
    if (++size >= highThreshold && head != null)
	resize();
    return fx;
    }

int size()
    {
    return size;
    }

void resize()
    {
    int oldCapacity = capacity;
    if (size < lowThreshold)
	capacity = ((size*100/90)|1);
    else if (size > highThreshold)
	capacity = ((size*100/60)|1);
    if (capacity < 16) capacity = 16;
    if (capacity == oldCapacity)
	return;
    CompiledFormula[] newBuckets = new CompiledFormula[capacity];
    for (int i=oldCapacity; i-- > 0;)
        for (CompiledFormula pv=buckets[i],nextPv; pv!=null; pv=nextPv)
            {
	    nextPv=pv.m_next;
	    int iHash = (pv.hashCode() & 0x7fffffff) % capacity;
	    pv.m_next = newBuckets[iHash];
	    newBuckets[iHash] = pv;
            }
    buckets = newBuckets;
    lowThreshold = lowerThreshold(capacity);
    highThreshold = upperThreshold(capacity);
    }

boolean remove(CompiledFormula fx)
    {
    int iHash = (fx.hashCode() & 0x7fffffff) % capacity;
    CompiledFormula last = null;
    // Removal compares identity, not matches, and requires the hash to be unchanged since
    // insertion.
    for (CompiledFormula pv = buckets[iHash]; pv != null; last=pv,pv=pv.m_next)
        {
        if (pv == fx)
	    {
	    size--;
	    if (last == null)
	    	buckets[iHash] = fx.m_next;
	    else last.m_next = fx.m_next;
	    return true;
            }
        }
    return false;
    }

void markAllUnused()
    {
    for (int i = buckets.length; i-->0; ) 
        for (CompiledFormula fx=buckets[i]; fx != null; fx=fx.m_next)
	    fx.setUnusedIndexFlag();
    }

int renumberIndices()
    {
    // Entries whose unused flag is clear get consecutive legacy indexes in bucket order starting
    // at 0; the return value is how many were numbered.
    int unused = 0, cap = capacity;
    for (int i = 0; i < cap; i++) 
        for (CompiledFormula fx = buckets[i]; fx != null; fx=fx.m_next)
	    if (!fx.isUnusedIndexFlag())
		fx.setLegacyNewIndex(unused++);
    return unused;
    }

protected void checkAllEntries()
    {
    for (int i=buckets.length; i-->0; )
	for (CompiledFormula pv=buckets[i]; pv!=null; pv=pv.m_next) 
	    pv.checkHit();
    }

}
