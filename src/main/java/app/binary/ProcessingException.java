/*
 * Exception whose error types are a generic one with error code 45 and an encryption one with code
 * 70; the no-argument constructor raises the generic type.
 */
package app.binary;

/**
 * Exception with a generic and an encryption error type.
 */
public class ProcessingException extends LocalizedException 
{
    public static final LocalizedException.EType eGeneric  = new LocalizedException.EType(ErrorResources.class, 0x40000037, (short)45);
    public static final LocalizedException.EType eEncryption  = new LocalizedException.EType(ErrorResources.class, 0x40000050, (short)70);

    public ProcessingException(LocalizedException.EType type) {
        super(type);
    }

    public ProcessingException() {
        this(eGeneric);
    }

}
