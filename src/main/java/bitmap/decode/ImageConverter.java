package bitmap.decode;

/**
 * Base class of image format converters.
 *
 */
public abstract class ImageConverter {

    /**
     * Picks the decoder for the image's format; the result is null when no decoder or no image
     * comes back.
     */
    public byte[] convert(byte[] b, int fp, short flags) {
        return convert(b, fp, ImageDecoder.getBestDecoder(b, fp));
    }

    public byte[] convert(byte[] b, int fp, ImageDecoder decoder) {
        // Returns null when no decoder is given or decoding yields no image, and encode is then
        // never called.
        PixelImage pi = (decoder != null) ? decoder.decode(b, fp) : null;
        return (pi != null) ? encode(pi) : null;
    }

    public abstract byte[] encode(PixelImage pixelImage);

    public boolean lostData() {
        return false;
    }
}
