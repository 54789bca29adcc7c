// Stand-in for the Paper API (see README): a marker on a map.
package org.bukkit.map;

public class MapCursor {
    public enum Type { PLAYER, FRAME, RED_MARKER, BLUE_MARKER }

    private final byte x, y, direction;
    private final Type type;
    private final boolean visible;

    public MapCursor(byte x, byte y, byte direction, Type type, boolean visible) {
        this.x = x; this.y = y; this.direction = direction; this.type = type; this.visible = visible;
    }

    public byte getX() { return x; }
    public byte getY() { return y; }
    public byte getDirection() { return direction; }
    public Type getType() { return type; }
}
