/*
 * Abstract copyable base for selection types. Subclasses can reset the selection and report a
 * serial number. One ArrayStrategy instance is created at class load and shared by all of them.
 */
package sheet;

import app.binary.Copyable;
import app.binary.CopyInfo;
import app.binary.SharedCopyable;

public abstract class SelectionBase extends SharedCopyable
{
    public static final ArrayStrategy s_arrayStrategy;
    
    SelectionBase() {
    }
    
    SelectionBase(final SelectionBase src, final CopyInfo info) {
        super(src, info);
    }
    
    abstract void resetSelection();
    
    abstract int getSerialNumber();
    
    static {
        s_arrayStrategy = new ArrayStrategy();
    }
    
    public static class ArrayStrategy extends Copyable.ArrayStrategy
    {
    }
}
