// Stand-in for WorldEdit (see README): a clipboard with the transform it is pasted with.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.transform.AffineTransform;

public class ClipboardHolder {
    private final Clipboard clipboard;
    private AffineTransform transform = new AffineTransform();

    public ClipboardHolder(Clipboard clipboard) { this.clipboard = clipboard; }

    public Clipboard getClipboard() { return clipboard; }
    public AffineTransform getTransform() { return transform; }
    /**
     * Accepts null here, while WorldEdit's holder rejects a null transform.
     */
    public void setTransform(AffineTransform transform) { this.transform = transform; }

    public PasteBuilder createPaste(Extent target) { return new PasteBuilder(this, target); }
}
