/*
 * Static helpers that turn '&' colour codes into chat colour codes, with null becoming an empty
 * string, and format whole numbers with German grouping, e.g. 1234567 as 1.234.567.
 */
package de.branotor.progressiondungeonrw.currency.util;

import java.text.NumberFormat;
import java.util.Locale;

import org.bukkit.ChatColor;

public final class Text {

    // Thousands separator ".", decimal ","
    private static final NumberFormat NF = NumberFormat.getInstance(Locale.GERMANY);

    private Text() {}

    public static String color(String input) {
        if (input == null) return "";
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    public static String formatAmount(long amount) {
        return NF.format(amount);
    }
}
