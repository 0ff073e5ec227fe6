package resource;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utilities Iterator implementations and Criteria.
 */
public class IterationUtils
{
  // <> Constants & Static Methods
  
  public static Selector getSelector( Selector criteria )
  {
    // A null criteria selects every element.
    return criteria == null ? Selector.SELECT_ALL : criteria;
  }
  
  /**
   * @param it The iterator, possibly null.
   * @return A guaranteed non-null iterator.
   */
  public static Iterator getIterator( Iterator it )
  {
    return EmptyIterator.getIterator( it );
  }
  
  /**
   * Creates a new iterator that filters original iterator against
   * crit.
   * @param it The iterator to wrap.
   * @param crit The filter for that iterator, null for select all.
   * @return A new iterator.
   */
  public static Iterator select( Iterator it, Selector crit )
  {
    // A null it gives an empty iterator, and a null crit accepts everything.
    return new SelectIterator( it, crit );
  }
  
  // <> Public Interfaces
  
  /**
   * A "criteria" interface with a single method.
   */
  public static interface Selector
  {
    /**
     * @param element The element to test.
     * @return True if the element is accepted.
     */
    public boolean select( Object element );
    
    /**
     * An Selector for all inputs.
     */
    public static final Selector SELECT_ALL = new Selector() {
      public boolean select( Object element_ )
      {
        return true;
      }};
      
    /**
     * Convenient alias.
     */
    public static final Selector REJECT_NONE = SELECT_ALL;
      
    /**
     * An Selector that rejects all inputs.
     */
    public static final Selector REJECT_ALL = new Selector() {
      public boolean select( Object element_ )
      {
        return false;
      }};
        
    /**
     * Convenient alias.
     */
    public static final Selector SELECT_NONE = REJECT_ALL;
        
    /**
     * Selector decorator that forwards to an inner selector.
     */
    public static class Decorator implements Selector
    {
      public Decorator( Selector wrapped )
      {
        this.wrapped = wrapped;
      }
          
      /**
       * Subclasses can override this to supply the delegate some other way.
       */
      protected Selector decoratedSelector()
      {
        return wrapped;
      }
          
      /**
       * @see resource.IterationUtils.Selector#select(java.lang.Object)
       */
      public boolean select( Object element )
      {
        return decoratedSelector().select( element );
      }
          
      // delegate is the select crit we're decorating
      private Selector wrapped;
          
    } // Decorator
        
    /**
     * Maintain a count of the number of matches.
     */
    public static class Count extends Decorator
    {
      public Count( Selector wrapped, Counter counter )
      {
        super( wrapped );
        this.counter = counter;
      }
          
      public boolean select( Object element )
      {
        boolean m = super.select( element );
        // Only accepted elements are counted.
        if (m)
          counter.increment();
        return m;
      }
      private Counter counter;
    }
        
    /**
     * An Selector that requires two criteria.
     */
    public static class And extends Decorator
    {
      public And( Selector wrapped, Selector other )
      {
        super( wrapped );
        this.other = other;
      }
          
      /**
       * @see resource.IterationUtils.Selector#select(java.lang.Object)
       */
      public boolean select( Object element )
      {
        // other is consulted only when the decorated selector accepts.
        return super.select(element) && other.select(element);
      }
          
      Selector other;
    } // And
        
    /**
     * An Selector that requires only one of two criteria.
     */
    public static class Or extends Decorator
    {
      public Or( Selector wrapped, Selector other )
      {
        super( wrapped );
        this.other = other;
      }
          
      /**
       * @see resource.IterationUtils.Selector#select(java.lang.Object)
       */
      public boolean select( Object element )
      {
        // other is consulted only when the decorated selector rejects.
        return super.select(element) || other.select(element);
      }
          
      Selector other;
    } // Or
        
    /**
     * A collector that collects the elements accepted by a selector.
     */
    public static class Collect implements Collector
    {
      public Collect( Selector selector )
      {
        this.selector = selector;
      }
          
      protected Selector innerSelector()
      {
        return selector;
      }
          
      public Object collect( Object element )
      {
        // Rejected elements become null, which a Collector treats as not collected.
        return innerSelector().select( element ) ? element : null;
      }
          
      private Selector selector;
          
    } // Collect
  } // Selector

  /**
   * An interface for collection and recording of a set of objects.
   */
  public static interface Collector
  {
    /**
     * @param element An input element to be collected.
     * @return the one element, or null to not collect any elements, or a modified
     * element.
     */
    public Object collect( Object element );

    /**
     * Collects ALL elements.
     */
    public static final Collector COLLECT_ALL = new Collector() {
      // A null element still yields null here, meaning not collected.
      public Object collect( Object element_ )
      {
        return element_;
      }};

    /**
     * Collects no elements.
     */
    public static final Collector COLLECT_NONE = new Collector() {
      public Object collect( Object element_ )
      {
        return null;
      }};

    /**
     * Collector decorators that keep a reference to the inner collector (decoratee).
     */
    public static class Decorator implements Collector
    {
      public Decorator( Collector wrappedCollector )
      {
        this.wrappedCollector = wrappedCollector;
      }

      protected Collector innerCollector()
      {
        return wrappedCollector;
      }

      /**
       * @see resource.IterationUtils.Collector#collect(java.lang.Object)
       */
      public Object collect( Object element )
      {
        return innerCollector().collect( element );
      }

      private Collector wrappedCollector;

    } // Decorator

    /**
     * Maintain a count of the number of matches.
     */
    public static class Count extends Decorator
    {
      public Count( Collector wrappedCollector, Counter counter )
      {
        super( wrappedCollector );
        this.counter = counter;
      }

      public Object collect( Object element )
      {
        Object e = super.collect( element );
        // Null results, meaning not collected, are not counted.
        if (e != null)
          counter.increment();
        return e;
      }

      private Counter counter;

    } // Count

  } // Collector

  /**
   * Pairs an iterator with the collector applied to its elements.
   */
  public static interface Combiner
  {
    /**
     * @return The iterator.
     */
    public Iterator iterator();
          
    /**
     * @return The collector.
     */
    public Collector collector();
          
  } // Combiner
        
  // <> Iterator Implementations
        
  /**
   * Base iterator class that does not support remove. The only behavior that's
   * unique about this iterator is the lack of a remove capability.
   */
  public abstract static class BaseIterator implements Iterator
  {
    /**
     * Subclasses inherit this, so they are read-only unless they override remove.
     */
    public void remove()
    {
      // most iterators don't support this
      throw new UnsupportedOperationException();
    }
          
  } // BaseIterator
        
  /**
   * A read-only iterator, typically around another iterator that does
   * support the remove operations.
   */
  public static class ReadOnlyIterator extends BaseIterator
  {
    public ReadOnlyIterator( Iterator iterator )
    {
      this.iterator = iterator;
    }
          
    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return iterator.hasNext();
    }
          
    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      return iterator.next();
    }
          
    protected Iterator iterator;
          
  } // ReadOnlyIterator
        
  /**
   * An Iterator that is always empty.
   */
  public static class EmptyIterator extends BaseIterator
  {
    /**
     * Returns the specified iterator or, if it's null, a dummy EmptyIterator.
     * @return A guaranteed non-null Iterator.
     */
    public static Iterator getIterator( Iterator it )
    {
      // Null is replaced by one shared instance; it holds no state, so sharing it is harmless.
      return it == null ? instance : it;
    }
          
    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return false;
    }
          
    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      throw new NoSuchElementException();
    }
          
    private final static Iterator instance = new EmptyIterator();
          
  }; // EmptyIterator
        
  /**
   * A generic wrapped iterator that provides containment of a source.
   */
  public static abstract class WrappedIterator extends BaseIterator
  {
    /**
     * @param it Iterator to wrap.
     */
    protected WrappedIterator( Iterator it )
    {
      source = IterationUtils.getIterator( it );
    }
          
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
          
    /**
     * hasNext() fetches ahead and holds the element in peeked, so repeated calls don't advance the
     * source. A flag records whether an element is peeked, so a matching null element is returned.
     */
    public boolean hasNext()
    {
      if (!hasPeeked)
        peeked = findNext();
      return hasPeeked;
    }
          
    public Object next()
    {
      // next() fetches through hasNext(), so it need not be preceded by a call to hasNext().
      if (!hasNext())
        throw new NoSuchElementException();
        Object e = peeked;
        peeked = null;
        hasPeeked = false;
      return e;
    }
          
    private Object findNext()
    {
      // Skips elements that don't match; returns null once the source is exhausted.
      while( source.hasNext() )
      {
        Object element = getNextElement();
        if (match( element ))
        {
          hasPeeked = true;
          return element;
        }
      }
      return null;
    }
          
    /**
     * @return True if the element should be returned (e.g. if not null).
     */
    protected abstract boolean match( Object element );
          
    /**
     * @return The next element to be matched, which for default objects
     * is just the next element of the source iterator.
     */
    protected Object getNextElement()
    {
      return source.next();
    }
          
    protected final Iterator source;
    protected Object peeked = null;
    private boolean hasPeeked = false;
          
  } // WrappedIterator
        
  /**
   * A simple read-ahead iterator with a state machine for single element
   * memory
   */
  public static class PeekableIterator extends WrappedIterator
  {
    public PeekableIterator( Iterator it )
    {
      super( it );
    }

    protected boolean match( Object element )
    {
      // Every element matches, so this only adds look-ahead.
      return true;
    }
  } // PeekableIterator
        
  /**
   * An Iterator over the contents of an Object array.
   */
  public static class ArrayIterator extends BaseIterator
  {
    public ArrayIterator( Object[] array )
    {
      this.array = array;
    }
          
    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      // next() past the end throws ArrayIndexOutOfBoundsException rather than
      // NoSuchElementException.
      return index < array.length;
    }
          
    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      return array[index++];
    }
          
    private Object[] array;
    private int index;
  }; // ArrayIterator
        
  /**
   * Scans a list backwards without support for modifying the list.
   */
  public static class ReverseIterator extends BaseIterator
  {
    public ReverseIterator( List list )
    {
      this.list = list;
      index = list.size() - 1;
    }
          
    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      // index counts down from the last position to -1.
      return index >= 0;
    }
          
    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      return list.get( index-- );
    }
          
    List list;
    int index;
          
  }; // ReverseIterator
        
  /**
   * An iterator that forwards to a wrapped iterator.
   */
  public static class SortedIterator extends BaseIterator
  {
    public SortedIterator( Iterator iterator )
    {
      this.iterator = iterator;
    }
          
    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return iterator.hasNext();
    }
          
    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      return iterator.next();
    }
          
    Iterator iterator;
          
  } // SortedIterator
        
  /**
   * Wraps an iterator with a collector to apply the collection of each
   * element.
   */
  public static class CollectIterator extends WrappedIterator
  {
    public CollectIterator( Iterator it, Collector collector )
    {
      super( it );
      this.collector = collector;
    }

    /**
     * @see resource.IterationUtils.WrappedIterator#getNextElement()
     */
    public Object getNextElement()
    {
      // The collector runs before match(), so match() sees the collected value and drops nulls.
      return collector.collect( source.next() );
    }
          
    /**
     * @see resource.IterationUtils.WrappedIterator#match(java.lang.Object)
     */
    protected boolean match( Object element )
    {
      return element != null;
    }
          
    Collector collector;
  } // CollectIterator
        
  /**
   * Selects the elements contained in a collection.
   */
  public static class ListSelector implements Selector
  {
    public ListSelector( Collection collection )
    {
      this.collection = collection;
    }
          
    public boolean select( Object element )
    {
      // Membership is decided by the collection's contains().
      return collection.contains( element );
    }
          
    private Collection collection;
  } // ListSelector
        
  /**
   * The most basic and useful application of a selection criteria.
   */
  public static class SelectIterator extends WrappedIterator
  {
    public SelectIterator( Iterator it, Selector criteria )
    {
      super(it);
      // criteria is resolved once here, so match() never sees a null selector.
      this.selector = getSelector( criteria );
    }
          
    /**
     * @see resource.IterationUtils.WrappedIterator#match(java.lang.Object)
     */
    protected boolean match( Object element )
    {
      return selector.select( element );
    }
          
    final Selector selector;
          
  } // SelectIterator
        
  /**
   * Returns the elements of a wrapped iterator that a selector rejects.
   */
  public static class RejectIterator extends SelectIterator
  {
    public RejectIterator( Iterator it, Selector criteria )
    {
      super( it, criteria );
    }

    protected boolean match( Object element )
    {
      // Inverts the selector; with a null criteria every element is rejected.
      return !super.match( element );
    }
          
  } // RejectIterator

  /**
   * Matches an element's string form against value; subclasses override doCompare.
   */
  public static class StringSelector implements Selector
  {
    /**
     * @see resource.IterationUtils.Selector#select(java.lang.Object)
     */
    public boolean select( Object element )
    {
      // Compares element.toString() against value.toString(). With a null value only null elements
      // are selected; otherwise doCompare receives null for a null element.
      boolean isNull = element == null;
      String v = stringValue();
      if (v != null)
      {
        String elem = isNull ? null : element.toString();
        return doCompare( elem );
      }
      return isNull;
    }
          
    protected Object value;
          
    protected String stringValue()
    {
      return value != null ? value.toString() : null;
    }
          
    public boolean doCompare( String element )
    {
      // equals(null) is false, so a null element is not selected here.
      return stringValue().equals( element );
    }

  } // StringSelector

  public static class PrefixSelector extends StringSelector {

    public boolean doCompare( String element )
    {
      return element != null && element.startsWith( stringValue());
    }

  } // PrefixSelector

  public static class SuffixSelector extends StringSelector
  {
    public boolean doCompare( String element )
    {
      return element != null && element.endsWith( stringValue() );
    }

  } // SuffixSelector

  public static class SubstringSelector extends StringSelector
  {
    public boolean doCompare( String element )
    {
      return element != null && element.indexOf( stringValue() ) >= 0;
    }

  } // SubstringSelector

  public static class CaseInsensitiveStringSelector extends StringSelector
  {
    public boolean doCompare( String element )
    {
      // Same, ignoring case; a null element is never selected.
      return stringValue().equalsIgnoreCase( element );
    }

  } // CaseInsensitiveStringSelector

  public static class StringCollector implements Collector
  {
    public Object collect( Object element )
    {
      // Maps each element to its string form; null stays null and is therefore not collected.
      return element != null ? element.toString() : null;
    }
  }

  public static class CaseSensitiveCollector extends Selector.Collect
  {
    public CaseSensitiveCollector( Selector selector )
    {
      super( selector );
    }
  }
        
  public static class CaseInsensitiveCollector extends Selector.Collect
  {
    public CaseInsensitiveCollector( Selector selector )
    {
      super( selector );
    }
  }
        
}
