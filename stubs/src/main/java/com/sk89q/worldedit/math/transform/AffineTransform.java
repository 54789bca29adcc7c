// Stand-in for WorldEdit (see README): a transform of block offsets; only turns about the Y axis are supported.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.BlockVector3;

public class AffineTransform {
    /** x' = m00 x + m02 z, z' = m20 x + m22 z; y stays. */
    private final double m00, m02, m20, m22;

    public AffineTransform() { this(1, 0, 0, 1); }

    private AffineTransform(double m00, double m02, double m20, double m22) {
        this.m00 = m00;
        this.m02 = m02;
        this.m20 = m20;
        this.m22 = m22;
    }

    /** Adds a turn by theta degrees: (x, z) becomes (x cos + z sin, -x sin + z cos), so at 90 east (+x) goes north (-z). */
    public AffineTransform rotateY(double theta) {
        double r = Math.toRadians(theta), c = Math.cos(r), s = Math.sin(r);
        return new AffineTransform(c * m00 + s * m20, c * m02 + s * m22, -s * m00 + c * m20, -s * m02 + c * m22);
    }

    public BlockVector3 apply(BlockVector3 v) {
        return BlockVector3.at((int) Math.round(m00 * v.x() + m02 * v.z()), v.y(), (int) Math.round(m20 * v.x() + m22 * v.z()));
    }

    /** The nearest number of 90 degree turns (0-3), each taking east to north. */
    public int quarterTurns() {
        if (Math.abs(m00) >= Math.abs(m20)) return m00 >= 0 ? 0 : 2;
        return m20 < 0 ? 1 : 3;
    }
}
