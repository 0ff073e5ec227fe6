/*
 * Declares the ePaneNotVisible error type, built once at class load from a resource class looked
 * up by name plus two fixed codes. If the resource class is missing, class initialization fails
 * with NoClassDefFoundError.
 */
package view;

import app.binary.ElementBase;
import app.binary.LocalizedException;

public class ViewErrorTypes extends ElementBase
{
    
    public static final LocalizedException.EType ePaneNotVisible;
    static Class resourcesClass;
    
    public ViewErrorTypes(final LocalizedException.EType eType) {
        super(eType);
    }
    
    static Class classFor(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
        }
    }
    
    static {
        ePaneNotVisible = new LocalizedException.EType((ViewErrorTypes.resourcesClass != null) ? ViewErrorTypes.resourcesClass : (ViewErrorTypes.resourcesClass = classFor("L.EI")), 1073741824, (short)85);
    }
}
