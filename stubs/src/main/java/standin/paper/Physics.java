// Stand-in for the Paper API (see README): the block updates a change sends to its neighbours. Portal blocks have
// no frame here and break on any update; pressure plates break without a solid block below. The update event may
// stop either.
package standin.paper;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.inventory.ItemStack;

public final class Physics {
    private static final BlockFace[] FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN};

    private Physics() {}

    public static void update(Block changed) {
        Deque<Block> queue = new ArrayDeque<>();
        queue.add(changed);
        while (!queue.isEmpty()) {
            Block b = queue.poll();
            for (BlockFace f : FACES) {
                Block n = b.getRelative(f);
                Material m = n.getType();
                boolean portal = m == Material.NETHER_PORTAL;
                boolean plate = m.name().endsWith("_PRESSURE_PLATE");
                if (!portal && !plate) continue;
                BlockPhysicsEvent ev = new BlockPhysicsEvent(n);
                Bukkit.getPluginManager().callEvent(ev);
                if (ev.isCancelled() || (plate && n.getRelative(BlockFace.DOWN).getType().isSolid())) continue;
                n.setBlockData(Material.AIR.createBlockData(), false);
                if (plate) n.getWorld().dropItemNaturally(n.getLocation().add(0.5, 0.5, 0.5), new ItemStack(m));
                queue.add(n);
            }
        }
    }
}
