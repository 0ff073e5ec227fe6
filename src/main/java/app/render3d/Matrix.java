package app.render3d;

import app.paint.Point2;

/**
 * A 4 by 4 transform of points in space, m[row][column] written mRC. The translate, rotate and
 * scale methods load this matrix with that transform and return it; multiply appends another
 * transform, which then applies first.
 */
public class Matrix {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public Matrix() {
        identity();
    }

    public Matrix identity() {
        set(1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);
        return this;
    }

    public Matrix translate(float x, float y, float z) {
        set(1, 0, 0, x,
            0, 1, 0, y,
            0, 0, 1, z,
            0, 0, 0, 1);
        return this;
    }

    public Matrix scale(float s) {
        return scale(s, s, 1);
    }

    public Matrix scale(float sx, float sy, float sz) {
        set(sx, 0, 0, 0,
            0, sy, 0, 0,
            0, 0, sz, 0,
            0, 0, 0, 1);
        return this;
    }

    /**
     * A turn about the x axis by the given degrees.
     */
    public Matrix rotateX(int degrees) {
        float c = (float)Math.cos(Math.toRadians(degrees));
        float s = (float)Math.sin(Math.toRadians(degrees));
        set(1, 0, 0, 0,
            0, c, -s, 0,
            0, s, c, 0,
            0, 0, 0, 1);
        return this;
    }

    /**
     * A turn about the z axis by the given degrees.
     */
    public Matrix rotateZ(int degrees) {
        float c = (float)Math.cos(Math.toRadians(degrees));
        float s = (float)Math.sin(Math.toRadians(degrees));
        set(c, -s, 0, 0,
            s, c, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);
        return this;
    }

    public void copy(Matrix m) {
        set(m.m00, m.m01, m.m02, m.m03,
            m.m10, m.m11, m.m12, m.m13,
            m.m20, m.m21, m.m22, m.m23,
            m.m30, m.m31, m.m32, m.m33);
    }

    /**
     * Sets this matrix to this times m; scratch holds the product on the way.
     */
    public Matrix multiply(Matrix scratch, Matrix m) {
        scratch.setProduct(this, m);
        copy(scratch);
        return this;
    }

    /**
     * Sets this matrix to a times b; neither may be this matrix.
     */
    public void setProduct(Matrix a, Matrix b) {
        set(a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + a.m03 * b.m30,
            a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + a.m03 * b.m31,
            a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + a.m03 * b.m32,
            a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33,
            a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + a.m13 * b.m30,
            a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + a.m13 * b.m31,
            a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + a.m13 * b.m32,
            a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33,
            a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + a.m23 * b.m30,
            a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + a.m23 * b.m31,
            a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + a.m23 * b.m32,
            a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33,
            a.m30 * b.m00 + a.m31 * b.m10 + a.m32 * b.m20 + a.m33 * b.m30,
            a.m30 * b.m01 + a.m31 * b.m11 + a.m32 * b.m21 + a.m33 * b.m31,
            a.m30 * b.m02 + a.m31 * b.m12 + a.m32 * b.m22 + a.m33 * b.m32,
            a.m30 * b.m03 + a.m31 * b.m13 + a.m32 * b.m23 + a.m33 * b.m33);
    }

    /**
     * Moves pt by this transform, dividing by w when the transform has a perspective row.
     */
    public void transform(Point3 pt) {
        float x = m00 * pt.x + m01 * pt.y + m02 * pt.z + m03;
        float y = m10 * pt.x + m11 * pt.y + m12 * pt.z + m13;
        float z = m20 * pt.x + m21 * pt.y + m22 * pt.z + m23;
        float w = m30 * pt.x + m31 * pt.y + m32 * pt.z + m33;
        pt.set(x / w, y / w, z / w);
    }

    /**
     * The transformed pt, rounded to whole x and y, goes into p2; pt itself is left as it was.
     */
    public void transform(Point3 pt, Point2 p2) {
        float x = m00 * pt.x + m01 * pt.y + m02 * pt.z + m03;
        float y = m10 * pt.x + m11 * pt.y + m12 * pt.z + m13;
        float w = m30 * pt.x + m31 * pt.y + m32 * pt.z + m33;
        p2.set(Math.round(x / w), Math.round(y / w));
    }

    private void set(float a00, float a01, float a02, float a03,
                     float a10, float a11, float a12, float a13,
                     float a20, float a21, float a22, float a23,
                     float a30, float a31, float a32, float a33) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
        m30 = a30; m31 = a31; m32 = a32; m33 = a33;
    }
}
