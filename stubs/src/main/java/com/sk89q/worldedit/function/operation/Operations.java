// Stand-in for WorldEdit (see README): runs operations.
package com.sk89q.worldedit.function.operation;

public final class Operations {
    private Operations() {}

    public static void complete(Operation op) {
        while (op != null) op = op.resume();
    }
}
