/*
 * Creates an empty normal-environment world whose chunks come from the void generator, with its
 * origin height taken from dungeon.origin.y, then centres the world border on 0,0 and sets spawn
 * to (0, y, 0). For names carrying the instance prefix it also turns off natural spawning and PvP,
 * matching the mob control listener. Returns null if world creation fails, before any border or
 * spawn is set.
 */
package de.branotor.progressiondungeonrw.world;

import de.branotor.progressiondungeonrw.Main;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;

public final class VoidWorldService {

    private final Main plugin;

    public VoidWorldService(Main plugin) {
        this.plugin = plugin;
    }

    public World createVoidWorld(String name) {
        // The default 64 puts the generator origin and spawn at (0, 64, 0).
        int y = plugin.getConfig().getInt("dungeon.origin.y", 64);

        WorldCreator creator = new WorldCreator(name);
        creator.environment(World.Environment.NORMAL);
        creator.type(WorldType.NORMAL);

        // Keine Strukturen
        creator.generateStructures(false);

        // Void-Generator mit Ursprung (0,Y,0)
        creator.generator(new de.branotor.progressiondungeonrw.command.PdrwCommand.VoidChunkGenerator(y));

        // Loads the world if it already exists, otherwise generates it with the settings above.
        World w = creator.createWorld();
        if (w == null) return null;

        // setSize takes the full side length, so the default 59000000 reaches 29500000 blocks each
        // way from the centre.
        long border = plugin.getConfig().getLong("world.border_size", 59000000L);
        w.getWorldBorder().setCenter(0.0, 0.0);
        w.getWorldBorder().setSize(border);

        // Spawn bei (0,Y,0)
        w.setSpawnLocation(0, y, 0);

        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        // Only instance worlds get the spawn and PvP rules; other void worlds keep the server
        // defaults.
        if (name != null && name.startsWith(prefix)) {
            try { w.setGameRule(GameRule.DO_MOB_SPAWNING, false); } catch (Throwable ignored) {}
            try { w.setGameRule(GameRule.DO_PATROL_SPAWNING, false); } catch (Throwable ignored) {}
            try { w.setGameRule(GameRule.DO_TRADER_SPAWNING, false); } catch (Throwable ignored) {}
            try { w.setGameRule(GameRule.DO_WARDEN_SPAWNING, false); } catch (Throwable ignored) {}
            try { w.setPVP(false); } catch (Throwable ignored) {}
        }

        return w;
    }
}
