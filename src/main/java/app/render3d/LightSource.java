package app.render3d;

/**
 * A light at a position with an intensity.
 */
public class LightSource {
    public final Point3 position = new Point3();
    public float intensity;

    public void set(float x, float y, float z, float intensity) {
        position.set(x, y, z);
        this.intensity = intensity;
    }
}
