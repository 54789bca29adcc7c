/*
 * Handles the party command, with which a player picks a dungeon group size, and tab-completes the
 * mode names. onCommand checks in order that the sender is a player, has the party permission and
 * gave a first argument that parses, and answers each failure with a message. A valid mode goes to
 * DungeonPartyService.selectMode. It always returns true, so the server never adds its own usage
 * text.
 */
package de.branotor.progressiondungeonrw.party;

import de.branotor.progressiondungeonrw.permission.Permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PdrwPartyCommand implements CommandExecutor, TabCompleter {

    private final DungeonPartyService party;

    public PdrwPartyCommand(DungeonPartyService party) {
        this.party = party;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Nur Spieler.");
            return true;
        }

        if (!Permissions.has(p, "progressiondungeonrw.command.party")) {
            p.sendMessage("§cKeine Rechte.");
            return true;
        }

        // Arguments after the first are ignored.
        if (args.length < 1) {
            p.sendMessage("§cUsage: §e/" + label + " <" + modesPipe() + ">");
            return true;
        }

        PartyMode mode = PartyMode.parse(args[0]);
        if (mode == null) {
            p.sendMessage("§cUngültig. §7Nutze: " + modesComma());
            return true;
        }

        party.selectMode(p, mode);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if (!Permissions.has(sender, "progressiondungeonrw.command.party")) return Collections.emptyList();
        if (args.length == 1) {
            // Lowercasing makes completion case-insensitive, e.g. "Qu" offers quartett and
            // quintett.
            String s = args[0] == null ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> opts = new ArrayList<>();
            // Only the lowercase enum names are offered, although parse also accepts numbers and
            // English spellings.
            for (PartyMode m : PartyMode.values()) {
                opts.add(m.name().toLowerCase(Locale.ROOT));
            }
            List<String> out = new ArrayList<>();
            for (String o : opts) {
                if (o.startsWith(s)) out.add(o);
            }
            return out;
        }
        return Collections.emptyList();
    }

    /**
     * Both helpers list the names in declaration order, here giving solo|duo|…|dezett for the
     * usage hint.
     */
    private static String modesPipe() {
        StringJoiner j = new StringJoiner("|");
        for (PartyMode m : PartyMode.values()) {
            j.add(m.name().toLowerCase(Locale.ROOT));
        }
        return j.toString();
    }

    /**
     * Comma-separated form used when the argument did not parse.
     */
    private static String modesComma() {
        StringJoiner j = new StringJoiner(", ");
        for (PartyMode m : PartyMode.values()) {
            j.add(m.name().toLowerCase(Locale.ROOT));
        }
        return j.toString();
    }
}
