// Stand-in for the Paper API (see README): a sign snapshot with two sides.
package org.bukkit.block;

import org.bukkit.DyeColor;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends BlockState {
    private final SignSide[] live;
    private final SignSide[] sides;

    public Sign(Block block, SignSide[] live) {
        super(block);
        this.live = live;
        this.sides = new SignSide[] {live[0].copy(), live[1].copy()};
    }

    public SignSide getSide(Side side) { return sides[side.ordinal()]; }

    public String getLine(int i) { return sides[0].getLine(i); }
    public void setLine(int i, String line) { sides[0].setLine(i, line); }
    public void setGlowingText(boolean glowing) { sides[0].setGlowingText(glowing); }
    public void setColor(DyeColor color) { sides[0].setColor(color); }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        Object tile = block.getWorld().getTile(block.getX(), block.getY(), block.getZ());
        SignSide[] target = tile instanceof SignSide[] t ? t : live;
        target[0].copyFrom(sides[0]);
        target[1].copyFrom(sides[1]);
        return true;
    }
}
