/*
 * Builds a 20x20 grid dungeon and pastes it into a world. buildLayout grows a random spanning tree
 * over the cells, with border cells capped at two links. It then adds extra links until no cell
 * has exactly three, and picks a start leaf and a distant boss leaf. pickModules turns each cell's
 * openings into a schematic file plus a rotation that matches them. WorldEditPaster pastes these
 * in batches, and its completion callback populates markers and loot, then mobs, sets the spawn,
 * teleports the player and runs onDone.
 */
package de.branotor.progressiondungeonrw.dungeon;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class DungeonGenerator {

    private final Main plugin;
    private final File schemDir;

    /**
     * Grid cells per side, so 400 cells in total.
     */
    private static final int SIZE = 20;
    /**
     * Block width of one cell; grid coordinates are multiplied by this to get block offsets.
     */
    public static final int CELL = 16;
    /**
     * Block height where modules are pasted; spawn and teleport go two blocks above it.
     */
    private static final int ORIGIN_Y = 64;

    public DungeonGenerator(Main plugin) {
        this.plugin = plugin;
        // Schematic file names from pickModules are resolved in this folder, and a missing file
        // aborts generation.
        this.schemDir = new File(plugin.getDataFolder(), "schematics");
    }

    /**
     * Same as the three-argument form without a completion callback.
     */
    public void generateInto(World world, Player teleporter) {
        generateInto(world, teleporter, null);
    }

    public void generateInto(World world, Player teleporter, Runnable onDone) {

        // The shift pair clears the low four bits, rounding down to a multiple of 16: 37 becomes
        // 32, and -5 becomes -16 because the arithmetic shift rounds toward negative infinity.
        final int originX = plugin.getConfig().getInt("dungeon.origin.x", 0) >> 4 << 4;
        final int originZ = plugin.getConfig().getInt("dungeon.origin.z", 0) >> 4 << 4;
        // Passed to the paster as its batch size, default 6.
        final int batchSize = plugin.getConfig().getInt("dungeon.paste.batchPerTick", 6);

        // Layout bauen (mit Retry bis es garantiert passt)
        Layout layout = buildLayout();

        // Module auswählen (Constraints + rotations garantiert passend)
        List<PlacedModule> placements = pickModules(layout);

        WorldEditPaster paster = new WorldEditPaster(plugin);

        // Everything in this lambda runs as the callback handed to pasteGridBatched, using the
        // layout and placements captured here.
        paster.pasteGridBatched(world, placements, originX, ORIGIN_Y, originZ, SIZE, batchSize, () -> {

            // ---------------------------
            // [MARKER + LOOT]
            // ---------------------------
            try {
                if (plugin.getMarkerLootPopulator() != null) {
                    plugin.getMarkerLootPopulator().populate(world, placements, originX, ORIGIN_Y, originZ);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Marker/Loot Fehler: " + t.getMessage());
            }

            // ---------------------------
            // [MOB-MAKER]
            // ---------------------------
            try {
                if (plugin.getDungeonMobService() != null) {
                    plugin.getDungeonMobService().onDungeonGenerated(world, placements, originX, ORIGIN_Y, originZ);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Mob-Maker Fehler: " + t.getMessage());
            }

            // Block centre of the start cell: origin + index*16 + 8. For example, originX 32 and
            // startX 3 give 32 + 48 + 8 = 88.
            int sx = originX + layout.startX * CELL + 8;
            int sz = originZ + layout.startZ * CELL + 8;

            // Any failure while setting the spawn is swallowed.
            try { world.setSpawnLocation(sx, ORIGIN_Y + 2, sz); } catch (Throwable ignored) {}

            // Only an online player is moved; the +0.5 centres them on the block.
            if (teleporter != null && teleporter.isOnline()) {
                teleporter.teleport(new Location(world, sx + 0.5, ORIGIN_Y + 2, sz + 0.5));
                teleporter.sendMessage("§aDungeon fertig generiert.");
            }

            // Exceptions from onDone are logged as severe and not rethrown.
            if (onDone != null) {
                try { onDone.run(); } catch (Throwable t) {
                    plugin.getLogger().severe("onDone Fehler: " + t.getMessage());
                }
            }
        });
    }

    // =========================
    // Layout / Maze
    // =========================

    private static final class Cell {
        /**
         * Whether the cell opens toward north (z-1), east (x+1), south (z+1) and west (x-1).
         */
        boolean n, e, s, w;
    }

    /**
     * Cells are indexed [x][z]; the start and boss fields are grid indices, not block coordinates.
     */
    private static final class Layout {
        final Cell[][] cells = new Cell[SIZE][SIZE];
        int startX, startZ;
        int bossX, bossZ;

        Layout() {
            for (int x = 0; x < SIZE; x++)
                for (int z = 0; z < SIZE; z++)
                    cells[x][z] = new Cell();
        }
    }

    /**
     * Candidate link from a cell already in the tree (x,z) to a neighbour (nx,nz) that was
     * unvisited when the link was queued.
     */
    private static final class Edge {
        final int x, z, nx, nz;
        Edge(int x, int z, int nx, int nz) { this.x=x; this.z=z; this.nx=nx; this.nz=nz; }
    }

    /**
     * Baut einen Dungeon-"Junction-Graph":
     *  - degree-aware (max 4 im Inneren, max 2 am Rand)
     *  - löst degree-3 Knoten durch Zusatzkanten auf, sonst Retry
     *
     * Nutzt randomisierten Spanning Tree.
     */
    private Layout buildLayout() {

        // Each attempt starts from scratch, and any failed check moves on to the next attempt.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int maxAttemptsOuter = 10000;

        for (int attempt = 1; attempt <= maxAttemptsOuter; attempt++) {

            // Directions here mean N = z-1, E = x+1, S = z+1, W = x-1; deg always equals the
            // number of bits set in adj.
            int[][] adj = new int[SIZE][SIZE]; // bitmask: 1=N,2=E,4=S,8=W
            int[][] deg = new int[SIZE][SIZE];
            boolean[][] vis = new boolean[SIZE][SIZE];

            // Spanning tree (randomisiert)
            int rx = rnd.nextInt(SIZE);
            // Random root cell; the tree grows Prim-style by taking a random frontier edge at each
            // step.
            int rz = rnd.nextInt(SIZE);
            vis[rx][rz] = true;
            int visitedCount = 1;

            // Capacity hint only; the same cell can appear as a target in several queued edges.
            ArrayList<Edge> frontier = new ArrayList<>(SIZE * SIZE * 2);
            addFrontier(frontier, vis, rx, rz);

            boolean ok = true;

            while (visitedCount < SIZE * SIZE) {
                // The frontier can run dry before all 400 cells are reached, because degree caps
                // discard edges; the attempt is then abandoned.
                if (frontier.isEmpty()) { ok = false; break; }
                // Takes a random edge and deletes it in O(1) by overwriting it with the last
                // element and dropping the tail; the order does not matter because picks are
                // random.
                int idx = rnd.nextInt(frontier.size());
                Edge e = frontier.get(idx);

                // remove
                frontier.set(idx, frontier.get(frontier.size() - 1));
                frontier.remove(frontier.size() - 1);

                // Stale edges, and edges that would push either end over its cap (2 on the border,
                // 4 inside), are discarded; their target can still be reached later from another
                // visited neighbour.
                if (vis[e.nx][e.nz]) continue;

                // degree check
                if (deg[e.x][e.z] + 1 > maxDeg(e.x, e.z)) continue;
                if (deg[e.nx][e.nz] + 1 > maxDeg(e.nx, e.nz)) continue;

                // Every accepted edge reaches a new cell, so a finished pass yields a tree with
                // 399 edges.
                connect(adj, e.x, e.z, e.nx, e.nz);
                deg[e.x][e.z]++;
                deg[e.nx][e.nz]++;
                vis[e.nx][e.nz] = true;
                visitedCount++;

                addFrontier(frontier, vis, e.nx, e.nz);
            }

            if (!ok) continue;

            // Fix: kein degree 3 mehr (stabilisiert sich auch über mehrere Pässe)

            boolean changed;
            // Caps the repair loop at 50000 passes.
            int guard = 0;
            // Repair pass. Each degree-3 cell gets one extra link to the first free side, tried in
            // N, E, S, W order, whose neighbour is below its cap, which takes the cell to 4. The
            // neighbour can rise from 2 to 3 in turn, so passes repeat until nothing changes. The
            // layout is no longer a tree after this.
            do {
                changed = false;
                if (++guard > 50_000) { ok = false; break; }

                // A break below only leaves the z loop; the ok test here stops the x loop.
                for (int x = 0; x < SIZE && ok; x++) {
                    for (int z = 0; z < SIZE; z++) {
                        int d = deg[x][z];
                        if (d != 3) continue;

                        // Border cells may not reach 4, so a degree-3 border cell cannot be
                        // repaired and the attempt fails.
                        if (isBoundary(x, z)) { ok = false; break; }

                        boolean fixed = false;

                        // Example: an interior cell open N, E and S fails the first three tests on
                        // its set bits and is linked west if that neighbour has room.
                        if (!fixed && z > 0 && (adj[x][z] & 1) == 0) {
                            int nx = x, nz = z - 1;
                            if (deg[nx][nz] + 1 <= maxDeg(nx, nz)) {
                                connect(adj, x, z, nx, nz);
                                deg[x][z]++;
                                deg[nx][nz]++;
                                fixed = true;
                                changed = true;
                            }
                        }
                        if (!fixed && x < SIZE-1 && (adj[x][z] & 2) == 0) {
                            int nx = x + 1, nz = z;
                            if (deg[nx][nz] + 1 <= maxDeg(nx, nz)) {
                                connect(adj, x, z, nx, nz);
                                deg[x][z]++;
                                deg[nx][nz]++;
                                fixed = true;
                                changed = true;
                            }
                        }
                        if (!fixed && z < SIZE-1 && (adj[x][z] & 4) == 0) {
                            int nx = x, nz = z + 1;
                            if (deg[nx][nz] + 1 <= maxDeg(nx, nz)) {
                                connect(adj, x, z, nx, nz);
                                deg[x][z]++;
                                deg[nx][nz]++;
                                fixed = true;
                                changed = true;
                            }
                        }
                        if (!fixed && x > 0 && (adj[x][z] & 8) == 0) {
                            int nx = x - 1, nz = z;
                            if (deg[nx][nz] + 1 <= maxDeg(nx, nz)) {
                                connect(adj, x, z, nx, nz);
                                deg[x][z]++;
                                deg[nx][nz]++;
                                fixed = true;
                                changed = true;
                            }
                        }

                        // No side had a neighbour with room, so the attempt fails.
                        if (!fixed) { ok = false; break; }
                    }
                }
            } while (ok && changed);


            if (!ok) continue;

            // Global: degree nur 1, 2 oder 4 (Rand max 2)
            for (int x = 0; x < SIZE && ok; x++) {
                for (int z = 0; z < SIZE; z++) {
                    int d = deg[x][z];
                    if (isBoundary(x, z) && d > 2) { ok = false; break; }
                    if (d != 1 && d != 2 && d != 4) { ok = false; break; }
                }
            }
            if (!ok) continue;

            // finde start (leaf)
            ArrayList<int[]> leaves = new ArrayList<>();
            // Degree-1 cells are the dead ends; both start and boss are chosen from them.
            for (int x = 0; x < SIZE; x++)
                for (int z = 0; z < SIZE; z++)
                    if (deg[x][z] == 1) leaves.add(new int[]{x, z});

            // At least two leaves are needed so that the boss differs from the start.
            if (leaves.size() < 2) continue;

            int[] start = leaves.get(rnd.nextInt(leaves.size()));
            int sx = start[0], sz = start[1];

            // boss: weit weg bevorzugen
            int minDist = 7; // Mindestabstand
            int bestIdx = -1;
            int bestMan = -1;

            for (int i = 0; i < leaves.size(); i++) {
                int[] a = leaves.get(i);
                int man = Math.abs(a[0] - sx) + Math.abs(a[1] - sz);
                if (man >= minDist && man > bestMan) {
                    bestMan = man;
                    bestIdx = i;
                }
            }

            // If no leaf is that far away, the farthest overall is taken. The start itself scores
            // 0, so any other leaf beats it.
            if (bestIdx == -1) {
                for (int i = 0; i < leaves.size(); i++) {
                    int[] a = leaves.get(i);
                    int man = Math.abs(a[0] - sx) + Math.abs(a[1] - sz);
                    if (man > bestMan) {
                        bestMan = man;
                        bestIdx = i;
                    }
                }
            }

            int[] b = leaves.get(bestIdx);
            int bx = b[0];
            int bz = b[1];

            // bauen
            Layout layout = new Layout();
            // Unpacks the bitmask into the Cell flags using the same bit order as connect.
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    int m = adj[x][z];
                    Cell c = layout.cells[x][z];
                    c.n = (m & 1) != 0;
                    c.e = (m & 2) != 0;
                    c.s = (m & 4) != 0;
                    c.w = (m & 8) != 0;
                }
            }

            layout.startX = sx;
            layout.startZ = sz;
            layout.bossX  = bx;
            layout.bossZ  = bz;

            plugin.getLogger().info("Layout ok attempt " + attempt + " | start=(" + sx + "," + sz + ") boss=(" + bx + "," + bz + ") leaves=" + leaves.size());
            return layout;
        }

        throw new IllegalStateException("Konnte kein gültiges Layout erzeugen (Attempts=" + maxAttemptsOuter + ").");
    }

    /**
     * Queues one edge for each in-grid neighbour that is not yet in the tree.
     */
    private static void addFrontier(ArrayList<Edge> frontier, boolean[][] vis, int x, int z) {
        if (z > 0 && !vis[x][z - 1]) frontier.add(new Edge(x, z, x, z - 1));      // N
        if (x < SIZE - 1 && !vis[x + 1][z]) frontier.add(new Edge(x, z, x + 1, z)); // E
        if (z < SIZE - 1 && !vis[x][z + 1]) frontier.add(new Edge(x, z, x, z + 1)); // S
        if (x > 0 && !vis[x - 1][z]) frontier.add(new Edge(x, z, x - 1, z));      // W
    }

    private static boolean isBoundary(int x, int z) {
        return x == 0 || z == 0 || x == SIZE - 1 || z == SIZE - 1;
    }

    /**
     * Capping border cells at 2 means they can only become dead ends, straights or corners.
     */
    private static int maxDeg(int x, int z) {
        return isBoundary(x, z) ? 2 : 4;
    }

    /**
     * Sets the matching bit on both cells so adjacency stays symmetric; cells that are not
     * adjacent throw.
     */
    private static void connect(int[][] adj, int x, int z, int nx, int nz) {
        if (nx == x && nz == z - 1) { adj[x][z] |= 1;  adj[nx][nz] |= 4; }   // N <-> S
        else if (nx == x + 1 && nz == z) { adj[x][z] |= 2;  adj[nx][nz] |= 8; } // E <-> W
        else if (nx == x && nz == z + 1) { adj[x][z] |= 4;  adj[nx][nz] |= 1; } // S <-> N
        else if (nx == x - 1 && nz == z) { adj[x][z] |= 8;  adj[nx][nz] |= 2; } // W <-> E
        else throw new IllegalArgumentException("Nicht-nachbar connect");
    }

    // =========================
    // Modulsatz + Constraints
    // =========================

    private enum Kind { DEAD_END, STRAIGHT, CORNER, CROSS }

    /**
     * n/e/s/w are the unrotated openings, and max caps how often the file is used, where 0 means
     * unlimited. Each def's openings fit its kind, so every def has some rotation that fits any
     * cell of that kind.
     */
    private static final class ModuleDef {
        final String fileName;
        final Kind kind;
        final boolean n,e,s,w;
        final int max;
        ModuleDef(String fn, Kind kind, boolean n, boolean e, boolean s, boolean w, int max) {
            this.fileName = fn; this.kind = kind;
            this.n=n; this.e=e; this.s=s; this.w=w;
            this.max = max;
        }
    }

    /**
     * Assigns each cell a schematic file and a rotation in degrees. The start cell is handled
     * first, then all other cells in shuffled order. Start and boss get their fixed files; the
     * rest draw randomly from the defs of the cell's kind, within usage caps.
     */
    private List<PlacedModule> pickModules(Layout layout) {
        // Dateien liegen im schematics-Ordner
        List<ModuleDef> defs = List.of(
                // special
                new ModuleDef("start.schem",       Kind.DEAD_END, false, true,  false, false, 1),
                new ModuleDef("boss.schem",        Kind.DEAD_END, false, false, true,  false, 1),

                // dead ends
                new ModuleDef("sackgasse-ok.schem", Kind.DEAD_END,  false, false, false, true, 10),
                new ModuleDef("sackgasse-mk.schem", Kind.DEAD_END,  false, false, false, true, 10),

                // corridors
                new ModuleDef("gerade.schem",      Kind.STRAIGHT, false, true,  false, true, 0),
                new ModuleDef("falle_1.schem",     Kind.STRAIGHT, false, true,  false, true, 3),

                // corners
                new ModuleDef("ecke.schem",        Kind.CORNER,   true,  false, false, true,  0),
                new ModuleDef("ecke-ok.schem",     Kind.CORNER,   true,  false, false, true,  0),
                new ModuleDef("miniboss.schem",    Kind.CORNER,   false, false, true, true, 5),

                // crosses
                new ModuleDef("kreuzung.schem",    Kind.CROSS,    true,  true,  true,  true,  0),
                new ModuleDef("kreuzung-ok.schem", Kind.CROSS,    true,  true,  true,  true,  0)
        );

        // Counts how many times each file has been chosen, including unlimited ones; logged at the
        // end.
        Map<String,Integer> used = new HashMap<>();
        ArrayList<PlacedModule> out = new ArrayList<>(SIZE * SIZE);

        // Position-Liste: (x,z) mit Start zuerst
        ArrayList<int[]> positions = new ArrayList<>(SIZE * SIZE);
        int[] startPos = new int[]{layout.startX, layout.startZ};

        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                if (x == layout.startX && z == layout.startZ) continue;
                positions.add(new int[]{x, z});
            }
        }
        // Shuffling spreads capped modules such as traps (max 3) across the grid instead of
        // filling cells in scan order; the start is then put first in the returned list.
        Collections.shuffle(positions, new Random(ThreadLocalRandom.current().nextLong()));
        positions.add(0, startPos);

        for (int[] pos : positions) {
            int gx = pos[0];
            int gz = pos[1];

            Cell c = layout.cells[gx][gz];

            boolean tn = c.n, te = c.e, ts = c.s, tw = c.w;
            // buildLayout's final check allows only degrees 1, 2 and 4, so the default branch
            // below is not reached for its layouts.
            int d = (tn?1:0) + (te?1:0) + (ts?1:0) + (tw?1:0);

            Kind cellKind = switch (d) {
                case 1 -> Kind.DEAD_END;
                // Two opposite openings make a straight; two adjacent openings make a corner.
                case 2 -> isStraight(tn, te, ts, tw) ? Kind.STRAIGHT : Kind.CORNER;
                case 4 -> Kind.CROSS;
                default -> throw new IllegalStateException("Ungültiger Degree=" + d);
            };

            // Start/Boss fixieren
            ModuleDef chosen;

            // Start and boss are leaves, so their single opening is rotated to match the cell's
            // one open side.
            if (gx == layout.startX && gz == layout.startZ) {
                chosen = getDef(defs, "start.schem");
            } else if (gx == layout.bossX && gz == layout.bossZ) {
                chosen = getDef(defs, "boss.schem");
            } else {
                // Modul nach Kategorie wählen (max-Limit beachten)
                chosen = chooseByKind(defs, used, cellKind);
            }

            // A def of the cell's kind always has a matching rotation, so this fallback path only
            // covers a mismatched def.
            int rot = rotationToMatch(chosen, tn, te, ts, tw);
            if (rot < 0) {
                // Das darf eigentlich nie passieren, wenn Set passend ist.
                // Fallback: Standardmodul der Kategorie.
                chosen = fallback(defs, cellKind);
                rot = rotationToMatch(chosen, tn, te, ts, tw);
                if (rot < 0) throw new IllegalStateException("Kein Modul passt an (" + gx + "," + gz + ")");
            }

            // Limit check (falls sackgasse-ok max 10 usw.)
            int now = used.getOrDefault(chosen.fileName, 0);
            if (chosen.max > 0 && now >= chosen.max) {
                // Versuch: irgendein anderes Modul der gleichen Kategorie und passender Rotation bleibt frei
                ModuleDef alt = chooseByKind(defs, used, cellKind, chosen.fileName);
                int rotAlt = rotationToMatch(alt, tn, te, ts, tw);
                if (rotAlt >= 0) { chosen = alt; rot = rotAlt; }
                else {
                    // Notfall: nimm Fallback
                    chosen = fallback(defs, cellKind);
                    rot = rotationToMatch(chosen, tn, te, ts, tw);
                }
            }

            // Used update
            used.put(chosen.fileName, used.getOrDefault(chosen.fileName, 0) + 1);

            // Datei-Objekt
            File f = new File(schemDir, chosen.fileName);
            // A missing file aborts the whole generation before anything is pasted.
            if (!f.exists()) throw new IllegalStateException("Schematic fehlt: " + f.getAbsolutePath());

            // Grid coordinates and the rotation in degrees; block positions are computed later
            // from the origin and CELL.
            out.add(new PlacedModule(f, gx, gz, rot));
        }

        plugin.getLogger().info("Used modules: " + used);
        return out;
    }

    private static boolean isStraight(boolean n, boolean e, boolean s, boolean w) {
        return (n && s && !e && !w) || (e && w && !n && !s);
    }

    /**
     * Case-insensitive lookup by file name; an unknown name throws.
     */
    private static ModuleDef getDef(List<ModuleDef> defs, String fileName) {
        for (ModuleDef d : defs) if (d.fileName.equalsIgnoreCase(fileName)) return d;
        throw new IllegalStateException("Def fehlt: " + fileName);
    }

    private ModuleDef chooseByKind(List<ModuleDef> defs, Map<String,Integer> used, Kind kind) {
        return chooseByKind(defs, used, kind, null);
    }

    /**
     * Candidates are the defs of the given kind, minus skipFileName, start, boss and any def at
     * its cap; one is drawn uniformly at random. If none remain, fallback returns its default,
     * even when that default is capped.
     */
    private ModuleDef chooseByKind(List<ModuleDef> defs,
                                  Map<String,Integer> used,
                                  Kind kind,
                                  String skipFileName) {

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        ArrayList<ModuleDef> candidates = new ArrayList<>();

        for (ModuleDef d : defs) {
            if (d.kind != kind) continue;
            if (skipFileName != null && d.fileName.equalsIgnoreCase(skipFileName)) continue;

            // spezial-module nie im random pool
            if (d.fileName.equalsIgnoreCase("start.schem")) continue;
            if (d.fileName.equalsIgnoreCase("boss.schem")) continue;

            // max check
            int now = used.getOrDefault(d.fileName, 0);
            if (d.max > 0 && now >= d.max) continue;

            candidates.add(d);
        }

        if (candidates.isEmpty()) return fallback(defs, kind);
        return candidates.get(rnd.nextInt(candidates.size()));
    }

    /**
     * Default file per kind. Straight, corner and cross defaults have max 0, while the dead-end
     * default is capped at 10.
     */
    private static ModuleDef fallback(List<ModuleDef> defs, Kind kind) {
        return switch (kind) {
            case DEAD_END -> getDef(defs, "sackgasse-ok.schem");
            case STRAIGHT -> getDef(defs, "gerade.schem");
            case CORNER   -> getDef(defs, "ecke.schem");
            case CROSS    -> getDef(defs, "kreuzung.schem");
        };
    }

    /**
     * Sucht die Rotation (0/90/180/270), bei der def-open == gewünschtes open wird.
     * Gibt -1 zurück, wenn keine passt.
     */
    private static int rotationToMatch(ModuleDef def, boolean tn, boolean te, boolean ts, boolean tw) {
        // Tries 0, 90, 180 and 270 in order and returns the first match. For example, gerade (E,W)
        // in a cell open N,S fails at 0 and matches at 90. For straights, 0 and 180 both match, so
        // the lower one is returned.
        int[] rots = {0, 90, 180, 270};
        for (int rot : rots) {
            boolean[] r = rotateOpen_CCW(def.n, def.e, def.s, def.w, rot);
            if (r[0] == tn && r[1] == te && r[2] == ts && r[3] == tw) return rot;
        }
        return -1;
    }

    /**
     * Rotiert die open-Flags (Index 0=n,1=e,2=s,3=w) um rotDeg.
     */
    private static boolean[] rotateOpen_CCW(boolean n, boolean e, boolean s, boolean w, int rotDeg) {
        // Normalises the angle into 0..359, so -90 becomes 270. Each 90-degree step moves an
        // opening one side anticlockwise: at 90, an east opening becomes north. Any angle that is
        // not a multiple of 90 throws.
        int r = ((rotDeg % 360) + 360) % 360;

        return switch (r) {
            case 0 -> new boolean[]{n, e, s, w};
            case 90 -> new boolean[]{e, s, w, n};
            case 180 -> new boolean[]{s, w, n, e};
            case 270 -> new boolean[]{w, n, e, s};
            default -> throw new IllegalArgumentException("rot muss 0/90/180/270 sein");
        };
    }
}
