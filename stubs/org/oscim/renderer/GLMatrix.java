/*
 * Stand-in for vtm's org.oscim.renderer.GLMatrix, whose matrix operations live in the native
 * vtm-jni library that does not load on the JVM. Same column-major 4x4 float math in plain Java,
 * limited to the members org.oscim.map.Viewport and ViewController call (nothing is rendered here).
 */
package org.oscim.renderer;

public class GLMatrix {
    private final float[] m = new float[16];

    public void set(float[] values) {
        check(values, 16);
        System.arraycopy(values, 0, m, 0, 16);
    }

    public void get(float[] values) {
        check(values, 16);
        System.arraycopy(m, 0, values, 0, 16);
    }

    public void copy(GLMatrix other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** Projects the point vec[0..2] in place, dividing by w. */
    public void prj(float[] vec) {
        check(vec, 3);
        float w = 1f / (vec[0] * m[3] + vec[1] * m[7] + vec[2] * m[11] + m[15]);
        float x = (vec[0] * m[0] + vec[1] * m[4] + vec[2] * m[8] + m[12]) * w;
        float y = (vec[0] * m[1] + vec[1] * m[5] + vec[2] * m[9] + m[13]) * w;
        float z = (vec[0] * m[2] + vec[1] * m[6] + vec[2] * m[10] + m[14]) * w;
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        multiply(m, m.clone(), rhs.m);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        multiply(m, lhs.m, m.clone());
    }

    /** this = lhs * rhs */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        multiply(m, lhs.m.clone(), rhs.m.clone());
    }

    /** Rotation by a degrees around the axis (x, y, z). */
    public void setRotation(float a, float x, float y, float z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        float s = (float) Math.sin(Math.toRadians(a));
        float c = (float) Math.cos(Math.toRadians(a));
        float nc = 1f - c;
        setIdentity();
        m[0] = x * x * nc + c;
        m[4] = x * y * nc - z * s;
        m[8] = z * x * nc + y * s;
        m[1] = x * y * nc + z * s;
        m[5] = y * y * nc + c;
        m[9] = y * z * nc - x * s;
        m[2] = z * x * nc - y * s;
        m[6] = y * z * nc + x * s;
        m[10] = z * z * nc + c;
    }

    public void setTranslation(float x, float y, float z) {
        setIdentity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        setIdentity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    public void setIdentity() {
        java.util.Arrays.fill(m, 0f);
        m[0] = m[5] = m[10] = m[15] = 1f;
    }

    public static void frustumM(float[] r, int offset, float left, float right, float bottom,
                                float top, float near, float far) {
        // No argument checks: equal left and right, equal top and bottom, near equal to far, or a
        // non-positive near or far give infinities or NaN here, where
        // android.opengl.Matrix.frustumM throws IllegalArgumentException.
        java.util.Arrays.fill(r, offset, offset + 16, 0f);
        r[offset] = 2f * near / (right - left);
        r[offset + 5] = 2f * near / (top - bottom);
        r[offset + 8] = (right + left) / (right - left);
        r[offset + 9] = (top + bottom) / (top - bottom);
        r[offset + 10] = (far + near) / (near - far);
        r[offset + 11] = -1f;
        r[offset + 14] = 2f * far * near / (near - far);
    }

    /** Inverts src into inv by Gauss-Jordan elimination; false when src is singular. */
    public static boolean invertM(float[] inv, int invOffset, float[] src, int srcOffset) {
        double[][] a = new double[4][8];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                a[row][col] = src[srcOffset + col * 4 + row];
            }
            a[row][4 + row] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) pivot = row;
            }
            if (a[pivot][col] == 0) return false;
            double[] t = a[col];
            a[col] = a[pivot];
            a[pivot] = t;
            double p = a[col][col];
            for (int k = 0; k < 8; k++) a[col][k] /= p;
            for (int row = 0; row < 4; row++) {
                if (row == col) continue;
                double f = a[row][col];
                for (int k = 0; k < 8; k++) a[row][k] -= f * a[col][k];
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                inv[invOffset + col * 4 + row] = (float) a[row][4 + col];
            }
        }
        return true;
    }

    private static void multiply(float[] r, float[] lhs, float[] rhs) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += lhs[k * 4 + row] * rhs[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        }
    }

    private static void check(float[] values, int min) {
        if (values == null || values.length < min) throw new IllegalArgumentException("Bad Array!");
    }
}
