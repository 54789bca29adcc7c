/*
 * Undirected graph on an n-by-n grid of cells. Cells are numbered z*n + x, and links are kept as
 * four flags per cell indexed by Dir.idx. addEdge keeps both endpoints in step. The graph offers
 * degree, open-side and distance queries, a breadth-first connectivity check, and a random
 * depth-first spanning tree builder.
 */
package de.branotor.progressiondungeonrw.dungeon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

public final class GridGraph {

    private final int n;
    /**
     * Each link is stored on both endpoints, in direction and opposite.
     */
    private final boolean[][] edges; // [cell][0..3]

    public GridGraph(int size) {
        this.n = size;
        this.edges = new boolean[size * size][4];
    }

    public int size() { return n; }

    public boolean inBounds(int x, int z) {
        return x >= 0 && z >= 0 && x < n && z < n;
    }

    /**
     * Row-major numbering: with n = 20, cell (3,2) is 43, and x(43) = 3, z(43) = 2.
     */
    public int idx(int x, int z) { return z * n + x; }
    public int x(int idx) { return idx % n; }
    public int z(int idx) { return idx / n; }

    /**
     * Returns -1 when the step would leave the grid.
     */
    public int neighbor(int idx, Dir d) {
        int nx = x(idx) + d.dx;
        int nz = z(idx) + d.dz;
        if (!inBounds(nx, nz)) return -1;
        return idx(nx, nz);
    }

    public boolean hasEdge(int idx, Dir d) {
        return edges[idx][d.idx];
    }

    /**
     * A direction pointing off the grid is ignored without error.
     */
    public void addEdge(int a, Dir d) {
        int b = neighbor(a, d);
        if (b < 0) return;
        edges[a][d.idx] = true;
        edges[b][d.opposite().idx] = true;
    }

    public int degree(int idx) {
        int c = 0;
        for (int i = 0; i < 4; i++) if (edges[idx][i]) c++;
        return c;
    }

    /**
     * Returns a new array, so changing it does not alter the graph.
     */
    public boolean[] openSides(int idx) {
        return new boolean[] { edges[idx][0], edges[idx][1], edges[idx][2], edges[idx][3] };
    }

    public List<Integer> nodesWithDegree(int deg) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < n * n; i++) if (degree(i) == deg) out.add(i);
        return out;
    }

    public int manhattan(int a, int b) {
        return Math.abs(x(a) - x(b)) + Math.abs(z(a) - z(b));
    }

    /**
     * Breadth-first search from cell 0 along set links; the graph is connected only if every cell
     * gets visited.
     */
    public boolean isConnected() {
        int total = n * n;
        boolean[] vis = new boolean[total];
        Deque<Integer> dq = new ArrayDeque<>();
        dq.add(0);
        vis[0] = true;
        int cnt = 1;

        while (!dq.isEmpty()) {
            int cur = dq.removeFirst();
            for (Dir d : Dir.values()) {
                if (!hasEdge(cur, d)) continue;
                int nb = neighbor(cur, d);
                if (nb < 0) continue;
                if (!vis[nb]) {
                    vis[nb] = true;
                    dq.addLast(nb);
                    cnt++;
                }
            }
        }
        return cnt == total;
    }

    /**
     * Randomized DFS spanning tree => garantiert zusammenhängend.
     */
    public void randomizedSpanningTree(Random rnd) {
        // reset edges
        for (int i = 0; i < n * n; i++) Arrays.fill(edges[i], false);

        // Clears all links first, then carves from a random cell with an explicit stack.
        boolean[] vis = new boolean[n * n];
        int start = rnd.nextInt(n * n);
        Deque<Integer> stack = new ArrayDeque<>();
        stack.push(start);
        vis[start] = true;

        // The top cell links to a random unvisited neighbour, which is marked and pushed, or is
        // popped if it has none. Each cell except the root is linked once when first reached,
        // giving n*n - 1 links.
        while (!stack.isEmpty()) {
            int cur = stack.peek();
            List<Dir> options = new ArrayList<>(4);
            for (Dir d : Dir.values()) {
                int nb = neighbor(cur, d);
                if (nb < 0) continue;
                if (!vis[nb]) options.add(d);
            }
            if (options.isEmpty()) {
                stack.pop();
                continue;
            }
            Dir pick = options.get(rnd.nextInt(options.size()));
            int nb = neighbor(cur, pick);
            addEdge(cur, pick);
            vis[nb] = true;
            stack.push(nb);
        }
    }
}
