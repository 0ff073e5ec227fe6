/*
 * Holds the element class used by PivotItem2.Array, filled on first use, and a loader that turns a
 * missing class into NoClassDefFoundError.
 */
package pivot;

class PivotItem2ClassCache
{

  static Class loadClass(String s)
  {
    Class r;
    try
    {
      r = Class.forName(s);
    }
    catch(ClassNotFoundException cnfe)
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
    }

    return r;
  }

  static Class abstractItemClass;
}
