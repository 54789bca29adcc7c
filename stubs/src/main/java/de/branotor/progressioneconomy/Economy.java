// Stand-in for the ProgressionEconomy plug-in (see README): balances and coins, kept in memory.
package de.branotor.progressioneconomy;

import de.branotor.progressioneconomy.coin.CoinCodec;
import de.branotor.progressioneconomy.coin.CoinCodec.CoinData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class Economy {
    public record DepositResult(long deposited, Set<UUID> redeemedCoins, int invalidCount) {}

    private final Plugin plugin;
    private final CoinCodec codec;
    private final Map<UUID, Long> balances = new HashMap<>();
    /** Minted coins not yet banked, id to value. */
    private final Map<UUID, Integer> open = new HashMap<>();

    public Economy(Plugin plugin) {
        this.plugin = plugin;
        this.codec = new CoinCodec(plugin);
    }

    public boolean isEnabled() { return plugin.isEnabled(); }

    public String getSecret() { return "progression-economy-standin"; }

    public synchronized long getBalance(UUID player) { return balances.getOrDefault(player, 0L); }

    public synchronized void addBalance(UUID player, long amount, String reason, String source) {
        balances.merge(player, amount, Long::sum);
    }

    public synchronized void setBalance(UUID player, long amount, String reason, String source) {
        balances.put(player, amount);
    }

    /** A coin worth value, paid from the player's balance; empty when the balance is too low. */
    public synchronized Optional<ItemStack> withdrawCoin(Player p, int value) {
        if (p == null || value <= 0) return Optional.empty();
        long bal = getBalance(p.getUniqueId());
        if (bal < value) return Optional.empty();
        balances.put(p.getUniqueId(), bal - value);
        return Optional.of(mint(value));
    }

    /** A new coin; no balance changes. */
    public synchronized Optional<ItemStack> mintCoinForDrop(int value) {
        return value <= 0 ? Optional.empty() : Optional.of(mint(value));
    }

    public Optional<CoinData> parseCoin(ItemStack stack) { return codec.decode(stack); }

    /** Banks each known, not yet banked coin whose value matches; every other entry counts as invalid. */
    public synchronized DepositResult depositCoins(Player p, List<CoinData> coins) {
        long sum = 0;
        int invalid = 0;
        Set<UUID> redeemed = new HashSet<>();
        for (CoinData c : coins) {
            Integer v = c == null ? null : open.get(c.coinId());
            if (v == null || v != c.value()) { invalid++; continue; }
            open.remove(c.coinId());
            sum += v;
            redeemed.add(c.coinId());
        }
        if (sum > 0) balances.merge(p.getUniqueId(), sum, Long::sum);
        return new DepositResult(sum, redeemed, invalid);
    }

    private ItemStack mint(int value) {
        UUID id = UUID.randomUUID();
        open.put(id, value);
        return codec.encode(new CoinData(id, value));
    }
}
