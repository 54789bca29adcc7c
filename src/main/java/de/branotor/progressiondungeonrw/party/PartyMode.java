/*
 * Fixed list of dungeon group sizes from one to ten players, each with its player count and a
 * German display name. parse maps typed text, given as German name, English spelling or bare
 * number, to a mode.
 */
package de.branotor.progressiondungeonrw.party;

import java.util.Locale;

/**
 * Klar benannte Dungeon-Gruppen (Anzahl -> Name).
 */
public enum PartyMode {
    SOLO(1),
    DUO(2),
    TRIO(3),
    QUARTETT(4),
    QUINTETT(5),
    SEXTETT(6),
    SEPTETT(7),
    OKTETT(8),
    NONETT(9),
    DEZETT(10);

    /**
     * Player count, declared in order, so QUARTETT holds 4.
     */
    private final int size;

    PartyMode(int size) {
        this.size = size;
    }

    public int size() { return size; }

    public String display() {
        // Nutzerfreundliche Anzeige
        // Beispiel: "Quartett (4)"
        return baseName() + " (" + size + ")";
    }

    public String baseName() {
        // The switch names all ten constants and has no default, so a new constant without a case
        // here fails to compile.
        return switch (this) {
            case SOLO -> "Solo";
            case DUO -> "Duo";
            case TRIO -> "Trio";
            case QUARTETT -> "Quartett";
            case QUINTETT -> "Quintett";
            case SEXTETT -> "Sextett";
            case SEPTETT -> "Septett";
            case OKTETT -> "Oktett";
            case NONETT -> "Nonett";
            case DEZETT -> "Dezett";
        };
    }

    public static PartyMode parse(String in) {
        if (in == null) return null;
        // Trimming and lowercasing with Locale.ROOT makes input case-insensitive on any server
        // locale, e.g. " Quartet " becomes "quartet" and yields QUARTETT.
        String s = in.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "solo", "single", "1" -> SOLO;
            case "duo", "2" -> DUO;
            case "trio", "3" -> TRIO;
            case "quartett", "quartet", "4" -> QUARTETT;
            case "quintett", "quintet", "5" -> QUINTETT;
            case "sextett", "sextet", "6" -> SEXTETT;
            case "septett", "septet", "7" -> SEPTETT;
            case "oktett", "octet", "8" -> OKTETT;
            case "nonett", "nonet", "9" -> NONETT;
            case "dezett", "decet", "10" -> DEZETT;
            // Unknown text returns null, the same as null input, so callers must check for null.
            default -> null;
        };
    }
}
