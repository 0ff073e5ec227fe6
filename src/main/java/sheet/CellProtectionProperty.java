/*
 * Holds the locked, lock-text and hidden settings for shapes and records which of them are
 * defined, so that values gathered from several shapes can be merged and applied. put loads the
 * values from one shape, add narrows them against further shapes, and get writes the defined
 * values back to a shape. All three do nothing while the worksheet reached through the source
 * textbox shape is protected. The textShape flag, set at construction, decides whether hidden or
 * lockText may be set.
 */
package sheet;

import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.PropertyState;
import app.drawing.ShapeImpl;
import app.paint.DocumentContext;

public class CellProtectionProperty extends PropertyState
    implements CellProtection
{
    /**
     * Settable only on non-text shapes, since setHidden throws otherwise; get, put and add never
     * read or write it.
     */
    private boolean hidden;
    private boolean locked;
    private boolean lockText;
    /**
     * True allows lockText and forbids hidden; false does the reverse.
     */
    private boolean textShape;

    public CellProtectionProperty( DocumentContext _context, boolean _textShape )
    {
        super( _context );
        textShape = _textShape;
    }

    // ------------------------------------------------ PropertyState ------

    public void init()
    {
        super.init();
    }


    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isLockText()
    {
        return lockText;
    }

    public void setHidden( boolean bVal )
        throws ErrorDefinitions
    {
        if (textShape)
            throw new ErrorDefinitions();

        hidden = bVal;
        setDefineProp( eHidden, true );
    }

    public void setLocked( boolean bVal )
    {
        locked = bVal;
        setDefineProp( eLocked, true );
    }

    public void setLockText( boolean bVal )
        throws ErrorDefinitions
    {
        if (!textShape)
            throw new ErrorDefinitions();

        lockText = bVal;
        setDefineProp( eLockText, true );
    }

    // ------------------------------------------------ Object ----

    public String toString()
    {
        return super.toString();
    }

    // ------------------------------------------------ Validate ----

    public void validateProperty( PropertyHolder.EProperty _prop )
        throws ErrorDefinitions
    {
        if (!(_prop instanceof CellProtection.EProperty))
            throw new ErrorDefinitions();

    }

    //
    //  Transfer ShapeImpl
    //

    Worksheet getHiddenRange()
    {
        return getTextboxShape().m_book;
    }

    TextboxShape getTextboxShape()
    {
        // source must be a TextboxShape or this cast fails; every transfer method reaches it
        // through isSheetProtected.
        return (TextboxShape)source;
    }

    boolean isSheetProtected()
    {
        return getHiddenRange().isProtected();
    }

    public void get( ShapeImpl _target )
    {
        if (!isSheetProtected()) {
            if (isDefineProp( eLocked ))
                ((ShapeAnchor)_target.m_cd).locked = locked;
            if (isDefineProp( eLockText ) && _target.hasClientTextbox())
                ((SheetTextbox)_target.m_ct).lockText = lockText;
        }
    }

    /**
     * Loads the settings from one shape and marks them defined; lockText is loaded only when the
     * shape has a client textbox.
     */
    public void put( ShapeImpl _target )
    {
        if (!isSheetProtected()) {
            setDefineProp( eLocked, true );
            locked = ((ShapeAnchor)_target.m_cd).locked;
            if (_target.hasClientTextbox()) {
                setDefineProp( eLockText, true );
                lockText = ((SheetTextbox)_target.m_ct).lockText;
            }
        }
    }

    /**
     * A defined value stays defined only while it equals this shape's value. Example: put reads
     * locked true, add then sees locked false, and eLocked becomes undefined; later adds skip it
     * because it is no longer defined.
     */
    public void add( ShapeImpl _target )
    {
        if (!isSheetProtected()) {
            if (isDefineProp( eLocked )) {
                setDefineProp( eLocked, locked == ((ShapeAnchor)_target.m_cd).locked );
            }
            if (_target.hasClientTextbox()) {
                if (isDefineProp( eLockText ))
                    setDefineProp( eLockText, lockText == ((SheetTextbox)_target.m_ct).lockText );
            }
        }
    }
}
