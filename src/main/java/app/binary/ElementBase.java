/*
 * An exception based on LocalizedException whose no-argument constructor uses the shared eGeneric
 * error type.
 */
package app.binary;

public class ElementBase extends LocalizedException {

    // Static assumption for generic code
    public static final LocalizedException.EType eGeneric =
            new LocalizedException.EType(ErrorResources.class, 1073741830, (short) 1);

    public ElementBase(LocalizedException.EType eType) {
        super(eType);
    }

    public ElementBase() {
        this(eGeneric);
    }
}
