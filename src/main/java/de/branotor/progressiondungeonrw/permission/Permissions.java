package de.branotor.progressiondungeonrw.permission;

import org.bukkit.command.CommandSender;

/**
 * The one permission check of the plugin. The nodes and their defaults are declared in
 * plugin.yml; permissions.yml shows them to admins.
 */
public final class Permissions {

    private Permissions() {}

    /** A null sender or node has no permission. */
    public static boolean has(CommandSender sender, String node) {
        if (sender == null || node == null || node.isBlank()) return false;
        return sender.hasPermission(node);
    }

    public static boolean canSetExit(CommandSender sender) {
        return has(sender, "progressiondungeonrw.command.setexit");
    }
}
