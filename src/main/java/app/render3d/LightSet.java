/*
 * Holds a list of light sources and an ambient intensity; setLightSource changes the source
 * already stored at an index, so the index must be below getSourceCount.
 */
package app.render3d;

import app.binary.ObjectArray;

public class LightSet {
    private ObjectArray sources = new ObjectArray(lightSourceClass == null ? (lightSourceClass = classForName("app.render3d.LightSource")) : lightSourceClass);
    private float ambientIntensity;


    public float getAmbientIntensity() {
        return ambientIntensity;
    }

    public LightSource getSource(int index) {
        return (LightSource) sources.getObject(index);
    }

    public int getSourceCount() {
        return sources.getSize();
    }

    public boolean isSources() {
        return getSourceCount() > 0;
    }

    public void setLightSource(int i, float x, float y, float z, float intensity) {
        LightSource source = getSource(i);
        source.set(x, y, z, intensity);
    }
	static Class lightSourceClass;
	/**
	 * Resolves the list's element class by name on first construction and caches it in the static
	 * field; a missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its
	 * cause.
	 */
	static Class classForName(String pClassname) {
		try { return Class.forName(pClassname); }
		catch (ClassNotFoundException bx) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(bx); }
	}
}
