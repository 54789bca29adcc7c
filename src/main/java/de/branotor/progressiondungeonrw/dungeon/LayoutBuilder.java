package de.branotor.progressiondungeonrw.dungeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Erzeugt ein Layout (GridGraph) aus n x n Feldern.
 */
public final class LayoutBuilder {

    /**
     * Both fields are node indices taken from nodesWithDegree(1), not grid coordinates.
     */
    public record StartBoss(int startIdx, int bossIdx) {}

    /**
     * Baut ein Layout:
     * - zufälliger Spanning Tree + Zusatzkanten gegen Grad 3 und zu viele Dead Ends
     * - es muss zwei Knoten mit Grad 1 und Manhattan-Abstand >= minStartBossDist geben
     */
    public static GridGraph buildGraph(int n, int minStartBossDist, int allowedDeadEnds, Random rnd) {
        int attempts = 0;
        // Each attempt builds a fresh random tree; after 200 rejected attempts the method throws
        // instead of looping forever.
        while (attempts++ < 200) {
            GridGraph g = new GridGraph(n);
            g.randomizedSpanningTree(rnd);

            // Schritt 1: ergänze Kanten an Knoten mit degree=3
            fixDegree3(g, rnd);

            // Schritt 2: limitiere Anzahl Grad-1-Knoten (Dead Ends)
            reduceDeadEnds(g, allowedDeadEnds, rnd);
            // Linking dead ends raises their neighbours' degree, which can create new degree-3
            // nodes, so this pass runs again.
            fixDegree3(g, rnd);

            if (!g.isConnected()) continue;

            // muss mindestens 2 Knoten mit Grad 1 haben
            List<Integer> deg1 = g.nodesWithDegree(1);
            if (deg1.size() < 2) continue;

            // Start random aus deg1, prüfen ob ein Boss mit genug Distanz existiert
            int start = deg1.get(rnd.nextInt(deg1.size()));
            boolean ok = false;
            for (int b : deg1) {
                if (b == start) continue;
                if (g.manhattan(start, b) >= minStartBossDist) {
                    ok = true;
                    break;
                }
            }
            if (ok) return g;
        }
        throw new IllegalStateException("Konnte kein Layout finden (zu strikte Regeln/Quoten?).");
    }

    /**
     * The loop bound g.size() * g.size() treats size() as the side length. Each pass turns the
     * first degree-3 node into degree 4, which can push a neighbour to 3 and get it picked up in a
     * later pass.
     */
    private static void fixDegree3(GridGraph g, Random rnd) {
        int guard = 0;
        // Border nodes whose every in-grid neighbour is linked already; they keep degree 3.
        Set<Integer> stuck = new HashSet<>();
        while (guard++ < 50000) {
            int found = -1;
            for (int i = 0; i < g.size() * g.size(); i++) {
                if (g.degree(i) == 3 && !stuck.contains(i)) { found = i; break; }
            }
            if (found < 0) return;

            // wähle eine mögliche fehlende Richtung (existiert Nachbar aber keine Kante)
            List<Dir> missing = new ArrayList<>(4);
            for (Dir d : Dir.values()) {
                int nb = g.neighbor(found, d);
                if (nb >= 0 && !g.hasEdge(found, d)) missing.add(d);
            }
            // Such a node is skipped, so later degree-3 nodes are still fixed.
            if (missing.isEmpty()) { stuck.add(found); continue; }
            Dir pick = missing.get(rnd.nextInt(missing.size()));
            g.addEdge(found, pick);
        }
    }

    /**
     * Attaching a dead end gives it degree 2. If the neighbour was also a dead end, the count
     * drops by two. Returns early if the chosen node has no free direction, even when others could
     * still be linked.
     */
    private static void reduceDeadEnds(GridGraph g, int allowedDeadEnds, Random rnd) {
        int guard = 0;
        while (guard++ < 50000) {
            List<Integer> deg1 = g.nodesWithDegree(1);
            if (deg1.size() <= allowedDeadEnds) return;

            // nimm einen zufälligen deg1-Knoten und versuche ihn zu "anhängen"
            int node = deg1.get(rnd.nextInt(deg1.size()));
            List<Dir> missing = new ArrayList<>(4);
            for (Dir d : Dir.values()) {
                int nb = g.neighbor(node, d);
                if (nb >= 0 && !g.hasEdge(node, d)) missing.add(d);
            }
            if (missing.isEmpty()) return;
            Dir pick = missing.get(rnd.nextInt(missing.size()));
            g.addEdge(node, pick);
        }
    }

    /**
     * An empty deg1 list makes nextInt(0) throw IllegalArgumentException. The boss is chosen
     * uniformly among all far-enough dead ends.
     */
    public static StartBoss pickStartBoss(GridGraph g, int minStartBossDist, Random rnd) {
        List<Integer> deg1 = g.nodesWithDegree(1);
        int tries = 0;
        while (tries++ < 2000) {
            int start = deg1.get(rnd.nextInt(deg1.size()));
            List<Integer> far = new ArrayList<>();
            for (int b : deg1) {
                if (b == start) continue;
                if (g.manhattan(start, b) >= minStartBossDist) far.add(b);
            }
            if (!far.isEmpty()) {
                int boss = far.get(rnd.nextInt(far.size()));
                return new StartBoss(start, boss);
            }
        }
        throw new IllegalStateException("Konnte keinen Start/Boss mit Abstand " + minStartBossDist + " finden.");
    }
}
