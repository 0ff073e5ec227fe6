/*
 * Carries a localized error type; the no-argument constructor uses the generic validation type,
 * whose error code is 23.
 */
package app.binary;

/**
 * Exception with a generic validation error type.
 */

public class ValidationException extends LocalizedException 
{
  public static final LocalizedException.EType eGeneric  = new LocalizedException.EType(ErrorResources.class, 0x40000021, (short)23);

    public ValidationException(LocalizedException.EType t) {
        super(t);
    }

    public ValidationException() { this(eGeneric); }
}
