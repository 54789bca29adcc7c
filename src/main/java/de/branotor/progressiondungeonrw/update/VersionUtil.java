package de.branotor.progressiondungeonrw.update;

/**
 * Compares dotted version strings such as "1.10.0" numerically, part by part.
 */
public final class VersionUtil {

    private VersionUtil() {}

    /**
     * True only when remote is strictly newer than current. Missing parts count as 0, so 1.2 equals
     * 1.2.0. Each part counts by its leading digits and anything after the first non-digit suffix
     * is ignored, so "1.2.0-beta.3" reads as 1.2.0. Null or blank input is never newer.
     */
    public static boolean isRemoteNewer(String current, String remote) {
        if (current == null || remote == null || current.isBlank() || remote.isBlank()) return false;
        long[] a = parse(current), b = parse(remote);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return y > x;
        }
        return false;
    }

    /** Leading numbers of the parts; an optional "v" in front is skipped (v1.2 = 1.2). */
    private static long[] parse(String v) {
        String[] parts = v.trim().replaceFirst("^[vV]", "").split("\\.");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int j = 0;
            // Cap so very long digit runs cannot overflow
            while (j < p.length() && Character.isDigit(p.charAt(j)) && out[i] < 1_000_000_000L) {
                out[i] = out[i] * 10 + Character.digit(p.charAt(j++), 10);
            }
            // Ab dem ersten Suffix (z. B. "-beta") zählen weitere Teile nicht mehr
            if (j < p.length()) return java.util.Arrays.copyOf(out, i + 1);
        }
        return out;
    }
}
