// Stand-in for WorldEdit (see README): a piece of work; resume() does it and returns what follows, or null.
package com.sk89q.worldedit.function.operation;

public interface Operation {
    Operation resume();
}
