/*
 * Loads coins.yml from the plugin's data folder and exposes typed getters over it, each with a
 * built-in default for a missing key. If the file is absent, it is created from the packaged
 * template or, failing that, as an empty file. On a load where currency.secret is blank, 64 random
 * hex characters are written back to the file. The denomination list is rebuilt from
 * currency.max_denom on every load or reload and cached. loadOrCreate() must run before any
 * getter, because every getter reads cfg.
 */
package de.branotor.progressiondungeonrw.currency;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CurrencyConfig {

    private final JavaPlugin plugin;
    /**
     * Set by loadOrCreate; reload treats null here as "never loaded" and does a full load first.
     */
    private File file;
    /**
     * Replaced as a whole on each load, so getters always read the most recently loaded file and
     * hold no cached values themselves.
     */
    private FileConfiguration cfg;

    // precomputed denominations (nice values)
    private List<Integer> denominations = List.of();

    public CurrencyConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Safe to call when the file is missing: the template is copied without overwriting an
     * existing file, and any failure falls back to an empty file, which then gets only the
     * generated secret.
     */
    public void loadOrCreate() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        file = new File(plugin.getDataFolder(), "coins.yml");
        if (!file.exists()) {
            // write default template
            try {
                plugin.saveResource("coins.yml", false);
            } catch (Throwable ignored) {
                // if no resource is packaged, create empty file
                try { file.createNewFile(); } catch (IOException ignored2) {}
            }
        }
        cfg = YamlConfiguration.loadConfiguration(file);

        // Ensure secret exists (auto-generate if empty)
        String secret = cfg.getString("currency.secret", "");
        // A blank or missing secret is replaced and saved at once, so later loads find it and keep
        // the same value.
        if (secret == null || secret.isBlank()) {
            secret = randomHex(32);
            cfg.set("currency.secret", secret);
            save();
            plugin.getLogger().info("[Coins] currency.secret wurde automatisch gesetzt.");
        }

        // Runs last so the denominations match the file just loaded.
        rebuildDenoms();
    }

    public void reload() {
        // A first call without a prior load goes through loadOrCreate, which also fills a missing
        // secret; reload itself never writes the file.
        if (file == null) loadOrCreate();
        cfg = YamlConfiguration.loadConfiguration(file);
        rebuildDenoms();
    }

    private void rebuildDenoms() {
        // With the default 5,000,000 this yields 21 values, from 1, 2, 5 up to 1,000,000,
        // 2,000,000, 5,000,000.
        int max = cfg.getInt("currency.max_denom", 5_000_000);
        denominations = buildDenominations(max);
    }

    private void save() {
        try { cfg.save(file); }
        catch (IOException e) { plugin.getLogger().severe("[Coins] Konnte coins.yml nicht speichern: " + e.getMessage()); }
    }

    // ====== DB ======
    public boolean dbEnabled() { return cfg.getBoolean("database.enabled", true); }
    public String dbHost() { return cfg.getString("database.host", "127.0.0.1"); }
    public int dbPort() { return cfg.getInt("database.port", 3306); }
    public String dbName() { return cfg.getString("database.name", "DBNAME"); }
    public String dbUser() { return cfg.getString("database.user", "DBUSER"); }
    public String dbPass() { return cfg.getString("database.pass", "CHANGE_ME"); }
    public String balanceTable() { return cfg.getString("database.balance_table", "rw_balance"); }
    public String coinsTable() { return cfg.getString("database.coins_table", "rw_coins"); }

    /**
     * Returns an empty string rather than null when the key is absent.
     */
    public String secret() { return Objects.requireNonNullElse(cfg.getString("currency.secret"), ""); }

    // ====== Coin ======
    public Material coinMaterial() { return parseMaterial(cfg.getString("coin.material", "SUNFLOWER"), Material.SUNFLOWER); }
    public String coinName() { return cfg.getString("coin.display_name", "&6Aurelium"); }
    public List<String> coinLore() { return cfg.getStringList("coin.lore"); }
    public int coinCmdBase() { return cfg.getInt("coin.cmd_base", 0); }

    // ====== Pouch ======
    public Material pouchMaterial() { return parseMaterial(cfg.getString("pouch.material", "SHULKER_SHELL"), Material.SHULKER_SHELL); }
    public String pouchName() { return cfg.getString("pouch.display_name", "&eMünzbeutel"); }
    public List<String> pouchLore() { return cfg.getStringList("pouch.lore"); }
    public int pouchCmd() { return cfg.getInt("pouch.custom_model_data", 0); }

    // ====== GUI ======
    public String guiTitle() { return cfg.getString("gui.title", "&8Münzbeutel"); }
    public Material guiFiller() { return parseMaterial(cfg.getString("gui.filler_material", "LIGHT_GRAY_STAINED_GLASS_PANE"), Material.LIGHT_GRAY_STAINED_GLASS_PANE); }
    public List<Integer> depositSlots() {
        List<Integer> out = cfg.getIntegerList("gui.deposit_slots");
        // Falls back to a fixed 3x3 block of slots when the list is missing or empty.
        if (out == null || out.isEmpty()) return List.of(28,29,30, 37,38,39, 46,47,48);
        return out;
    }
    public int depositButtonSlot() { return cfg.getInt("gui.deposit_button_slot", 42); }
    public int closeButtonSlot() { return cfg.getInt("gui.close_button_slot", 49); }
    public int balanceHeadSlot() { return cfg.getInt("gui.balance_head_slot", 45); }

    // ====== Messages ======
    public String msgNotEnough() { return cfg.getString("messages.not_enough", "&cNicht genug Guthaben."); }
    public String msgInventoryFull() { return cfg.getString("messages.inventory_full", "&cInventar voll."); }
    public String msgDeposited() { return cfg.getString("messages.deposited", "&aEingezahlt: &e%amount%"); }
    public String msgWithdrew() { return cfg.getString("messages.withdrew", "&aAusgezahlt: &e%amount%"); }

    // ====== Denominations ======
    public List<Integer> denominations() { return denominations; }

    /**
     * Linear scan over the cached list; returns -1 for any value that is not an exact
     * denomination, e.g. 3 or 0.
     */
    public int denomIndex(int value) {
        for (int i = 0; i < denominations.size(); i++) {
            if (denominations.get(i) == value) return i;
        }
        return -1;
    }

    /**
     * Blank, null or unrecognised names yield the fallback, so a typo in the file never produces a
     * null Material.
     */
    private static Material parseMaterial(String s, Material fallback) {
        if (s == null || s.isBlank()) return fallback;
        Material m = Material.matchMaterial(s.trim());
        return m == null ? fallback : m;
    }

    /**
     * Builds the 1-2-5 series per power of ten up to max. For max 50: base 1 adds 1, 2, 5; base 10
     * adds 10, 20, 50; base 100 exceeds 50 and stops, giving [1, 2, 5, 10, 20, 50]. A max below 1
     * gives an empty list.
     */
    private static List<Integer> buildDenominations(int max) {
        List<Integer> out = new ArrayList<>();
        long base = 1;
        while (base <= max) {
            // 1x, 2x, 5x steps
            long a = base;
            // Products are computed in long so base*5 cannot overflow near Integer.MAX_VALUE; each
            // value added is at most max, so the int cast keeps it unchanged.
            long b = base * 2;
            long c = base * 5;
            if (a <= max) out.add((int) a);
            if (b <= max) out.add((int) b);
            if (c <= max) out.add((int) c);
            base *= 10;
        }
        // Sorting brings any duplicates next to each other, so the loop below only has to compare
        // each value with its predecessor.
        out.sort(Integer::compareTo);
        // unique
        List<Integer> uniq = new ArrayList<>();
        Integer last = null;
        for (Integer v : out) {
            if (!Objects.equals(last, v)) uniq.add(v);
            last = v;
        }
        return Collections.unmodifiableList(uniq);
    }

    /**
     * Each random byte becomes two lowercase hex digits, so 32 bytes give a 64-character string.
     */
    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }
}
