/*
 * Runs party-based dungeon starts and exits for a Bukkit server. When a leader stands on the
 * dungeon plate, they get clickable mode buttons and the instance world starts preparing early. If
 * the leader picks a mode before the timeout, a PartySession is created, party tokens are handed
 * out, and a one-second countdown runs alongside world preparation. The teleport happens only when
 * both the countdown and the world are done, and the session then turns into a PartyRun keyed by
 * world name. Participants then click the exit gold block to mark themselves ready. Aborts strip
 * the tokens and schedule deletion of the instance world.
 */
package de.branotor.progressiondungeonrw.party;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.instance.DungeonInstanceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * All party state lives in four in-memory maps, keyed by leader UUID or by world name. A leader
 * can hold at most one running start, which both promptPartyChoice and selectMode check against
 * byLeader.
 */
public final class DungeonPartyService {

    private final Main plugin;
    private final DungeonInstanceService instanceService;
    private final PartyTokenItem tokenItem;

    // Leader -> letzter Zeitstempel der Party-Auswahl-Nachricht
    private final Map<UUID, Long> pendingPrompt = new HashMap<>();
    // Leader -> laufende Party-Session
    private final Map<UUID, PartySession> byLeader = new HashMap<>();

    // optional: Prewarm – Leader bekommt Target sobald Welt fertig ist
    private final Map<UUID, Location> preparedTarget = new HashMap<>();

    // worldName -> Party-Run (für Ausgangsplatte)
    private final Map<String, PartyRun> runByWorld = new HashMap<>();

    public DungeonPartyService(Main plugin, DungeonInstanceService instanceService) {
        this.plugin = plugin;
        this.instanceService = instanceService;
        // One token helper per service, used both to create tokens and to recognise them later by
        // their embedded party id.
        this.tokenItem = new PartyTokenItem(plugin);
    }

    public PartyTokenItem tokenItem() {
        return tokenItem;
    }

    public boolean isEnabled() {
        // Read from the config on every call rather than cached, and true when the key is absent.
        return plugin.getConfig().getBoolean("party.enabled", true);
    }

    /**
     * Party-Größe des laufenden Party-Runs in dieser Welt (1..10), sonst 1.
     */
    public int getPartySizeForWorld(String worldName) {
        // Clamped to 1..10, so a mode of size 0 yields 1 and a size of 12 yields 10. A null or
        // blank name, or a world without a registered run, also yields 1.
        if (worldName == null || worldName.isBlank()) return 1;

        PartyRun run = runByWorld.get(worldName);
        if (run == null || run.mode == null) return 1;

        int size = run.mode.size();
        if (size < 1) size = 1;
        if (size > 10) size = 10;
        return size;
    }

    /**
     * Wird vom Dungeon-Platten-Listener aufgerufen.
     */
    public void promptPartyChoice(Player leader) {
        // This branch skips prompting, tokens and countdown entirely and sends the player straight
        // in.
        if (!isEnabled()) {
            // Party deaktiviert -> direkt rein
            instanceService.enterDungeon(leader);
            return;
        }
        if (leader == null || !leader.isOnline()) return;

        // Blocks a second prompt while a session for this leader is still counting down or waiting
        // for its world.
        if (byLeader.containsKey(leader.getUniqueId())) {
            leader.sendMessage("§cDu hast bereits einen Dungeon-Start laufen.");
            return;
        }

        // schon Welt vorbereiten
        prewarmDungeon(leader);

        // Overwriting the stamp on each prompt restarts the selection window that selectMode
        // checks against party.prompt_timeout_ms.
        pendingPrompt.put(leader.getUniqueId(), System.currentTimeMillis());

        // kurze Frage + klickbare Buttons
        Component header = Component.text("Möchtest du ", NamedTextColor.GRAY);

        // Modi als Aufzählung "a, b ... oder z?"
        PartyMode[] modes = PartyMode.values();
        // Builds the list "first, second oder last?". With three modes, the first is appended
        // bare, the middle one after ", " and the last after " oder ". With a single mode, only
        // the i == 0 branch runs, so no " oder " appears.
        for (int i = 0; i < modes.length; i++) {
            PartyMode m = modes[i];
            if (i == 0) {
                header = header.append(Component.text(pretty(m), NamedTextColor.GOLD));
            } else if (i == modes.length - 1) {
                header = header.append(Component.text(" oder ", NamedTextColor.GRAY))
                        .append(Component.text(pretty(m), NamedTextColor.GOLD));
            } else {
                header = header.append(Component.text(", ", NamedTextColor.GRAY))
                        .append(Component.text(pretty(m), NamedTextColor.GOLD));
            }
        }
        header = header.append(Component.text("?", NamedTextColor.GRAY));

        leader.sendMessage(header);

        // One button per mode, each running /pdrwparty with the lowercase mode name when clicked.
        for (PartyMode m : PartyMode.values()) {
            leader.sendMessage(button(m));
        }
    }

    /**
     * Skips the request once a target is already stored for this leader. Otherwise the finished
     * target is kept in preparedTarget so selectMode can use it immediately.
     */
    private void prewarmDungeon(Player leader) {
        UUID u = leader.getUniqueId();
        if (preparedTarget.containsKey(u)) return;

        instanceService.ensureDungeonReady(leader, target -> {
            preparedTarget.put(u, target);
            // The leader may have gone offline between the request and the callback; the target is
            // stored either way.
            if (leader.isOnline()) {
                leader.sendMessage("§aDungeon bereit. §7Wähle jetzt: §e" + modesSlash() + "§7.");
            }
        });
    }

    /**
     * Joins every mode's display text with " / " for the ready message.
     */
    private static String modesSlash() {
        var j = new StringJoiner(" / ");
        for (PartyMode m : PartyMode.values()) j.add(pretty(m));
        return j.toString();
    }

    /**
     * Wird vom /pdrwparty Command aufgerufen.
     */
    public void selectMode(Player leader, PartyMode mode) {
        // With parties disabled, a mode selection behaves exactly like stepping on the plate.
        if (!isEnabled()) {
            instanceService.enterDungeon(leader);
            return;
        }
        if (leader == null || mode == null) return;

        UUID u = leader.getUniqueId();

        // A stamp of 0 means no prompt was recorded. For example, a prompt at 1000 ms and a
        // selection at 17000 ms give 16000 ms, which exceeds the default of 15000 ms, so the
        // selection counts as expired.
        long now = System.currentTimeMillis();
        long t = pendingPrompt.getOrDefault(u, 0L);
        long maxMs = plugin.getConfig().getLong("party.prompt_timeout_ms", 15000L);
        if (t == 0L || (now - t) > maxMs) {
            leader.sendMessage("§cAuswahl abgelaufen. Stell dich nochmal auf die Dungeon-Platte.");
            pendingPrompt.remove(u);
            return;
        }
        // The prompt is consumed here, so each prompt allows at most one selection.
        pendingPrompt.remove(u);

        if (byLeader.containsKey(u)) {
            leader.sendMessage("§cDu hast bereits einen Dungeon-Start laufen.");
            return;
        }

        // A fresh random id binds the tokens to this session. Teleport, token consumption and
        // abort cleanup all match tokens by this id.
        UUID partyId = UUID.randomUUID();

        // Session anlegen
        PartySession session = new PartySession(partyId, u, mode, countdownSeconds(mode));
        // reservierte Instanz-ID direkt übernehmen
        session.instanceId = instanceService.getOrCreateInstanceId(u);

        // falls schon vorbereitet (prewarm), dann sofort Target
        Location pre = preparedTarget.get(u);
        // A prewarmed target is reused only while its world is still loaded; otherwise the session
        // waits for the callback below.
        if (pre != null && pre.getWorld() != null) {
            session.worldReady = true;
            session.target = pre;
        }

        // Registered before the callbacks are created, so their identity checks and cancelSession
        // can find it.
        byLeader.put(u, session);

        // Marken geben
        // Leader-Marke
        tokenItem.giveOrDrop(leader, tokenItem.create(mode, PartyTokenRole.LEADER, partyId, u, 1));
        // Member-Marken im Inventar (damit man Mitspieler geben kann)
        int need = Math.max(0, mode.size() - 1);
        // Member tokens go to the leader as one stack of size-1 to hand out. For example, size 4
        // gives a stack of 3, while a size-1 mode gets only the leader token.
        if (need > 0) {
            tokenItem.giveOrDrop(leader, tokenItem.create(mode, PartyTokenRole.MEMBER, partyId, u, need));
        }
        leader.sendMessage("§a" + pretty(mode) + " gestartet. §7Gib die Marke(n) an deine Mitspieler.");

        // Dungeon vorbereiten
        instanceService.ensureDungeonReady(leader, target -> {
            // The callback may arrive after this session was cancelled or replaced. The reference
            // comparison makes a stale callback do nothing.
            PartySession s = byLeader.get(u);
            if (s != session) return;

            s.worldReady = true;
            s.target = target;
            preparedTarget.put(u, target);

            // falls Countdown schon durch ist, direkt teleport
            if (s.countdownFinished && !s.teleported) {
                // The countdown ran out first, so the world callback is the one that triggers the
                // teleport.
                doTeleport(s);
            }
        });

        // Countdown starten
        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A leader who logged off aborts the start, with the console as actor and no message
            // sent.
            if (!leader.isOnline()) {
                cancelSession(u, null);
                return;
            }

            // The timer first fires after 20 ticks and then every 20 ticks, so each run is one
            // second. With 20 seconds, the runs see 19 down to 0, and the run that reaches 0
            // finishes.
            session.secondsLeft--;
            if (session.secondsLeft <= 0) {
                session.countdownFinished = true;
                if (session.task != null) {
                    session.task.cancel();
                    session.task = null;
                }

                // When the world is not yet ready, the ensureDungeonReady callback teleports later
                // because countdownFinished is now set.
                if (!session.worldReady) {
                    leader.sendMessage("§eDungeon ist noch nicht fertig... teleport folgt sofort, sobald bereit.");
                    return;
                }
                if (!session.teleported) {
                    doTeleport(session);
                }
                return;
            }

            // With 20 seconds, messages appear at 15, 10, 5, 4, 3, 2 and 1.
            if (session.secondsLeft <= 5 || (session.secondsLeft % 5 == 0)) {
                leader.sendMessage("§7Teleport in §e" + session.secondsLeft + "§7...");
            }
        }, 20L, 20L);
    }

    /**
     * Reached from either the countdown or the world-ready callback, whichever finishes last. The
     * guards below make a second arrival, or an arrival for a session that is no longer
     * registered, return early.
     */
    private void doTeleport(PartySession session) {
        UUID leaderUuid = session.leaderUuid;
        // war Session noch aktiv?
        if (byLeader.get(leaderUuid) != session) return;

        Player leader = Bukkit.getPlayer(leaderUuid);
        if (leader == null || !leader.isOnline()) {
            cancelSession(leaderUuid, null);
            return;
        }

        if (session.teleported) return;
        // Without a loaded target world, the whole start is aborted, including token removal and
        // world deletion.
        if (session.target == null || session.target.getWorld() == null) {
            leader.sendMessage("§cDungeon-Target fehlt. Abbruch.");
            cancelSession(leaderUuid, leader);
            return;
        }

        // Task stoppen, damit es nicht nochmal triggert
        if (session.task != null) {
            // Prevents the countdown from re-entering while members are gathered and teleported.
            session.task.cancel();
            session.task = null;
        }

        // Mitglieder in der Nähe mit Member-Marke dieser Party sammeln
        List<Player> members = new ArrayList<>();
        // The leader counts toward the mode size, so only size-1 members are required.
        int need = Math.max(0, session.mode.size() - 1);

        // The radius is clamped to 0..128 with a default of 20. Squared distances are compared, so
        // radius 20 means 400. A radius of 0 disables the distance check, but members must still
        // be in the leader's world.
        int joinRadius = Math.max(0, Math.min(128, plugin.getConfig().getInt("party.join_radius_blocks", 20)));
        if (need > 0) {
            World lw = leader.getWorld();
            Location ll = leader.getLocation();

            // Online players are scanned in server order, and the scan stops once enough members
            // are found. Further token holders are not taken along and keep their tokens.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getUniqueId().equals(leaderUuid)) continue;
                if (p.getWorld() != lw) continue;
                if (joinRadius > 0 && ll.distanceSquared(p.getLocation()) > joinRadius * joinRadius) continue;

                if (tokenItem.hasToken(p, session.partyId, PartyTokenRole.MEMBER)) {
                    members.add(p);
                    if (members.size() >= need) break;
                }
            }
        }

        // Too few members cancels the whole session: tokens are removed from everyone and the
        // prepared world is scheduled for deletion.
        if (members.size() < need) {
            leader.sendMessage("§cNicht genug Mitspieler mit Marke in der Nähe. Benötigt: §e" + need + "§c.");
            cancelSession(leaderUuid, leader);
            return;
        }

        // Marken konsumieren
        session.teleported = true;
        // teleported is set before consumption and teleport, so any later entry into doTeleport
        // returns early.
        tokenItem.consumeOne(leader, session.partyId, PartyTokenRole.LEADER);
        for (Player m : members) {
            tokenItem.consumeOne(m, session.partyId, PartyTokenRole.MEMBER);
        }

        // Leader + Mitglieder gemeinsam ins Ziel
        List<Player> all = new ArrayList<>();
        all.add(leader);
        all.addAll(members);

        // Party-Run registrieren (Ausgangsplatte)
        String worldName = session.target.getWorld().getName();
        // Only worlds named with the configured instance prefix get a PartyRun. Other worlds keep
        // the default exit behaviour in handleExitClick.
        Integer instanceId = parseInstanceId(worldName);
        if (instanceId != null) {
            PartyRun run = new PartyRun(session.partyId, session.mode, session.leaderUuid, instanceId, worldName);
            for (Player p : all) {
                run.participants.add(p.getUniqueId());
            }
            // Keyed by world name, so a new run in the same world replaces the old one.
            runByWorld.put(worldName, run);
        }

        instanceService.teleportGroupIntoDungeon(all, session.target);

        leader.sendMessage("§aTeleportiert: §f" + pretty(session.mode) + "§a.");
        for (Player m : members) {
            m.sendMessage("§aTeleportiert: §f" + pretty(session.mode) + "§a (Leader: §e" + leader.getName() + "§a).");
        }

        // Session beenden, prepared entfernen
        byLeader.remove(leaderUuid);
        // Dropping the prepared target makes the next prompt prepare a new world instead of
        // reusing the one just entered.
        preparedTarget.remove(leaderUuid);
    }

    /**
     * Does nothing if no session is registered. Removing the session from the map first makes
     * pending world callbacks and doTeleport treat it as gone. A null leader sends no message and
     * uses the console as the deleting actor.
     */
    public void cancelSession(UUID leaderUuid, Player leader) {
        PartySession s = byLeader.remove(leaderUuid);
        if (s == null) return;

        if (s.task != null) {
            s.task.cancel();
            s.task = null;
        }

        // Abbruch-Cleanup: Marken entfernen + Welt löschen (dungeon_instance_X)
        CommandSender actor = (leader != null) ? leader : Bukkit.getConsoleSender();
        cleanupAbort(s, actor);

        preparedTarget.remove(leaderUuid);

        if (leader != null) {
            leader.sendMessage("§7Dungeon-Start abgebrochen. §8(Marken entfernt, Welt gelöscht)");
        }
    }

    /**
     * Every online player's inventory is stripped of this party's tokens. Dropped tokens are
     * searched only in the worlds of players who actually lost tokens here.
     */
    private void cleanupAbort(PartySession session, CommandSender actor) {
        if (session == null) return;

        // 1) Marken entfernen (Inventar + gedroppte Marken)
        Set<World> worldsToScan = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            int removed = removePartyTokensFromPlayer(p, session.partyId);
            if (removed > 0 && p.getWorld() != null) {
                worldsToScan.add(p.getWorld());
            }
        }
        for (World w : worldsToScan) {
            removeDroppedPartyTokens(w, session.partyId);
        }

        // 2) Instanz-Welt löschen (wenn wir eine ID kennen)
        int instanceId = session.instanceId;
        // The instance id defaults to -1. In that case, the id is recovered from the target
        // world's name when that name carries the instance prefix.
        if (instanceId <= 0 && session.target != null && session.target.getWorld() != null) {
            Integer parsed = parseInstanceId(session.target.getWorld().getName());
            if (parsed != null) instanceId = parsed;
        }
        // With no positive id known, no world deletion is scheduled.
        if (instanceId > 0) {
            scheduleAbortWorldCleanup(instanceId, actor);
        }
    }

    /**
     * Each inventory section has its own try block, so a failure in one does not stop the others.
     * Each modified array is written back with the matching setter. The return value counts items,
     * not stacks.
     */
    private int removePartyTokensFromPlayer(Player p, UUID partyId) {
        if (p == null || partyId == null) return 0;
        PlayerInventory inv = p.getInventory();

        int removed = 0;
        try {
            var arr = inv.getStorageContents();
            removed += removePartyTokensFromArray(arr, partyId);
            inv.setStorageContents(arr);
        } catch (Throwable ignored) {
        }
        try {
            var arr = inv.getArmorContents();
            removed += removePartyTokensFromArray(arr, partyId);
            inv.setArmorContents(arr);
        } catch (Throwable ignored) {
        }
        try {
            var arr = inv.getExtraContents();
            removed += removePartyTokensFromArray(arr, partyId);
            inv.setExtraContents(arr);
        } catch (Throwable ignored) {
        }
        return removed;
    }

    private int removePartyTokensFromArray(ItemStack[] arr, UUID partyId) {
        if (arr == null || partyId == null) return 0;
        int removed = 0;
        for (int i = 0; i < arr.length; i++) {
            ItemStack it = arr[i];
            PartyTokenItem.PartyTokenData d = tokenItem.read(it);
            if (d != null && partyId.equals(d.partyId())) {
                // Counts the whole stack, at least 1, so a stack of 3 tokens adds 3.
                removed += Math.max(1, it.getAmount());
                arr[i] = null;
            }
        }
        return removed;
    }

    /**
     * Removes matching ground item entities in one world, and swallows any exception raised during
     * the scan.
     */
    private void removeDroppedPartyTokens(World w, UUID partyId) {
        if (w == null || partyId == null) return;
        try {
            for (Item ent : w.getEntitiesByClass(Item.class)) {
                ItemStack st = ent.getItemStack();
                PartyTokenItem.PartyTokenData d = tokenItem.read(st);
                if (d == null) continue;
                if (!partyId.equals(d.partyId())) continue;
                ent.remove();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Polls once per second, starting one tick later. Deletion runs as soon as the world is loaded
     * or its folder exists, or on the thirtieth run regardless. This covers worlds still being
     * created when the abort happens.
     */
    private void scheduleAbortWorldCleanup(int instanceId, CommandSender actor) {
        if (instanceId <= 0) return;
        String worldName = instanceService.worldName(instanceId);

        // Warten bis Welt geladen oder Ordner vorhanden ist (max. 30 Versuche), dann löschen.
        new BukkitRunnable() {
            int tries = 0;

            @Override
            public void run() {
                tries++;
                World w = Bukkit.getWorld(worldName);
                File folder = new File(Bukkit.getWorldContainer(), worldName);
                // cancel() comes first so the task never repeats, even if removal throws.
                if (w != null || folder.exists() || tries >= 30) {
                    cancel();
                    try {
                        instanceService.removeDungeonWorld(instanceId, actor);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 20L);
    }


    // ---------------------------------------------------------------------
    // Party Ausgangsplatte / Ready / Reset
    // ---------------------------------------------------------------------

    /**
     * @return true wenn wir die Ausgangs-Logik übernommen haben (Standard-Goldblock-Verhalten blocken)
     */
    public boolean handleExitClick(Player p, Block goldBlock, BlockFace clickedFace) {
        // Returning false lets the caller apply its normal gold-block behaviour.
        if (p == null || !p.isOnline() || p.getWorld() == null) return false;
        String worldName = p.getWorld().getName();
        PartyRun run = runByWorld.get(worldName);
        if (run == null) return false; // Normale instances: default exit-block behavior

        UUID u = p.getUniqueId();
        // Non-participants in a party world are swallowed with true, so the default exit cannot be
        // used there by spectators.
        if (!run.participants.contains(u)) {
            // Zuschauer: ignorieren
            return true;
        }

        // Goldblock-Location merken
        if (goldBlock != null && run.goldBlockLoc == null) {
            // Only the first clicked gold block is remembered for the run.
            run.goldBlockLoc = goldBlock.getLocation();
        }

        // mark ready
        if (run.exitClicked.add(u)) {
            // Set.add returns false for a repeat click, so the ready count rises once per
            // participant.
            broadcast(run, "§e" + p.getName() + " §7ist bereit. §8(§e" + run.exitClicked.size() + "§7/§e" + run.participants.size() + "§8) §7Bereit: §a" + clickedNames(run));
        } else {
            p.sendMessage("§7Du bist schon bereit. §8(§e" + run.exitClicked.size() + "§7/§e" + run.participants.size() + "§8)");
        }

        // Ready-Schild finden/erstellen und anzeigen
        updateReadySign(run, p, goldBlock, clickedFace);

        // Wenn alle bereit sind -> Teleport raus
        if (run.exitClicked.size() >= run.participants.size()) {
            // Every registered participant must have clicked, including anyone now offline, but
            // only online participants are handed over for the exit.
            broadcast(run, "§aAlle bereit. §7Dungeon wird verlassen...");
            List<Player> online = new ArrayList<>();
            for (UUID id : run.participants) {
                Player pl = Bukkit.getPlayer(id);
                if (pl != null && pl.isOnline()) online.add(pl);
            }
            // After the exit, the run is dropped, so later clicks in that world fall back to the
            // default behaviour.
            instanceService.exitPartyAndDeleteDungeon(online, run.instanceId, run.leaderUuid);

            // cleanup run
            runByWorld.remove(run.worldName);
        }

        return true;
    }

    private String clickedNames(PartyRun run) {
        List<String> names = new ArrayList<>();
        for (UUID id : run.exitClicked) {
            Player p = Bukkit.getPlayer(id);
            // Offline players are shown by the first six characters of their UUID.
            names.add(p != null ? p.getName() : id.toString().substring(0, 6));
        }
        return String.join("§7, §a", names);
    }

    /**
     * Sends only to participants who are currently online.
     */
    private void broadcast(PartyRun run, String msg) {
        for (UUID id : run.participants) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) {
                p.sendMessage(msg);
            }
        }
    }

    /**
     * A remembered sign is reused while its block is still a sign. Otherwise a new spot is
     * searched next to the gold block and the location is remembered.
     */
    private void updateReadySign(PartyRun run, Player clicker, Block goldBlock, BlockFace clickedFace) {
        if (run == null || goldBlock == null) return;

        if (run.signLoc != null) {
            Block sb = run.signLoc.getBlock();
            if (isAnySign(sb.getType())) {
                writeSign(sb, run.exitClicked.size(), run.participants.size());
                return;
            }
            // gemerktes Schild existiert nicht mehr
            run.signLoc = null;
        }

        // Schild erstellen: bevorzugt in Blickrichtung vom Goldblock, sonst an irgendeiner freien Seite.
        BlockFace face = normalizeFace(clickedFace, clicker);
        // findSignSpot returns either an air block or a top block it has already turned into a
        // standing sign.
        Block signSpot = findSignSpot(goldBlock, face);
        if (signSpot == null) return;

        // Wenn leerer Platz: Wall-Sign setzen
        if (signSpot.getType().isAir()) {
            // Physics is off so the new sign is not broken before its facing and text are set.
            signSpot.setType(Material.OAK_WALL_SIGN, false);
            BlockData bd = signSpot.getBlockData();
            if (bd instanceof WallSign ws) {
                // Facing away from the gold block, on whichever side the spot was found.
                ws.setFacing(goldBlock.getFace(signSpot));
                // Written back without physics, like the placement.
                signSpot.setBlockData(ws, false);
            }
            run.signLoc = signSpot.getLocation();
            writeSign(signSpot, run.exitClicked.size(), run.participants.size());
            return;
        }

        // Wenn schon ein Schild da ist: dort einfach updaten
        if (signSpot.getType().name().endsWith("_SIGN") || signSpot.getType().name().endsWith("_WALL_SIGN")) {
            // This branch also catches the standing sign that findSignSpot placed on top of the
            // gold block.
            run.signLoc = signSpot.getLocation();
            writeSign(signSpot, run.exitClicked.size(), run.participants.size());
        }
    }

    /**
     * Only the four horizontal faces are kept. A null, UP or DOWN face falls back to the player's
     * yaw.
     */
    private BlockFace normalizeFace(BlockFace face, Player p) {
        if (face == null) {
            // nimm Blickrichtung grob
            return yawToFace(p.getLocation().getYaw());
        }
        return switch (face) {
            case NORTH, SOUTH, EAST, WEST -> face;
            default -> yawToFace(p.getLocation().getYaw());
        };
    }

    /**
     * The yaw is first brought into 0..360. For example, yaw -100 becomes 260, which returns EAST;
     * yaw 100 returns WEST; yaw 400 becomes 40, which returns SOUTH.
     */
    private BlockFace yawToFace(float yaw) {
        // Minecraft yaw: 0 = south, 90 = west, 180/-180 = north, -90 = east
        float y = yaw % 360.0f;
        if (y < 0) y += 360.0f;

        if (y >= 315 || y < 45) return BlockFace.SOUTH;
        if (y < 135) return BlockFace.WEST;
        if (y < 225) return BlockFace.NORTH;
        return BlockFace.EAST;
    }

    /**
     * Tries the preferred side, then north, east, south and west, and finally the top. Only the
     * top fallback changes the world here; side spots are returned as plain air.
     */
    private Block findSignSpot(Block gold, BlockFace preferredFace) {
        // bevorzugte Seite am Goldblock
        Block primary = gold.getRelative(preferredFace);
        if (isAirLike(primary.getType())) return primary;

        // Backup: irgendeine freie Seite
        Block[] faces = new Block[] {
                gold.getRelative(BlockFace.NORTH),
                gold.getRelative(BlockFace.EAST),
                gold.getRelative(BlockFace.SOUTH),
                gold.getRelative(BlockFace.WEST)
        };
        for (Block b : faces) {
            if (isAirLike(b.getType())) return b;
        }

        // Wenn gar nicht: Schild oben auf dem Goldblock
        Block up = gold.getRelative(BlockFace.UP);
        if (isAirLike(up.getType())) {
            up.setType(Material.OAK_SIGN, false);
            return up;
        }
        return null;
    }

    /**
     * Covers all three air materials so cave and void pockets also count as free.
     */
    private boolean isAirLike(Material m) {
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    /**
     * Matches by name suffix, so every wood type and wall variant counts.
     */
    private boolean isAnySign(Material m) {
        return m != null && (m.name().endsWith("_SIGN") || m.name().endsWith("_WALL_SIGN"));
    }

    /**
     * Writes glowing red text on the front side only. If the side-based API throws, the older
     * whole-sign setters are tried; if those fail too, the sign stays unchanged.
     */
    private void writeSign(Block signBlock, int clicked, int total) {
        BlockState st = signBlock.getState();
        if (!(st instanceof Sign sign)) return;

        // side-basierte API
        try {
            SignSide side = sign.getSide(Side.FRONT);
            side.setGlowingText(true);
            side.setColor(DyeColor.RED);
            side.line(0, Component.text("READY"));
            side.line(1, Component.text(clicked + "/" + total));
            side.line(2, Component.text(""));
            side.line(3, Component.text(""));
            // Forced update without physics, so the new text is applied to the placed block.
            sign.update(true, false);
        } catch (Throwable ignored) {
            // Fallback (alte API): setLine
            try {
                sign.setGlowingText(true);
                sign.setColor(DyeColor.RED);
                sign.setLine(0, "READY");
                sign.setLine(1, clicked + "/" + total);
                sign.setLine(2, "");
                sign.setLine(3, "");
                sign.update(true, false);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * The prefix comes from config. With the default prefix, "dungeon_instance_12" yields 12,
     * while a non-numeric suffix or another prefix yields null.
     */
    private Integer parseInstanceId(String worldName) {
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        if (worldName == null) return null;
        if (!worldName.startsWith(prefix)) return null;
        try {
            return Integer.parseInt(worldName.substring(prefix.length()));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads a per-mode key such as party.countdown_seconds.solo. The default is 5 for SOLO and 20
     * otherwise, and the result is at least 1, so a configured 0 becomes 1.
     */
    private int countdownSeconds(PartyMode mode) {
        if (mode == null) return 20;
        String base = "party.countdown_seconds.";
        String key = base + mode.name().toLowerCase(Locale.ROOT);
        int def = (mode == PartyMode.SOLO) ? 5 : 20;
        return Math.max(1, plugin.getConfig().getInt(key, def));
    }

    private static String pretty(PartyMode mode) {
        if (mode == null) return "";
        return mode.display();
    }

    /**
     * The command text matches the /pdrwparty handler that calls selectMode; clicking runs it as
     * the player.
     */
    private Component button(PartyMode mode) {
        String cmd = "/pdrwparty " + mode.name().toLowerCase(Locale.ROOT);

        Component txt = Component.text("[ " + pretty(mode) + " ]", NamedTextColor.AQUA)
                .decorate(TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(
                        Component.text("Klicken", NamedTextColor.GRAY)
                                .append(Component.text(" → ", NamedTextColor.DARK_GRAY))
                                .append(Component.text(pretty(mode), NamedTextColor.GOLD))
                ))
                .clickEvent(ClickEvent.runCommand(cmd));

        return Component.text("  ").append(txt);
    }

    /**
     * Lives in byLeader from mode selection until teleport or abort.
     */
    private static final class PartySession {
        private final UUID partyId;
        private final UUID leaderUuid;
        private final PartyMode mode;

        /**
         * -1 means no instance id is known; cleanupAbort then falls back to the target world's
         * name.
         */
        private int instanceId = -1;

        private final int secondsTotal;
        private int secondsLeft;
        private BukkitTask task;

        /**
         * Teleport needs both countdownFinished and worldReady. Whichever side completes second
         * calls doTeleport, and teleported stops a second run.
         */
        private boolean countdownFinished;
        private boolean worldReady;
        private Location target;
        private boolean teleported;

        private PartySession(UUID partyId, UUID leaderUuid, PartyMode mode, int seconds) {
            this.partyId = partyId;
            this.leaderUuid = leaderUuid;
            this.mode = mode;
            this.secondsTotal = seconds;
            this.secondsLeft = seconds;
        }
    }

    /**
     * Registered per world from teleport until every participant has clicked the exit.
     */
    private static final class PartyRun {
        private final UUID partyId;
        private final PartyMode mode;
        private final UUID leaderUuid;
        private final int instanceId;
        private final String worldName;

        /**
         * Insertion order puts the leader first in participants and keeps click order in
         * exitClicked for the ready names.
         */
        private final Set<UUID> participants = new LinkedHashSet<>();
        private final Set<UUID> exitClicked = new LinkedHashSet<>();

        private Location goldBlockLoc;
        private Location signLoc;

        private PartyRun(UUID partyId, PartyMode mode, UUID leaderUuid, int instanceId, String worldName) {
            this.partyId = partyId;
            this.mode = mode;
            this.leaderUuid = leaderUuid;
            this.instanceId = instanceId;
            this.worldName = worldName;
        }
    }

}
