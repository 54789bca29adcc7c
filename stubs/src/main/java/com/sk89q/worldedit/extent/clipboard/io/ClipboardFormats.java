// Stand-in for WorldEdit (see README): finds the format of a schematic file; only Sponge .schem (v1-v3) is known.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Locale;

public final class ClipboardFormats {
    private static final ClipboardFormat SPONGE = SpongeSchematicReader::new;

    private ClipboardFormats() {}

    /** The format for the file's extension, or null for an unknown one. */
    public static ClipboardFormat findByFile(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".schem") ? SPONGE : null;
    }
}
