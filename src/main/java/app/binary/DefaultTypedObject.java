/*
 * Exception subtype that falls back to LocalizedException's generic type when given none.
 */
package app.binary;

public class DefaultTypedObject extends LocalizedException
{
    public DefaultTypedObject()
    {
        this(LocalizedException.eGeneric);
    }

    public DefaultTypedObject(EType type)
    {
        super(type);
    }
}
