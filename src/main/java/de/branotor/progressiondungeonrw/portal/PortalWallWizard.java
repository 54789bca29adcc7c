/*
 * Runs a three-question chat dialogue per player that ends in a call to the wall service with the
 * collected settings. start opens a session at step 0 for the plate's block location. onChat
 * catches that player's next chat lines on the async chat thread, cancels them and passes each to
 * handle on the main server thread. handle moves the session from direction (step 0) to size (1)
 * to distance (2). A bad answer repeats the current step, and the third valid answer places the
 * wall and ends the session.
 */
package de.branotor.progressiondungeonrw.portal;

import de.branotor.progressiondungeonrw.Main;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Chat-based wizard:
 *   1) Richtung
 *   2) Wandgröße (z.B. 5x5)
 *   3) Abstand in Blöcken (Zahl)
 */
public final class PortalWallWizard implements Listener {

    /**
     * Matched after spaces are stripped and the text is lowercased, so "5 X 5" becomes "5x5"; each
     * side allows one to three digits.
     */
    private static final Pattern SIZE = Pattern.compile("^(\\d{1,3})\\s*[xX]\\s*(\\d{1,3})$");

    private final Main plugin;
    private final FakePortalWallService service;

    /**
     * One session per player UUID; a session lives from start until a wall is placed. Read on the
     * async chat thread, written on the main thread.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public PortalWallWizard(Main plugin, FakePortalWallService service) {
        this.plugin = plugin;
        this.service = service;
    }

    public void start(Player p, Block plateBlock) {
        // Replaces any earlier session for the player, so calling start again restarts at the
        // direction question.
        sessions.put(p.getUniqueId(), new Session(plateBlock.getLocation()));
        p.sendMessage("§7[§dPortal§7] Richtung? §eNorden/Süden/Osten/Westen §7(oder N/S/O/W)");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        Session s = sessions.get(p.getUniqueId());
        if (s == null) return;

        String msg = PlainTextComponentSerializer.plainText().serialize(e.message()).trim();
        // Cancelling keeps the answer out of public chat; with ignoreCancelled, chat that another
        // listener already cancelled never reaches the wizard.
        e.setCancelled(true);

        // Sessions and the service are touched only on the main thread; the task captures the
        // session seen now so handle can tell whether it went stale.
        plugin.getServer().getScheduler().runTask(plugin, () -> handle(p, s, msg));
    }

    private void handle(Player p, Session s, String msgRaw) {
        // An answer read before its session was finished or replaced is dropped.
        if (sessions.get(p.getUniqueId()) != s) return;
        // Locale.ROOT keeps lowercasing independent of the server locale, so "SÜDEN" becomes
        // "süden" for parseDir.
        String msg = msgRaw.toLowerCase(Locale.ROOT).replace(" ", "");

        switch (s.step) {
            case 0 -> {
                BlockFace dir = parseDir(msg);
                if (dir == null) {
                    p.sendMessage("§cUngültig. Nutz: Norden/Süden/Osten/Westen (oder N/S/O/W).");
                    return;
                }
                s.dir = dir;
                s.step = 1;
                p.sendMessage("§7[§dPortal§7] Größe? §e<breite>x<höhe> §7(z.B. §e5x5§7)");
            }
            case 1 -> {
                Matcher m = SIZE.matcher(msg);
                if (!m.matches()) {
                    p.sendMessage("§cUngültig. Format: §e5x5");
                    return;
                }
                // Three digits can pass the limit, so for example "100x0" yields width 64 and
                // height 1.
                s.width = clamp(Integer.parseInt(m.group(1)), 1, 64);
                s.height = clamp(Integer.parseInt(m.group(2)), 1, 64);
                s.step = 2;
                p.sendMessage("§7[§dPortal§7] Abstand von der Platte? §eZahl §7(z.B. §e5§7)");
            }
            case 2 -> {
                int d;
                try {
                    // Zero or negative input parses and is then raised to 1; text such as "abc" or
                    // a number beyond int range throws, and the step repeats.
                    d = Integer.parseInt(msg);
                } catch (NumberFormatException ex) {
                    p.sendMessage("§cUngültig. Gib eine Zahl ein.");
                    return;
                }
                s.distance = clamp(d, 1, 64);

                service.placeWall(s.plateLoc, s.dir, s.width, s.height, s.distance);
                p.sendMessage("§aFake-Portal-Wand gesetzt. §7(kein Teleport, kein Portal-Effekt)");

                // Once the session is removed, onChat returns early for this player, so their
                // later chat is no longer cancelled.
                sessions.remove(p.getUniqueId());
            }
        }
    }

    private static BlockFace parseDir(String msg) {
        return switch (msg) {
            // Accepts German and English names and initials; "o" and "e" both mean east, and any
            // other text returns null so step 0 is asked again.
            case "n", "nord", "norden", "north" -> BlockFace.NORTH;
            case "s", "sued", "süd", "sueden", "süden", "south" -> BlockFace.SOUTH;
            case "o", "ost", "osten", "e", "east" -> BlockFace.EAST;
            case "w", "west", "westen" -> BlockFace.WEST;
            default -> null;
        };
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static final class Session {
        final Location plateLoc;
        int step = 0;
        BlockFace dir;
        int width;
        int height;
        int distance;

        Session(Location plateLoc) {
            this.plateLoc = plateLoc;
        }
    }
}
