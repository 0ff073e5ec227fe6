/*
 * Defines the localized error type eTooManyObjects. It is built against a resources class that is
 * looked up by name the first time the class initialises and then cached in resourcesClass.
 */
package app.drawing;

import app.binary.DefaultResources;
import app.binary.LocalizedException;

/**
 * Error number description class
 */
 
public class DrawingErrors extends DefaultResources
{
    /**
     * A class representing the resources for this exception    
     */
    static Class resourcesClass;
    public final static LocalizedException.EType eTooManyObjects =
         new LocalizedException.EType(resourcesClass == null ? (resourcesClass = classForName("app.drawing.CopyIndexTable")) : resourcesClass, 1073741834, (short)36);
    public DrawingErrors()
    {
    }
    
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException ex)
        {
            // A missing class is rethrown as a NoClassDefFoundError that keeps the
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
        }
    }
}
