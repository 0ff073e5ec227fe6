/*
 * Wraps a SparseArray whose element class is IndexPair, adding pairs built from start and end
 * values and reading them back by index.
 */
package sheet;

import app.binary.LocalizedException;
import app.binary.SparseArray;

// Typed list of IndexPair items.
class PageItemList extends SparseArray
{
    static Class pageItemClass;

    PageItemList()
    {
        // The element class is looked up on the first construction and kept in the static field
        // for later ones.
        super(pageItemClass != null ? pageItemClass : (pageItemClass = classForName("sheet.IndexPair")));
    }


    void addItem(int start, int end) throws LocalizedException
    {
        IndexPair   item    = new IndexPair(start, end);
        add(item);
    }


    IndexPair getItem(int i)
    {
        return (IndexPair)objects[i];
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A missing class becomes an unchecked error, so callers need no checked-exception
            // handling.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

}
