package app.paint;

/**
 * The ranges of the fill codes above the patterns (0 to 49): 51 to 64 are two-colour gradients,
 * 65 to 88 the standard textures and 89 a texture the user names.
 */
public class TextureCodes {
    public static boolean isGradient(short code) {
        return code >= 51 && code <= 64;
    }

    public static boolean isStandardTexture(short code) {
        return code >= 65 && code <= 88;
    }

    public static boolean isNamedTexture(short code) {
        return code == 89;
    }
}
