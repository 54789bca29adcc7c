// Stand-in for WorldEdit (see README): reads one clipboard from a stream.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.Closeable;
import java.io.IOException;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

public interface ClipboardReader extends Closeable {
    Clipboard read() throws IOException;
}
