/*
 * Handles the /pdrw command and its tab completion for the dungeon plugin. onCommand lowercases
 * the first argument and sends it to one branch per subcommand. Each branch checks its own
 * permission through Permissions, validates its arguments, calls services obtained from the Main
 * plugin instance, and replies to the sender in chat. onTabComplete follows the same branches and
 * offers only options the sender may use, filtered by prefix against what has been typed. The
 * nested VoidChunkGenerator supplies the empty world built by createworld.
 */
package de.branotor.progressiondungeonrw.command;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.currency.util.Text;
import de.branotor.progressiondungeonrw.dungeon.DungeonGenerator;
import de.branotor.progressiondungeonrw.instance.DungeonPlateItem;
import de.branotor.progressiondungeonrw.permission.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

/**
 * Implements both CommandExecutor and TabCompleter, so one instance can be registered for running
 * the command and for completing it. It holds no state besides the plugin reference, and config
 * values are read on each call, so values changed by a reload apply to the next command without
 * re-registering anything.
 */
public final class PdrwCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of the configuration, the data folder and every service used below. Some getters are
     * null-checked before use (radar, currency, mob and loot services), while getPlateStore,
     * getInstanceRegistry and getFakePortalWallService are called directly.
     */
    private final Main plugin;

    /**
     * File names that the reload summary expects in the plugin's schematics folder. They are
     * compared by exact, case-sensitive name and are only reported when absent, so reload still
     * succeeds with any of them missing. List.of makes the list immutable.
     */
    private static final List<String> REQUIRED_SCHEMS = List.of(
            "start.schem",
            "boss.schem",
            "miniboss.schem",
            "falle_1.schem",
            "gerade.schem",
            "ecke.schem",
            "ecke-ok.schem",
            "kreuzung.schem",
            "kreuzung-ok.schem",
            "sackgasse-ok.schem",
            "sackgasse-mk.schem"
    );

    /**
     * Stores the plugin and copies the bundled permissions.yml into the data folder. Any Throwable
     * from saveResource, for example when the resource is not packaged, is swallowed so
     * construction still completes and the command can be registered.
     */
    public PdrwCommand(Main plugin) {
        this.plugin = plugin;
        // Ensure permissions.yml exists (existing file is not overwritten)
        try { plugin.saveResource("permissions.yml", false); } catch (Throwable ignored) {}
    }

    /**
     * Lowercases args[0] with Locale.ROOT, so "RELOAD" and "reload" reach the same branch whatever
     * the server's default locale is. An empty argument list and an unknown subcommand both print
     * the usage list. map, setexit and portalwall also need a Player sender. Every path returns
     * true, so Bukkit never prints the command's registered usage text on top of these replies.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {

            case "reload" -> {

                if (!Permissions.has(sender, "progressiondungeonrw.command.reload")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // Reloading the config comes first. The summary below reads radar.slice_y from
                // the freshly loaded file.
                plugin.reloadConfig();

                // Update checker config cache
                plugin.reloadUpdateChecker();

                // Plate and instance data are reloaded without a null check, unlike the optional
                // services below. Their counts then appear in the summary.
                plugin.getPlateStore().reload();
                plugin.getInstanceRegistry().reload();

                // LootTable / Marker Loot Services reset
                if (plugin.getLootConfigService() != null) {
                    plugin.getLootConfigService().reload();
                }
                if (plugin.getMarkerLootPopulator() != null) {
                    plugin.getMarkerLootPopulator().clearCache();
                }

                // Map neu zeichnen (Style)
                if (plugin.getRadarMapService() != null) plugin.getRadarMapService().reloadStyle();

                // Coins / DB
                if (plugin.getCurrencyService() != null) {
                    // Each service call from here on has its own try/catch on Throwable. A failure
                    // in the currency reload, mob clearing, mob reload or world rules is skipped
                    // without a message, and the remaining steps and the summary still run.
                    try {plugin.getCurrencyService().reload();} catch (Throwable ignored) {}
                }

// Mobs
                if (plugin.getDungeonMobService() != null) {
                    // alle bereits gespawnten DungeonMobs in allen Welten entfernen
                    try {plugin.getDungeonMobService().clearAllWorlds();} catch (Throwable ignored) {}
                    // reloadAll runs only after clearAllWorlds, so mobs spawned under the old
                    // settings are gone before the new settings are loaded.
                    try {plugin.getDungeonMobService().reloadAll();} catch (Throwable ignored) {}
                }

// Regeln neu anwenden
                if (plugin.getDungeonMobControlListener() != null) {
                    // Rules are applied to each currently loaded world in turn. If one world
                    // throws, forEach stops there, and the worlds after it are not updated in this
                    // reload.
                    try {Bukkit.getWorlds().forEach(plugin.getDungeonMobControlListener()::applyWorldRules);} catch (Throwable ignored) {}
                }

                // The folder is created when missing, so a fresh install still shows an absolute
                // path. The empty folder then reports all eleven required files as missing.
                File dir = new File(plugin.getDataFolder(), "schematics");
                if (!dir.exists()) dir.mkdirs();

                Set<String> found = new HashSet<>();
                // listFiles returns null when the path is not a readable directory. found then
                // stays empty and every required name is listed as missing.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.isFile()) continue;
                        // The extension test ignores case, but the stored name keeps its case. The
                        // REQUIRED_SCHEMS check below is case-sensitive, so "Boss.schem" raises the
                        // found count yet "boss.schem" is still reported missing.
                        if (f.getName().toLowerCase(Locale.ROOT).endsWith(".schem")) found.add(f.getName());
                    }
                }

                // Example: with only start.schem and boss.schem present, found.size() is 2 and
                // missing holds the other nine names in REQUIRED_SCHEMS order.
                List<String> missing = new ArrayList<>();
                for (String req : REQUIRED_SCHEMS) {
                    if (!found.contains(req)) missing.add(req);
                }

                sender.sendMessage("§aConfig neu geladen.");
                sender.sendMessage("§7Schematics-Ordner: §e" + dir.getAbsolutePath());
                sender.sendMessage("§7Gefundene .schem: §e" + found.size());
                sender.sendMessage("§7Dungeon-Plates: §e" + plugin.getPlateStore().size());
                sender.sendMessage("§7Dungeon-Instanzen: §e" + plugin.getInstanceRegistry().getInstanceCount());
                // Default 67 must stay in step with the default shown by /pdrw map.
                sender.sendMessage("§7Radar Slice: §eY=" + plugin.getConfig().getInt("radar.slice_y", 67));

                if (!missing.isEmpty()) {
                    // Missing names are joined with a grey comma between yellow names, so all of
                    // them appear on one chat line.
                    sender.sendMessage("§cFehlend (" + missing.size() + "): §e" + String.join("§7, §e", missing));
                } else {
                    sender.sendMessage("§aAlle Pflicht-.schem vorhanden.");
                }
                return true;
            }

            case "info" -> {

                if (!Permissions.has(sender, "progressiondungeonrw.command.info")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // dungeon.world defaults to "dungeon" here, the same default createworld and
                // generate use, so all three show and act on the same world when the key is
                // absent.
                String worldName = plugin.getConfig().getString("dungeon.world", "dungeon");

                sender.sendMessage("§7--- §eProgressionDungeonRW §7---");
                sender.sendMessage("§7Welt: §e" + worldName);

                int ox = plugin.getConfig().getInt("dungeon.origin.x", 0);
                int oz = plugin.getConfig().getInt("dungeon.origin.z", 0);
                sender.sendMessage("§7Origin (config): §e" + ox + "§7 / §e" + oz);

                // batchPerTick and allow_air are only displayed here. With the keys absent, the
                // summary shows their defaults, 6 and false.
                int batch = plugin.getConfig().getInt("dungeon.paste.batchPerTick", 6);
                sender.sendMessage("§7Paste batch/tick: §e" + batch);

                boolean allowAir = plugin.getConfig().getBoolean("dungeon.allow_air", false);
                sender.sendMessage("§7allow_air: §e" + allowAir);

                sender.sendMessage("§7Plates gespeichert: §e" + plugin.getPlateStore().size());
                sender.sendMessage("§7Instanzen: §e" + plugin.getInstanceRegistry().getInstanceCount());
                sender.sendMessage("§7Instanz-Prefix: §e" + plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_"));

                // This command list repeats sendUsage apart from the extra map hint. Both lists
                // need editing when a subcommand is added.
                sender.sendMessage("§7Commands:");
                sender.sendMessage("§e/pdrw createworld [name]");
                sender.sendMessage("§e/pdrw generate dungeon");
                sender.sendMessage("§e/pdrw give pungeon_plate [player] [amount]");
                sender.sendMessage("§e/pdrw dungeonworld <nummer> remove");
                sender.sendMessage("§e/pdrw portalwall");
                sender.sendMessage("§e/pdrw portalwall removeall");
                sender.sendMessage("§e/pdrw portalwall removehere");
                sender.sendMessage("§e/pdrw map §7(§fRadar-Map geben§7)");
                sender.sendMessage("§e/pdrw setexit");
                sender.sendMessage("§e/pdrw reload");
                sender.sendMessage("§e/pdrw info");
                sender.sendMessage("§e/pdrw coins §7(balance/pouch/add/set)");
                return true;
            }

            case "coins" -> {
                if (!Permissions.has(sender, "progressiondungeonrw.command.coins")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // Checked before any coins subcommand, so even a balance query fails when the
                // currency service is missing or disabled.
                if (plugin.getCurrencyService() == null || !plugin.getCurrencyService().isEnabled()) {
                    sender.sendMessage("§cCoinsystem ist nicht aktiv. (coins.yml / DB prüfen)");
                    return true;
                }

                // A bare "/pdrw coins" from a player shows that player's balance. From the console
                // it points to the balance form that takes a player name.
                if (args.length == 1) {
                    if (sender instanceof Player p) {
                        long bal = plugin.getCurrencyService().getBalance(p.getUniqueId());
                        p.sendMessage("§7Guthaben: §e" + Text.formatAmount(bal));
                        return true;
                    }
                    sender.sendMessage("§cConsole: §e/pdrw coins balance <player>");
                    return true;
                }

                String sub2 = args[1].toLowerCase(Locale.ROOT);

                switch (sub2) {
                    case "balance" -> {
                        // Querying another player needs the admin permission. The sender's own
                        // balance only needs the coins permission checked above.
                        if (args.length >= 3) {
                            if (!Permissions.has(sender, "progressiondungeonrw.command.coins.admin")) {
                                sender.sendMessage("§cKeine Rechte.");
                                return true;
                            }
                            // getPlayerExact only finds an online player by full name, ignoring
                            // case. An offline player cannot be queried, although balances are
                            // looked up by UUID.
                            Player t = Bukkit.getPlayerExact(args[2]);
                            if (t == null) {
                                sender.sendMessage("§cSpieler nicht online: §e" + args[2]);
                                return true;
                            }
                            long bal = plugin.getCurrencyService().getBalance(t.getUniqueId());
                            sender.sendMessage("§7Guthaben von §e" + t.getName() + "§7: §e" + Text.formatAmount(bal));
                            return true;
                        }

                        if (sender instanceof Player p) {
                            long bal = plugin.getCurrencyService().getBalance(p.getUniqueId());
                            p.sendMessage("§7Guthaben: §e" + Text.formatAmount(bal));
                            return true;
                        }

                        sender.sendMessage("§cConsole: §e/pdrw coins balance <player>");
                        return true;
                    }

                    case "pouch" -> {
                        if (!Permissions.has(sender, "progressiondungeonrw.command.coins.admin")) {
                            sender.sendMessage("§cKeine Rechte.");
                            return true;
                        }

                        Player target;
                        if (args.length >= 3) {
                            target = Bukkit.getPlayerExact(args[2]);
                            if (target == null) {
                                sender.sendMessage("§cSpieler nicht online: §e" + args[2]);
                                return true;
                            }
                        } else {
                            if (!(sender instanceof Player p)) {
                                sender.sendMessage("§cConsole: §e/pdrw coins pouch <player> [amount]");
                                return true;
                            }
                            target = p;
                        }

                        // Amount defaults to 1 and is clamped to 1..64. "0" or "-3" give 1, "200"
                        // gives 64, and non-numeric text leaves 1 without an error message.
                        int amount = 1;
                        if (args.length >= 4) {
                            try { amount = Math.max(1, Math.min(64, Integer.parseInt(args[3]))); }
                            catch (NumberFormatException ignored) {}
                        }

                        target.getInventory().addItem(plugin.getCurrencyService().createPouch(amount));
                        sender.sendMessage("§aGegeben: §e" + amount + "x §fMünzbeutel §aan §e" + target.getName());
                        return true;
                    }

                    // add and set share this validation and differ only in the service call below.
                    case "add", "set" -> {
                        if (!Permissions.has(sender, "progressiondungeonrw.command.coins.admin")) {
                            sender.sendMessage("§cKeine Rechte.");
                            return true;
                        }

                        // Both a player name and an amount are required. The player must be
                        // online, because the UUID is taken from the online Player.
                        if (args.length < 4) {
                            sender.sendMessage("§cUsage: §e/pdrw coins " + sub2 + " <player> <amount>");
                            return true;
                        }

                        Player target = Bukkit.getPlayerExact(args[2]);
                        if (target == null) {
                            sender.sendMessage("§cSpieler nicht online: §e" + args[2]);
                            return true;
                        }

                        long amount;
                        // parseLong rejects decimals and values beyond long range, such as "1.5"
                        // or "9999999999999999999", with the invalid-number reply.
                        try { amount = Long.parseLong(args[3]); }
                        catch (NumberFormatException e) { sender.sendMessage("§cUngültige Zahl."); return true; }
                        // Negative values are floored to 0, so "add -5" adds nothing and "set -5"
                        // sets the balance to 0. Values beyond long range are rejected above.
                        if (amount < 0) amount = 0;

                        try {
                            if (sub2.equals("add")) plugin.getCurrencyService().addBalance(target.getUniqueId(), amount);
                            else plugin.getCurrencyService().setBalance(target.getUniqueId(), amount);

                            // The balance is read again after the write, so the reply shows the
                            // stored result rather than the typed amount. "add 10" on a balance of
                            // 5 reports 15.
                            long bal = plugin.getCurrencyService().getBalance(target.getUniqueId());
                            sender.sendMessage("§aOK. Guthaben von §e" + target.getName() + "§a: §e" + Text.formatAmount(bal));
                        } catch (Exception ex) {
                            sender.sendMessage("§cDB-Fehler: §7" + ex.getMessage());
                        }
                        return true;
                    }

                    default -> {
                        sender.sendMessage("§cUsage:");
                        sender.sendMessage("§e/pdrw coins §7(zeigt eigenes Guthaben)");
                        sender.sendMessage("§e/pdrw coins balance [player]");
                        sender.sendMessage("§e/pdrw coins pouch [player] [amount] §7(admin)");
                        sender.sendMessage("§e/pdrw coins add <player> <amount> §7(admin)");
                        sender.sendMessage("§e/pdrw coins set <player> <amount> §7(admin)");
                        return true;
                    }
                }
            }

            case "map" -> {
                // The player check comes before the permission check, so a console sender always
                // gets the players-only reply whatever its permissions.
                if (sender instanceof Player p) {

                    if (!Permissions.has(p, "progressiondungeonrw.command.map")) {
                        p.sendMessage("§cKeine Rechte.");
                        return true;
                    }

                    // A missing radar service is reported in chat instead of causing a null
                    // dereference on the next line.
                    if (plugin.getRadarMapService() == null) {
                        p.sendMessage("§cRadar-System nicht initialisiert.");
                        return true;
                    }
                    plugin.getRadarMapService().giveRadarMap(p);
                    // Default 67 must match the reload summary.
                    p.sendMessage("§aRadar-Karte erhalten. §7Shift+Rechtsklick = Zoom (0-4). §7Slice: §eY=" + plugin.getConfig().getInt("radar.slice_y", 67));
                    return true;
                }
                sender.sendMessage("§cNur Spieler.");
                return true;
            }

            case "setexit" -> {
                if (sender instanceof Player p) {

                    // canSetExit decides here instead of a fixed node string. Tab completion uses
                    // the same check, so the two stay consistent.
                    if (!Permissions.canSetExit(p)) {
                        p.sendMessage("§cKeine Rechte.");
                        return true;
                    }

                    // Refuses an exit inside a dungeon instance world. When the instance service
                    // is null this check is skipped and any location is accepted.
                    if (plugin.getInstanceService() != null && plugin.getInstanceService().isInDungeonWorld(p)) {
                        p.sendMessage("§cDu kannst den Exit nicht in einer Dungeon-Instanzwelt setzen.");
                        return true;
                    }

                    Location loc = p.getLocation();
                    // The full Location is passed to the registry under the player's UUID. The
                    // reply shows only its world name and block coordinates.
                    plugin.getInstanceRegistry().setExit(p.getUniqueId(), loc);
                    p.sendMessage("§aExit gesetzt: §e" + loc.getWorld().getName() + " §7(" + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ() + "§7)");
                    return true;
                }
                sender.sendMessage("§cNur Spieler.");
                return true;
            }

            case "createworld" -> {

                if (!Permissions.has(sender, "progressiondungeonrw.command.createworld")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // The world-name argument is used exactly as typed. A blank or missing config
                // value falls back to "dungeon", the same default used by /pdrw info and /pdrw generate.
                String worldName = (args.length >= 2) ? args[1] : plugin.getConfig().getString("dungeon.world", "dungeon");
                if (worldName == null || worldName.isBlank()) worldName = "dungeon";

                // getWorld only sees loaded worlds. An unloaded world folder with this name is not
                // reported here, and createWorld loads it instead of making a new one.
                if (Bukkit.getWorld(worldName) != null) {
                    sender.sendMessage("§cWelt existiert bereits: §e" + worldName);
                    return true;
                }

                // spawnY feeds both the generator's fixed spawn and the spawn set below, so the
                // two agree. With the key absent, both use Y=64.
                int spawnY = plugin.getConfig().getInt("dungeon.spawn_y", 64);
                // setSize takes the full edge length centred at 0,0 (set below). The default
                // 59,000,000 therefore spans roughly ±29,500,000 blocks on X and Z.
                double border = plugin.getConfig().getDouble("dungeon.border", 59_000_000.0);

                sender.sendMessage("§aErstelle Void-Welt: §e" + worldName);

                // Structures are off and VoidChunkGenerator supplies the chunks, while environment
                // and world type stay NORMAL.
                WorldCreator wc = new WorldCreator(worldName);
                wc.environment(World.Environment.NORMAL);
                wc.type(WorldType.NORMAL);
                wc.generateStructures(false);
                wc.generator(new VoidChunkGenerator(spawnY));

                // createWorld runs synchronously inside the command and can return null, which is
                // handled below.
                World w = wc.createWorld();
                if (w == null) {
                    sender.sendMessage("§cWorldCreator konnte die Welt nicht erstellen.");
                    return true;
                }

                // Storm and thunder are cleared once, at creation. Nothing here keeps the weather
                // clear afterwards.
                w.setStorm(false);
                w.setThundering(false);

                // Centring at 0,0 places the 0.5/0.5 spawn set below in the middle of the border.
                w.getWorldBorder().setCenter(0, 0);
                w.getWorldBorder().setSize(border);

                w.setSpawnLocation(new Location(w, 0.5, spawnY, 0.5));

                sender.sendMessage("§aWelt erstellt: §e" + worldName);
                return true;
            }

            case "generate" -> {

                if (!Permissions.has(sender, "progressiondungeonrw.command.generate")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // Only "generate dungeon" (any case) is accepted, and anything else prints the
                // usage list. The target always comes from dungeon.world, not from a name passed
                // earlier to createworld.
                if (args.length >= 2 && args[1].equalsIgnoreCase("dungeon")) {
                    String worldName = plugin.getConfig().getString("dungeon.world", "dungeon");
                    World world = Bukkit.getWorld(worldName);
                    if (world == null) {
                        sender.sendMessage("§cWelt nicht gefunden: §e" + worldName + " §7(erst /pdrw createworld)");
                        return true;
                    }

                    // A console sender passes null as the player to generateInto.
                    Player p = (sender instanceof Player) ? (Player) sender : null;
                    // A new DungeonGenerator is built for each command. No generator is kept
                    // between calls.
                    DungeonGenerator generator = new DungeonGenerator(plugin);
                    generator.generateInto(world, p);

                    sender.sendMessage("§aDungeon-Generierung gestartet in Welt §e" + worldName + "§a.");
                    return true;
                }

                sendUsage(sender);
                return true;
            }

            case "give" -> {

                if (!Permissions.has(sender, "progressiondungeonrw.command.give")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // Without an item id the general usage list is shown, not the give-specific hint
                // used for an unknown id.
                if (args.length < 2) {
                    sendUsage(sender);
                    return true;
                }

                String itemId = args[1];

                // Both item ids are accepted in any case, but tab completion offers only
                // "pungeon_plate".
                if (!itemId.equalsIgnoreCase("pungeon_plate") && !itemId.equalsIgnoreCase("dungeon_plate")) {
                    sender.sendMessage("§cUnbekanntes Item: §e" + itemId);
                    sender.sendMessage("§7Nutze: §e/pdrw give pungeon_plate [player] [amount]");
                    return true;
                }

                Player target;
                // Target resolution matches coins pouch: a named online player, otherwise the
                // sending player, otherwise a console hint.
                if (args.length >= 3) {
                    target = Bukkit.getPlayerExact(args[2]);
                    if (target == null) {
                        sender.sendMessage("§cSpieler nicht online: §e" + args[2]);
                        return true;
                    }
                } else {
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage("§cConsole: §7/pdrw give pungeon_plate <player> [amount]");
                        return true;
                    }
                    target = p;
                }

                int amount = 1;
                // Same clamp as pouch: the amount ends within 1..64, and "abc" gives 1 without an
                // error message.
                if (args.length >= 4) {
                    try { amount = Math.max(1, Math.min(64, Integer.parseInt(args[3]))); }
                    catch (NumberFormatException ignored) {}
                }

                // What does not fit into the inventory is dropped at the target's feet.
                target.getInventory().addItem(DungeonPlateItem.create(plugin, amount)).values()
                        .forEach(it -> target.getWorld().dropItemNaturally(target.getLocation(), it));

                sender.sendMessage("§aGegeben: §e" + amount + "x §fSteindruckplatte §7(Dungeon Plate) §aan §e" + target.getName());
                return true;
            }

            case "dungeonworld" -> {

                // The single remove permission guards the whole subcommand, including argument
                // checks.
                if (!Permissions.has(sender, "progressiondungeonrw.command.dungeonworld.remove")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // erwartet: /pdrw dungeonworld <nummer> remove
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: §e/pdrw dungeonworld <nummer> remove");
                    return true;
                }

                int id;
                try {
                    // The number must parse as an int. "3a" fails with the invalid-number reply,
                    // and so does a value beyond int range.
                    id = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cUngültige Nummer: §e" + args[1]);
                    return true;
                }

                // "delete" is accepted as an alias for "remove", but tab completion offers only
                // "remove".
                String action = args[2].toLowerCase(Locale.ROOT);
                if (!action.equals("remove") && !action.equals("delete")) {
                    sender.sendMessage("§cUsage: §e/pdrw dungeonworld <nummer> remove");
                    return true;
                }

                // id and sender are both handed over. Failure details are expected in the console,
                // as the message below says.
                boolean ok = plugin.getInstanceService().removeDungeonWorld(id, sender);
                if (ok) {
                    sender.sendMessage("§aDungeon-Welt §e" + id + " §aentfernt.");
                } else {
                    sender.sendMessage("§cKonnte Dungeon-Welt §e" + id + " §cnicht entfernen (siehe Konsole).");
                }
                return true;
            }

            case "portalwall" -> {

                if (!Permissions.has(sender, "progressiondungeonrw.command.portalwall")) {
                    sender.sendMessage("§cKeine Rechte.");
                    return true;
                }

                // The permission check runs first, so a console sender without the node gets the
                // no-permission reply instead of the in-game-only one.
                if (!(sender instanceof Player p)) {
                    sender.sendMessage("§cNur ingame.");
                    return true;
                }

                // /pdrw portalwall removehere  (nächste Wand zur Spielerposition)
                // /pdrw portalwall removeall
                if (args.length >= 2) {
                    // Any other second argument is ignored and the wizard path below runs, so
                    // "/pdrw portalwall foo" behaves like "/pdrw portalwall".
                    String option = args[1].toLowerCase(Locale.ROOT);
                    if (option.equals("removeall")) {
                        // The returned count is echoed, so 0 means no walls existed.
                        int removed = plugin.getFakePortalWallService().removeAllWalls();
                        p.sendMessage("§aPortalwände gelöscht: §e" + removed);
                        return true;
                    }
                    if (option.equals("removehere")) {
                        // The search starts from the player's location. On false, the reply says
                        // no wall was found in the player's world.
                        boolean ok = plugin.getFakePortalWallService().removeNearestWall(p.getLocation());
                        if (ok) {
                            p.sendMessage("§aNächste Portalwand gelöscht.");
                        } else {
                            p.sendMessage("§cKeine Portalwand in deiner Welt gefunden.");
                        }
                        return true;
                    }
                }

                // Start Wizard: Player should be standing on a dungeon plate OR look directly at it.
                Block plate = p.getLocation().getBlock();
                // The block at the player's feet is tried first. It counts only when it is a stone
                // pressure plate and the plate store also recognises it.
                if (plate.getType() != Material.STONE_PRESSURE_PLATE || !plugin.getPlateStore().isDungeonPlate(plate)) {
                    // getTargetBlockExact looks at most 6 blocks along the line of sight and
                    // returns null when nothing is hit, which the null check below covers.
                    Block target = p.getTargetBlockExact(6);
                    if (target == null || target.getType() != Material.STONE_PRESSURE_PLATE || !plugin.getPlateStore().isDungeonPlate(target)) {
                        p.sendMessage("§cStell dich auf eine Dungeon-Platte (oder schau sie an) und nutze: §e/pdrw portalwall");
                        return true;
                    }
                    plate = target;
                }

                // The wizard receives the plate block, whether it was found at the player's feet
                // or by looking at it.
                plugin.getPortalWallWizard().start(p, plate);
                return true;
            }

            default -> {
                sendUsage(sender);
                return true;
            }
        }
    }

    /**
     * Each branch matches the argument count and first word, and returns an empty list when the
     * sender lacks the matching permission, so hidden subcommands are not suggested. An empty list
     * instead of null also stops Bukkit from falling back to its default player-name completion.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {

        // First-word options use the same checks as onCommand: map, setexit and portalwall are
        // offered only to players, and every entry needs its own permission.
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            if (Permissions.has(sender, "progressiondungeonrw.command.info")) opts.add("info");
            if (Permissions.has(sender, "progressiondungeonrw.command.coins")) opts.add("coins");
            if (sender instanceof Player && Permissions.has(sender, "progressiondungeonrw.command.map")) opts.add("map");

            if (sender instanceof Player && Permissions.canSetExit(sender)) opts.add("setexit");
            if (Permissions.has(sender, "progressiondungeonrw.command.reload")) opts.add("reload");
            if (Permissions.has(sender, "progressiondungeonrw.command.createworld")) opts.add("createworld");
            if (Permissions.has(sender, "progressiondungeonrw.command.generate")) opts.add("generate");
            if (Permissions.has(sender, "progressiondungeonrw.command.give")) opts.add("give");
            if (Permissions.has(sender, "progressiondungeonrw.command.dungeonworld.remove")) opts.add("dungeonworld");
            if (sender instanceof Player && Permissions.has(sender, "progressiondungeonrw.command.portalwall")) opts.add("portalwall");

            return prefix(args[0], opts);
        }

        // balance is offered to anyone who reaches this point. pouch, add and set also need the
        // admin permission, as they do in onCommand.
        if (args.length == 2 && args[0].equalsIgnoreCase("coins")) {
            List<String> opts = new ArrayList<>();
            opts.add("balance");
            if (Permissions.has(sender, "progressiondungeonrw.command.coins.admin")) {
                opts.add("pouch");
                opts.add("add");
                opts.add("set");
            }
            return prefix(args[1], opts);
        }

        // Player names for the third word need the admin permission even after balance, because
        // querying another player's balance needs it in onCommand.
        if (args.length == 3 && args[0].equalsIgnoreCase("coins")
                && List.of("balance", "pouch", "add", "set").contains(args[1].toLowerCase(Locale.ROOT))) {

            if (!Permissions.has(sender, "progressiondungeonrw.command.coins.admin")) {
                return Collections.emptyList();
            }

            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return prefix(args[2], names);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("generate")) {
            if (!Permissions.has(sender, "progressiondungeonrw.command.generate")) return Collections.emptyList();
            return prefix(args[1], List.of("dungeon"));
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            if (!Permissions.has(sender, "progressiondungeonrw.command.give")) return Collections.emptyList();
            return prefix(args[1], List.of("pungeon_plate"));
        }

        // The action is the third word, so nothing is offered for the number in the second.
        if (args.length == 3 && args[0].equalsIgnoreCase("dungeonworld")) {
            if (!Permissions.has(sender, "progressiondungeonrw.command.dungeonworld.remove")) return Collections.emptyList();
            return prefix(args[2], List.of("remove"));
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("portalwall")) {
            if (!Permissions.has(sender, "progressiondungeonrw.command.portalwall")) return Collections.emptyList();
            return prefix(args[1], List.of("removeall", "removehere"));
        }

        return Collections.emptyList();
    }

    /**
     * Shared by an empty command, an unknown subcommand, a malformed generate and a give without
     * an item id.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§cUsage:");
        sender.sendMessage("§e/pdrw createworld [name]");
        sender.sendMessage("§e/pdrw generate dungeon");
        sender.sendMessage("§e/pdrw give pungeon_plate [player] [amount]");
        sender.sendMessage("§e/pdrw dungeonworld <nummer> remove");
        sender.sendMessage("§e/pdrw portalwall");
        sender.sendMessage("§e/pdrw portalwall removeall");
        sender.sendMessage("§e/pdrw portalwall removehere");
        sender.sendMessage("§e/pdrw map");
        sender.sendMessage("§e/pdrw setexit");
        sender.sendMessage("§e/pdrw reload");
        sender.sendMessage("§e/pdrw info");
        sender.sendMessage("§e/pdrw coins §7(balance/pouch/add/set)");
    }

    /**
     * Lowercases the typed text and keeps each option that starts with it, in the given order.
     * "Re" becomes "re" and keeps "reload". A null input counts as empty and keeps every option.
     */
    private List<String> prefix(String in, List<String> options) {
        String s = (in == null) ? "" : in.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.startsWith(s)) out.add(o);
        }
        return out;
    }

    /**
     * Void-Generator:
     *  - erzeugt absolut keine Blöcke
     *  - fester Spawn bei X=0.5, Z=0.5 auf der übergebenen Höhe (spawnY)
     */
    public static final class VoidChunkGenerator extends ChunkGenerator {
        /**
         * Used only for the fixed spawn location. The generator itself places no blocks at this
         * height.
         */
        private final int spawnY;

        public VoidChunkGenerator(int spawnY) {
            this.spawnY = spawnY;
        }

        /**
         * The random argument is not used, so every world built with the same spawnY reports the
         * same spawn.
         */
        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            // This must agree with the spawn location set in createworld, so the world
            // spawn stays at the same centred block.
            return new Location(world, 0.5, spawnY, 0.5);
        }

        /**
         * Uses the deprecated BiomeGrid overload. The ChunkData is returned without any block set,
         * so each generated chunk is empty.
         */
        @SuppressWarnings("deprecation")
        @Override
        public ChunkData generateChunkData(World world, Random random, int chunkX, int chunkZ, BiomeGrid biome) {
            // createChunkData starts with no blocks set, which is why nothing else needs clearing.
            ChunkData data = createChunkData(world);

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Biome für den ganzen Chunk auf PLAINS setzen
                    biome.setBiome(x, z, Biome.PLAINS);
                }
            }

            return data;
        }
    }
}
