// Stand-in for the Paper API (see README): a plain palette of its own (indices 0-3 transparent, then an RGB cube
// of 6 steps and 24 greys); matchColor takes the nearest entry.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    private static final Color[] COLORS = new Color[4 + 216 + 24];

    static {
        for (int i = 0; i < 4; i++) COLORS[i] = new Color(0, 0, 0, 0);
        int n = 4;
        for (int r = 0; r < 6; r++) for (int g = 0; g < 6; g++) for (int b = 0; b < 6; b++) COLORS[n++] = new Color(r * 51, g * 51, b * 51);
        for (int i = 0; i < 24; i++) COLORS[n++] = new Color(8 + i * 10, 8 + i * 10, 8 + i * 10);
    }

    private MapPalette() {}

    public static byte matchColor(Color c) {
        if (c.getAlpha() < 128) return 0;
        int best = 4;
        long bestD = Long.MAX_VALUE;
        for (int i = 4; i < COLORS.length; i++) {
            long dr = COLORS[i].getRed() - c.getRed(), dg = COLORS[i].getGreen() - c.getGreen(), db = COLORS[i].getBlue() - c.getBlue();
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = i; }
        }
        return (byte) best;
    }

    public static Color getColor(byte index) { return COLORS[index & 0xff]; }
}
