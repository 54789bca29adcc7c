// Stand-in for the Paper API (see README): a world's border, kept as centre and size.
package org.bukkit;

public class WorldBorder {
    private double centerX, centerZ, size = 59_999_968;

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
    public double getSize() { return size; }
}
