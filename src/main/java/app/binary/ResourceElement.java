/*
 * A subclass of ElementBase whose no-argument constructor uses its own eGeneric, which hides the
 * inherited one.
 */
package app.binary;

public class ResourceElement extends ElementBase {

    public static final LocalizedException.EType eGeneric =
            new LocalizedException.EType(ErrorResources.class, 1073741828, (short) 35);

    public ResourceElement(LocalizedException.EType etype) {
        super(etype);
    }

    public ResourceElement() {
        this(eGeneric);
    }

 }
