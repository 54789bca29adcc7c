/*
 * Connects this plugin to a separately loaded economy plugin. It looks up that plugin's economy
 * object and methods through reflection, then offers balance, coin and pouch operations that
 * forward to the cached Method handles. Either init or reload must run first: they build the pouch
 * factory and run hookEconomy, which fills the method fields, the secret and the enabled flag.
 * Each economy call checks enabled and turns failures into empty results, zero or, for the balance
 * writers, an SQLException. Pouches are checked locally by comparing a stored HMAC-SHA256
 * signature, keyed with the economy's secret, against a freshly computed one.
 */
package de.branotor.progressiondungeonrw.currency;

import de.branotor.progressiondungeonrw.currency.items.PouchFactory;
import de.branotor.progressiondungeonrw.currency.util.Text;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Integration with ProgressionEconomy, accessed via reflection.
 *
 * Notes:
 * - Withdrawals mint a real Coin item.
 * - Deposits pass the parsed coin data (id + value) to the economy, which reports redeemed coins and invalid ones.
 */
public final class CurrencyService {
    private final JavaPlugin plugin;
    private final CurrencyConfig config;
    /**
     * Persistent-data keys under this plugin's namespace: kPouch holds the integer marker and kSig
     * holds the signature string that isValidPouch reads.
     */
    private final NamespacedKey kPouch;
    private final NamespacedKey kSig;

    /**
     * Null until init runs, so createPouch needs init first; it is rebuilt on every init and
     * reload so that it sees the current config.
     */
    private PouchFactory pouchFactory;

    /**
     * These fields are written by hookEconomy and read by the public methods; volatile makes each
     * new value visible to other threads, but they are updated one at a time, not as a unit.
     */
    private volatile boolean enabled;
    private volatile Plugin economyPlugin;
    private volatile Object eco; // Economy instance
    /**
     * Starts empty and is replaced during hookEconomy; sign reads it on each call, so signatures
     * always use the latest hooked secret.
     */
    private volatile String secret;

    /**
     * Resolved against the runtime class of eco on each hook, so the calls below only invoke and
     * never look methods up again.
     */
    private volatile Method mIsEnabled;
    private volatile Method mGetSecret;
    private volatile Method mGetBalance;
    private volatile Method mAddBalance;
    private volatile Method mSetBalance;
    private volatile Method mWithdrawCoin;
    private volatile Method mMintCoinForDrop;
    private volatile Method mParseCoin;
    private volatile Method mDepositCoins;
    /**
     * The economy's own coin data type, loaded through its class loader, because depositCoins
     * expects instances of that class and not this file's CoinData record.
     */
    private volatile Class<?> ecoCoinDataClass;
    private volatile Constructor<?> ecoCoinDataCtor;

    /**
     * Only prepares the keys and config; no economy lookup happens here, so enabled stays false
     * until init.
     */
    public CurrencyService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = new CurrencyConfig(plugin);
        this.kPouch = new NamespacedKey(plugin, "rw_pouch");
        this.kSig = new NamespacedKey(plugin, "rw_sig");
        this.secret = "";
    }

    public void init() {
        config.loadOrCreate();
        // The factory gets sign as a method reference, so it signs with the secret current at
        // pouch creation, even though hookEconomy sets the secret after this line.
        pouchFactory = new PouchFactory(plugin, config, kPouch, kSig, this::sign);
        hookEconomy();
    }

    public void reload() {
        config.reload();
        // Re-hooking picks up an economy plugin that was enabled later, or a changed secret.
        pouchFactory = new PouchFactory(plugin, config, kPouch, kSig, this::sign);
        hookEconomy();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CurrencyConfig getConfig() {
        return config;
    }

    private void hookEconomy() {
        try {
            this.economyPlugin = Bukkit.getPluginManager().getPlugin("ProgressionEconomy");
            // A missing or disabled economy plugin leaves the service disabled and the method
            // fields untouched.
            if (economyPlugin == null || !economyPlugin.isEnabled()) {
                enabled = false;
                plugin.getLogger().severe("[Coins] ProgressionEconomy nicht geladen -> Coinsystem deaktiviert.");
                return;
            }

            // getMethod finds only public methods, inherited ones included.
            Method getEco = economyPlugin.getClass().getMethod("getEco");
            eco = getEco.invoke(economyPlugin);
            if (eco == null) {
                enabled = false;
                plugin.getLogger().severe("[Coins] ProgressionEconomy.getEco() ist null -> Coinsystem deaktiviert.");
                return;
            }

            Class<?> ecoCls = eco.getClass();
            // If any of these methods is absent, NoSuchMethodException reaches the catch and
            // disables the service.
            mIsEnabled = ecoCls.getMethod("isEnabled");
            mGetSecret = ecoCls.getMethod("getSecret");
            mGetBalance = ecoCls.getMethod("getBalance", UUID.class);
            mAddBalance = ecoCls.getMethod("addBalance", UUID.class, long.class, String.class, String.class);
            mSetBalance = ecoCls.getMethod("setBalance", UUID.class, long.class, String.class, String.class);
            mWithdrawCoin = ecoCls.getMethod("withdrawCoin", Player.class, int.class);
            mMintCoinForDrop = ecoCls.getMethod("mintCoinForDrop", int.class);
            mParseCoin = ecoCls.getMethod("parseCoin", ItemStack.class);
            mDepositCoins = ecoCls.getMethod("depositCoins", Player.class, List.class);

            // Load the exact CoinData class and its constructor so the call signatures match.
            ClassLoader cl = economyPlugin.getClass().getClassLoader();
            // Class.forName with the economy's loader, and initialize set to true, yields the same
            // class object the economy uses for its parameters.
            ecoCoinDataClass = Class.forName("de.branotor.progressioneconomy.coin.CoinCodec$CoinData", true, cl);
            ecoCoinDataCtor = ecoCoinDataClass.getDeclaredConstructor(UUID.class, int.class);

            Object sec = mGetSecret.invoke(eco);
            // A null secret becomes the empty string, so sign never sees null from here.
            secret = sec == null ? "" : String.valueOf(sec);

            Object en = mIsEnabled.invoke(eco);
            // Only a Boolean true enables the service; any other return value keeps it disabled.
            enabled = (en instanceof Boolean b) && b;

            if (!enabled) {
                plugin.getLogger().severe("[Coins] ProgressionEconomy ist deaktiviert (DB/Config). Coinsystem deaktiviert.");
            }
        } catch (Throwable t) {
            // Any failure disables the service, but fields assigned before the failure keep their
            // new values.
            enabled = false;
            plugin.getLogger().severe("[Coins] Economy Hook Fehler: " + t.getMessage());
        }
    }

    // --------------------------
    // Balance API
    // --------------------------

    public long getBalance(UUID player) {
        // Returns 0 when disabled, when the result is not a Number, or on error, so callers cannot
        // tell a zero balance from a failure.
        if (!enabled) return 0L;
        try {
            Object out = mGetBalance.invoke(eco, player);
            return out instanceof Number n ? n.longValue() : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    public void addBalance(UUID player, long amount) throws SQLException {
        // When disabled this returns without changing anything and throws nothing; invocation
        // failures are wrapped in SQLException, with the two strings passed as the reason tag and
        // source note.
        if (!enabled) return;
        try {
            mAddBalance.invoke(eco, player, amount, "pdrw_add", "source=pdrw");
        } catch (Throwable t) {
            throw new SQLException(t);
        }
    }

    public void setBalance(UUID player, long amount) throws SQLException {
        if (!enabled) return;
        try {
            mSetBalance.invoke(eco, player, amount, "pdrw_set", "source=pdrw");
        } catch (Throwable t) {
            throw new SQLException(t);
        }
    }

    // --------------------------
    // Pouch
    // --------------------------

    public org.bukkit.inventory.ItemStack createPouch(int amount) {
        return pouchFactory.create(amount);
    }

    /**
     * Works even while the economy is disabled; a pouch passes only with the configured material,
     * marker 1 and a non-blank signature equal to sign("pouch") under the current secret, so
     * signatures from an earlier secret fail after a reload changes it.
     */
    public boolean isValidPouch(org.bukkit.inventory.ItemStack stack) {
        if (stack == null) return false;
        if (stack.getType() != config.pouchMaterial()) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer marker = pdc.get(kPouch, PersistentDataType.INTEGER);
        String sig = pdc.get(kSig, PersistentDataType.STRING);
        if (marker == null || marker != 1) return false;
        if (sig == null || sig.isBlank()) return false;
        return sig.equals(sign("pouch"));
    }

    // --------------------------
    // Coin API
    // --------------------------

    public record CoinData(UUID coinId, int value) {}

    /**
     * Reads coinId and value by reflection on whatever object the economy returns; a non-UUID id,
     * a non-Number value, a value of 0 or below, or any exception all yield empty.
     */
    public Optional<CoinData> parseCoin(org.bukkit.inventory.ItemStack stack) {
        if (!enabled) return Optional.empty();
        if (stack == null) return Optional.empty();

        try {
            Object optObj = mParseCoin.invoke(eco, stack);
            if (!(optObj instanceof Optional<?> opt)) return Optional.empty();
            if (opt.isEmpty()) return Optional.empty();

            Object cd = opt.get();
            Method mCoinId = cd.getClass().getMethod("coinId");
            Method mValue = cd.getClass().getMethod("value");

            Object idObj = mCoinId.invoke(cd);
            Object vObj = mValue.invoke(cd);

            if (!(idObj instanceof UUID id)) return Optional.empty();
            int v = (vObj instanceof Number n) ? n.intValue() : 0;
            if (v <= 0) return Optional.empty();

            return Optional.of(new CoinData(id, v));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    public boolean isValidCoin(org.bukkit.inventory.ItemStack stack) {
        // Also false whenever the service is disabled.
        return parseCoin(stack).isPresent();
    }

    /**
     * Withdraw money from player account and mint a Coin item in exchange.
     * On insufficient funds or errors it returns empty.
     */
    public Optional<org.bukkit.inventory.ItemStack> withdrawCoin(Player p, int value) {
        if (!enabled) return Optional.empty();
        if (p == null || value <= 0) return Optional.empty();

        try {
            Object optObj = mWithdrawCoin.invoke(eco, p, value);
            if (!(optObj instanceof Optional<?> opt)) return Optional.empty();
            // An empty Optional from the economy is treated as insufficient funds and tells the
            // player; a non-Optional or non-ItemStack result returns empty without a message.
            if (opt.isEmpty()) {
                p.sendMessage(Text.color(config.msgNotEnough()));
                return Optional.empty();
            }

            Object it = opt.get();
            if (it instanceof org.bukkit.inventory.ItemStack coin) {
                // %amount% is replaced with the formatted requested value, not the value read back
                // from the coin.
                p.sendMessage(Text.color(config.msgWithdrew().replace("%amount%", Text.formatAmount(value))));
                return Optional.of(coin);
            }
            return Optional.empty();
        } catch (Throwable t) {
            plugin.getLogger().severe("[Coins] withdrawCoin Fehler: " + t.getMessage());
            p.sendMessage("§cDB-Fehler.");
            return Optional.empty();
        }
    }

    /**
     * Deposit a list of coins.
     */
    public CurrencyDatabase.DepositResult depositCoins(Player p, List<CoinData> coins) {
        // Each early exit returns a zero result: nothing deposited, no redeemed ids, no invalid
        // count.
        if (!enabled) return new CurrencyDatabase.DepositResult(0L, java.util.Set.of(), 0);
        if (ecoCoinDataCtor == null) return new CurrencyDatabase.DepositResult(0L, java.util.Set.of(), 0);
        if (p == null || coins == null || coins.isEmpty()) return new CurrencyDatabase.DepositResult(0L, java.util.Set.of(), 0);

        try {
            List<Object> req = new ArrayList<>(coins.size());
            for (CoinData c : coins) {
                // Null entries are skipped; if every entry was null, the economy is still called
                // with an empty list.
                if (c == null) continue;
                req.add(ecoCoinDataCtor.newInstance(c.coinId(), c.value()));
            }

            Object res = mDepositCoins.invoke(eco, p, req);
            if (res == null) return new CurrencyDatabase.DepositResult(0L, java.util.Set.of(), 0);

            // The result fields are read by name from its runtime class, so the economy's result
            // type needs no compile-time link.
            Method mDeposited = res.getClass().getMethod("deposited");
            Method mRedeemed = res.getClass().getMethod("redeemedCoins");
            Method mInvalid = res.getClass().getMethod("invalidCount");

            // A null or non-Number value throws here, which the catch turns into a zero result and
            // a DB error message.
            long deposited = ((Number) mDeposited.invoke(res)).longValue();
            @SuppressWarnings("unchecked")
            Set<UUID> redeemed = (Set<UUID>) mRedeemed.invoke(res);
            int invalid = ((Number) mInvalid.invoke(res)).intValue();

            // The player is only messaged when something was credited; invalid coins alone produce
            // no message.
            if (deposited > 0) {
                p.sendMessage(Text.color(config.msgDeposited().replace("%amount%", Text.formatAmount(deposited))));
            }

            // A null redeemed set becomes an empty one; otherwise the returned set is passed
            // through as is.
            return new CurrencyDatabase.DepositResult(deposited, redeemed == null ? Set.of() : redeemed, invalid);
        } catch (Throwable t) {
            plugin.getLogger().severe("[Coins] depositCoins Fehler: " + t.getMessage());
            p.sendMessage("§cDB-Fehler.");
            return new CurrencyDatabase.DepositResult(0L, java.util.Set.of(), 0);
        }
    }

    /**
     * Mint a coin without messaging (for drops).
     */
    public Optional<org.bukkit.inventory.ItemStack> mintCoinForDrop(int value) {
        // Same checks as withdrawCoin, but it sends no player messages; only errors are logged.
        if (!enabled) return Optional.empty();
        if (value <= 0) return Optional.empty();

        try {
            Object optObj = mMintCoinForDrop.invoke(eco, value);
            if (!(optObj instanceof Optional<?> opt)) return Optional.empty();
            if (opt.isEmpty()) return Optional.empty();

            Object it = opt.get();
            if (it instanceof org.bukkit.inventory.ItemStack coin) {
                return Optional.of(coin);
            }
            return Optional.empty();
        } catch (Throwable t) {
            plugin.getLogger().severe("[Coins] mintCoinForDrop Fehler: " + t.getMessage());
            return Optional.empty();
        }
    }

    /**
     * HMAC-SHA256 over the payload's UTF-8 bytes, keyed with the current secret's UTF-8 bytes,
     * Base64 encoded; any exception gives "", which never matches a stored signature because
     * isValidPouch rejects blank ones first.
     */
    private String sign(String payload) {
        String s = secret == null ? "" : secret;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(s.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] out = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return "";
        }
    }
}
