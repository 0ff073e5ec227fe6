/*
 * A control button that adds one pivotRangeButton flag, marks the flag as defined when it is set,
 * and carries it through the copyable-container protocol, where newInstance builds the copy with
 * the copy constructor.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.paint.ButtonBase;
import app.paint.DocumentContext;
import app.paint.ControlProperties;

public class PivotRangeButton extends ButtonBase
    implements PivotButtonHolder
{
    private boolean pivotRangeButton;

    /**
     * Called by newInstance; it passes the source and copy info to ButtonBase and sets no field
     * itself.
     */
    protected PivotRangeButton( PivotRangeButton _prb, CopyInfo ci )
    {
        super( _prb, ci );
    }

    public PivotRangeButton( DocumentContext _context )
    {
        super( _context );
    }

    //
    //  Overrides
    //

    public CopyableContainer newInstance( CopyInfo ci )
    {
        return new PivotRangeButton( this, ci );
    }

    public void copy( CopySource _other, CopyInfo ci )
    {
        // _other must be a PivotRangeButton; the flag is taken before the base class copies the
        // rest.
        pivotRangeButton = ((PivotRangeButton)_other).pivotRangeButton;
        super.copy( _other, ci );
    }

    //
    //  Specifics
    //

    public boolean isPivotRangeButton()
    {
        return pivotRangeButton;
    }

    /**
     * The flag is marked defined even when the new value is false.
     */
    public void setPivotRangeButton( boolean _bVal )
    {
        pivotRangeButton = _bVal;
        setDefineProp( ePivotRangeButton, true );
    }

    public void validateProperty( PropertyHolder.EProperty _prop )
        throws ErrorDefinitions
    {
        // Base-class rejections are ignored for ControlProperties properties. Errors for any other
        // property are rethrown.
        try {
            super.validateProperty( _prop );
        }
        catch (ErrorDefinitions sb) {
            if (!(_prop instanceof ControlProperties.EProperty))
                throw sb;
        }
    }
}
