// Stand-in for the Paper API (see README).
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursors kept in the order added; removeCursor drops the first equal one.
 */
public class MapCursorCollection {
    private final List<MapCursor> cursors = new ArrayList<>();

    public int size() { return cursors.size(); }
    public MapCursor getCursor(int i) { return cursors.get(i); }
    public MapCursor addCursor(MapCursor c) { cursors.add(c); return c; }
    public boolean removeCursor(MapCursor c) { return cursors.remove(c); }
}
