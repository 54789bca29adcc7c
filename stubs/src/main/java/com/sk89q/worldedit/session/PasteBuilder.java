// Stand-in for WorldEdit (see README): a paste puts the clipboard block at p to `to + transform(p - origin)`.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;

public class PasteBuilder {
    private final ClipboardHolder holder;
    private final Extent target;
    private BlockVector3 to = BlockVector3.ZERO;
    private boolean ignoreAirBlocks;

    PasteBuilder(ClipboardHolder holder, Extent target) {
        this.holder = holder;
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) { this.to = to; return this; }

    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) { this.ignoreAirBlocks = ignoreAirBlocks; return this; }

    public Operation build() {
        Clipboard clipboard = holder.getClipboard();
        ForwardExtentCopy copy = new ForwardExtentCopy(clipboard, clipboard.getRegion(), clipboard.getOrigin(), target, to);
        copy.setTransform(holder.getTransform());
        // WorldEdit leaves air out by giving the copy a source mask of existing blocks, not
        // through a flag.
        copy.setCopyingAir(!ignoreAirBlocks);
        return copy;
    }
}
