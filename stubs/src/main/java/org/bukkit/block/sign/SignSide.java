// Stand-in for the Paper API (see README): the four lines of one side of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.DyeColor;

public class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    private boolean glowing;
    private DyeColor color = DyeColor.BLACK;

    public Component line(int i) { return lines[i]; }
    public void line(int i, Component line) { lines[i] = line; }
    /**
     * Paper's getLine returns legacy text with its colour codes kept; this stub returns plain text
     * without them.
     */
    public String getLine(int i) { return PlainTextComponentSerializer.plainText().serialize(lines[i]); }
    public void setLine(int i, String line) { lines[i] = Component.text(line); }
    public void setGlowingText(boolean glowing) { this.glowing = glowing; }
    public void setColor(DyeColor color) { this.color = color; }

    public SignSide copy() {
        SignSide s = new SignSide();
        s.copyFrom(this);
        return s;
    }

    public void copyFrom(SignSide o) {
        System.arraycopy(o.lines, 0, lines, 0, 4);
        glowing = o.glowing;
        color = o.color;
    }
}
