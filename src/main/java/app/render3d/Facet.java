package app.render3d;

import app.binary.ChartData;
import app.paint.Point2;
import app.paint.Polygon;

/**
 * A flat face of a solid: its vertices in space and, once mapped, its polygon on the device.
 */
public abstract class Facet extends ChartData {
    protected final Solid solid;
    private Point3[] vertices;
    private int vertexCount;
    private final Polygon polygon = new Polygon();

    protected Facet(Solid solid, int vertexCount) {
        this.solid = solid;
        vertices = new Point3[0];
        setVertexCount(vertexCount);
    }

    public abstract void calculateViewDistance(Renderer renderer, int index);

    public int getVertexCount() {
        return vertexCount;
    }

    /**
     * Grows or shrinks the vertex list; new vertices start at the origin.
     */
    public void setVertexCount(int count) {
        if (count > vertices.length) {
            Point3[] points = new Point3[count];
            System.arraycopy(vertices, 0, points, 0, vertices.length);
            for (int i = vertices.length; i < count; i++)
                points[i] = new Point3();
            vertices = points;
        }
        vertexCount = count;
    }

    public Point3 getVertex(int index) {
        return vertices[index];
    }

    public Point3 getFirstVertex() {
        return vertices[0];
    }

    public Point3 getLastVertex() {
        return vertices[vertexCount - 1];
    }

    public void setVertex(int index, float x, float y, float z) {
        vertices[index].set(x, y, z);
    }

    public void setVertex(int index, Point3 pt) {
        vertices[index].copy(pt);
    }

    public Polygon getPolygon() {
        return polygon;
    }

    /**
     * Maps the vertices to the device polygon.
     */
    public void toDevice(Renderer renderer) {
        Point2 p2 = new Point2();
        polygon.npoints = 0;
        for (int i = 0; i < vertexCount; i++) {
            renderer.toDevice(vertices[i], p2);
            polygon.addPoint(p2.x, p2.y);
        }
    }

    public void copyDevicePolygon(Facet src) {
        polygon.npoints = 0;
        polygon.add(src.polygon);
    }

    public void translatePolygon(int dx, int dy) {
        polygon.translate(dx, dy);
    }

    /**
     * A facet faces the viewer when its device polygon runs clockwise on the screen, whose y axis
     * points down.
     */
    public boolean isViewable() {
        long area = 0;
        for (int i = 0; i < polygon.npoints; i++) {
            int j = (i + 1) % polygon.npoints;
            area += (long)polygon.xpoints[i] * polygon.ypoints[j] - (long)polygon.xpoints[j] * polygon.ypoints[i];
        }
        return area > 0;
    }
}
