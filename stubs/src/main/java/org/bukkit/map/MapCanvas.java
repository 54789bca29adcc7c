// Stand-in for the Paper API (see README): 128 x 128 palette pixels and the cursors on them.
package org.bukkit.map;

public class MapCanvas {
    private final MapView view;
    private final byte[] pixels = new byte[128 * 128];
    private final MapCursorCollection cursors = new MapCursorCollection();

    public MapCanvas(MapView view) { this.view = view; }

    public MapView getMapView() { return view; }
    public MapCursorCollection getCursors() { return cursors; }

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    public byte getPixel(int x, int y) { return pixels[y * 128 + x]; }
}
