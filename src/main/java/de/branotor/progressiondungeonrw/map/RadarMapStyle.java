/*
 * Turns map.yml into the colors and effect settings the radar renderer draws with. reload copies
 * the bundled map.yml into the data folder if it is absent, reads the effect flags and overlay
 * colors, and empties the per-material caches. Block colors resolve in this order: a per-material
 * override, then a hard-coded material group or a name-substring group, then colors.default. Every
 * config color falls back to a built-in RGB value when it is missing or unparseable. Resolved RGB
 * values and palette bytes are cached per material until the next reload.
 */
package de.branotor.progressiondungeonrw.map;

import de.branotor.progressiondungeonrw.Main;

import java.awt.Color;
import java.io.File;
import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.map.MapPalette;

public final class RadarMapStyle {

    private final Main plugin;
    private final File file;
    /**
     * Set only by reload, so reload must run before any color lookup; RadarMapService's
     * constructor does this.
     */
    private YamlConfiguration cfg;

    /**
     * Per-material caches of resolved RGB and palette byte; they are emptied on reload so edited
     * colors take effect.
     */
    private final EnumMap<Material, Color> rgbCache = new EnumMap<>(Material.class);
    private final EnumMap<Material, Byte> byteCache = new EnumMap<>(Material.class);

    /**
     * Overlay palette bytes are matched once per reload instead of once per pixel.
     */
    private byte outlineByte;
    private byte playerByte;

    // Effects
    private boolean outlineEnabled;
    private boolean wallHighlight;
    private double wallFactor;

    public RadarMapStyle(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "map.yml");
    }

    public void reload() {
        // The bundled copy is written only when no map.yml exists; passing false to saveResource
        // never overwrites an existing file.
        if (!file.exists()) plugin.saveResource("map.yml", false);
        this.cfg = YamlConfiguration.loadConfiguration(file);

        rgbCache.clear();
        byteCache.clear();

        // effects
        this.outlineEnabled = cfg.getBoolean("effects.outline", true);
        this.wallHighlight = cfg.getBoolean("effects.wall_highlight", true);
        this.wallFactor = cfg.getDouble("effects.wall_factor", 0.75D);
        // Keeps the shading factor in [0.20, 1.00], so a configured 0.1 becomes 0.20 and 1.5
        // becomes 1.00.
        if (wallFactor < 0.20D) wallFactor = 0.20D;
        if (wallFactor > 1.00D) wallFactor = 1.00D;

        // overlay colors
        this.outlineByte = MapPalette.matchColor(colorAt("overlays.outline", new Color(45, 45, 45)));
        // Like the outline color above, the player color is a config string reduced to the nearest
        // map palette byte, with the built-in default used when the key is missing or malformed.
        this.playerByte  = MapPalette.matchColor(colorAt("overlays.player",  new Color(40, 70, 200)));
    }

    public boolean isOutlineEnabled() {
        return outlineEnabled;
    }

    public boolean isWallHighlight() {
        return wallHighlight;
    }

    public double getWallFactor() {
        return wallFactor;
    }

    public byte outlineColor() {
        return outlineByte;
    }

    public byte playerColor() {
        return playerByte;
    }

    public Color rgbFor(Material m) {
        if (m == null) return new Color(0, 0, 0);
        Color c = rgbCache.get(m);
        if (c != null) return c;

        String key = "overrides." + m.name();
        // A string under overrides.<MATERIAL NAME> takes precedence over any group, e.g.
        // overrides.STONE: "#ff0000" makes stone red. An override that fails to parse falls back
        // to colors.default, not to the group color.
        if (cfg.isString(key)) {
            c = parseColor(cfg.getString(key), colorAt("colors.default", new Color(120, 120, 120)));
        } else {
            c = groupColorFor(m);
        }

        // Fallback results are cached too, so each material is resolved from the config only once
        // per reload.
        rgbCache.put(m, c);
        return c;
    }

    public byte mapByteFor(Material m) {
        if (m == null) return 0;
        Byte b = byteCache.get(m);
        if (b != null) return b;

        // Air maps to byte 0, the palette's transparent entry, without any color lookup.
        if (m.isAir()) b = 0;
        else b = MapPalette.matchColor(rgbFor(m));

        byteCache.put(m, b);
        return b;
    }

    /**
     * Returns a "wall shaded" palette byte by scaling RGB brightness.
     */
    public byte shadedByteFor(Material m, double factor) {
        if (m == null || m.isAir()) return 0;

        // Results are not cached because the factor is a parameter. Overrides still apply through
        // rgbFor. Each channel is scaled and rounded, e.g. stone's default 125,125,125 at factor
        // 0.75 gives 94,94,94 before palette matching.
        Color c = rgbFor(m);
        // clamp keeps a factor above 1 from pushing a channel past 255.
        int r = clamp((int) Math.round(c.getRed() * factor));
        int g = clamp((int) Math.round(c.getGreen() * factor));
        int b = clamp((int) Math.round(c.getBlue() * factor));

        return MapPalette.matchColor(new Color(r, g, b));
    }

    private Color groupColorFor(Material m) {
        // Explicitly listed materials match first; every other material goes to the name checks in
        // the default branch.
        return switch (m) {
            case STONE, COBBLESTONE, ANDESITE, DIORITE, GRANITE,
                    STONE_BRICKS, CRACKED_STONE_BRICKS, CHISELED_STONE_BRICKS,
                    COBBLESTONE_STAIRS, STONE_BRICK_STAIRS, STONE_BRICK_SLAB,
                    SMOOTH_STONE, SMOOTH_STONE_SLAB -> colorAt("colors.stone", new Color(125, 125, 125));

            case MOSSY_STONE_BRICKS, MOSSY_COBBLESTONE, MOSS_BLOCK, VINE -> colorAt("colors.moss", new Color(90, 120, 70));
            case DEEPSLATE, COBBLED_DEEPSLATE, POLISHED_DEEPSLATE, DEEPSLATE_BRICKS,
                    CRACKED_DEEPSLATE_BRICKS, DEEPSLATE_TILES, CRACKED_DEEPSLATE_TILES -> colorAt("colors.deepslate", new Color(60, 60, 65));

            case DIRT, COARSE_DIRT, ROOTED_DIRT, MUD -> colorAt("colors.dirt", new Color(110, 80, 55));
            case GRASS_BLOCK, SHORT_GRASS, TALL_GRASS, FERN -> colorAt("colors.grass", new Color(80, 130, 60));

            case OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS,
                    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG -> colorAt("colors.wood", new Color(135, 105, 65));

            case SAND, SANDSTONE, SMOOTH_SANDSTONE -> colorAt("colors.sand", new Color(210, 195, 140));

            case WATER -> colorAt("colors.water", new Color(60, 90, 190));
            case LAVA -> colorAt("colors.lava", new Color(230, 110, 20));

            case TORCH, WALL_TORCH, LANTERN, SOUL_LANTERN -> colorAt("colors.light", new Color(230, 200, 80));

            case GOLD_BLOCK -> colorAt("colors.gold", new Color(245, 210, 70));
            case IRON_BLOCK -> colorAt("colors.iron", new Color(210, 210, 215));
            case DIAMOND_BLOCK -> colorAt("colors.diamond", new Color(80, 220, 220));
            case EMERALD_BLOCK -> colorAt("colors.emerald", new Color(70, 210, 110));

            default -> {
                // Substring checks run in this order and the first hit wins, e.g.
                // BLACK_STAINED_GLASS matches GLASS and NETHER_BRICKS matches NETHER. Anything
                // unmatched gets colors.default.
                String n = m.name().toUpperCase(Locale.ROOT);
                if (n.contains("GLASS")) yield colorAt("colors.glass", new Color(200, 200, 210));
                if (n.contains("WOOL")) yield colorAt("colors.wool", new Color(190, 190, 190));
                if (n.contains("TERRACOTTA")) yield colorAt("colors.terracotta", new Color(155, 120, 100));
                if (n.contains("CONCRETE")) yield colorAt("colors.concrete", new Color(170, 170, 170));
                if (n.contains("LEAVES")) yield colorAt("colors.leaves", new Color(60, 120, 60));
                if (n.contains("NETHER")) yield colorAt("colors.nether", new Color(140, 60, 60));
                yield colorAt("colors.default", new Color(120, 120, 120));
            }
        };
    }

    private Color colorAt(String path, Color def) {
        // A missing path gives null from getString, which parseColor turns into def.
        String s = cfg.getString(path);
        return parseColor(s, def);
    }

    private static Color parseColor(String s, Color def) {
        // Accepted forms are "#RRGGBB" and "r,g,b". Anything else, such as "#fff" or "red", yields
        // def.
        if (s == null || s.isBlank()) return def;
        s = s.trim();

        try {
            if (s.startsWith("#") && s.length() == 7) {
                // Two hex digits cap each channel at 255, so no clamp is needed. A bad digit or an
                // invalid channel throws, and the catch below returns def.
                int r = Integer.parseInt(s.substring(1, 3), 16);
                int g = Integer.parseInt(s.substring(3, 5), 16);
                int b = Integer.parseInt(s.substring(5, 7), 16);
                return new Color(r, g, b);
            }

            if (s.contains(",")) {
                String[] p = s.split(",");
                // Fewer than three parts falls back to def. Extra parts are ignored, and each
                // value is clamped, so "300, -5, 40" becomes 255,0,40.
                if (p.length < 3) return def;
                int r = Integer.parseInt(p[0].trim());
                int g = Integer.parseInt(p[1].trim());
                int b = Integer.parseInt(p[2].trim());
                return new Color(clamp(r), clamp(g), clamp(b));
            }
        } catch (Exception ignored) {
            return def;
        }
        return def;
    }

    private static int clamp(int v) {
        // Limits a channel to 0..255, the range java.awt.Color accepts.
        return Math.max(0, Math.min(255, v));
    }
}
