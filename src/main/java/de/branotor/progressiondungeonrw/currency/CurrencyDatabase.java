/*
 * Stores player balances and individually tracked coins in two MariaDB tables whose names come
 * from CurrencyConfig. init() creates the tables, and every operation opens its own connection.
 * Coins are minted as rows with redeemed=0, either by withdrawAndMint, which deducts the value
 * from the balance in the same transaction, or by mintCoin without any deduction. depositCoins
 * flips each valid coin to redeemed=1 and credits the summed value to the player. Multi-statement
 * operations turn off auto-commit and reach commit only after every statement succeeded, so
 * balance changes and coin rows move together.
 */
package de.branotor.progressiondungeonrw.currency;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class CurrencyDatabase {

    private final JavaPlugin plugin;
    private final CurrencyConfig config;
    /**
     * Built once here, so host, port and database name from a reloaded config apply only to a new
     * instance, while user, password and table names are re-read on every call.
     */
    private final String jdbcUrl;

    public CurrencyDatabase(JavaPlugin plugin, CurrencyConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.jdbcUrl = "jdbc:mariadb://" + config.dbHost() + ":" + config.dbPort() + "/" + config.dbName()
                + "?useUnicode=true&characterEncoding=utf8";
    }

    public void init() throws SQLException {
        // Loading the class registers the driver with DriverManager; if it is missing, the error
        // is ignored here and open() then fails with an SQLException.
        try { Class.forName("org.mariadb.jdbc.Driver"); } catch (ClassNotFoundException ignored) {}
        ensureTables();
    }

    /**
     * A fresh connection per call with no pooling; every caller closes it through
     * try-with-resources.
     */
    private Connection open() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, config.dbUser(), config.dbPass());
    }

    private void ensureTables() throws SQLException {
        String bal = config.balanceTable();
        String coins = config.coinsTable();

        try (Connection c = open();
             Statement st = c.createStatement()) {

            // uuid is CHAR(36) because UUID.toString() always produces 36 characters; one row per
            // player, keyed by that string.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + bal + " ("
                    + "uuid CHAR(36) NOT NULL,"
                    + "balance BIGINT NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY (uuid)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            // Each coin row records its value and a redeemed flag that the methods below only ever
            // set to 0 on insert and 1 on deposit.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + coins + " ("
                    + "coin_id CHAR(36) NOT NULL,"
                    + "value INT NOT NULL,"
                    + "redeemed TINYINT(1) NOT NULL DEFAULT 0,"
                    + "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "PRIMARY KEY (coin_id),"
                    + "INDEX idx_redeemed (redeemed)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        }
    }

    /**
     * Returns 0 both for a player without a row and when the query fails (the error is only
     * logged), so callers cannot tell an empty balance from a database error.
     */
    public long getBalance(UUID uuid) {
        String bal = config.balanceTable();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement("SELECT balance FROM " + bal + " WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[Coins] DB getBalance Fehler: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Non-positive amounts are ignored. The upsert creates the row with the amount on first use
     * and otherwise adds to it, e.g. 100 plus 25 gives 125.
     */
    public void addBalance(UUID uuid, long amount) throws SQLException {
        if (amount <= 0) return;
        String bal = config.balanceTable();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO " + bal + " (uuid,balance) VALUES (?,?) " +
                             "ON DUPLICATE KEY UPDATE balance = balance + VALUES(balance)"
             )) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, amount);
            ps.executeUpdate();
        }
    }


    /**
     * Banks multiple coins at once:
     * - verifies each coin exists in the coins table
     * - verifies value matches expected
     * - marks redeemed=1 atomically per coin
     * - adds total to player's balance
     *
     * Returns the deposit result.
     */
    public DepositResult depositCoins(UUID player, List<CoinRequest> coins) throws SQLException {
        if (coins == null || coins.isEmpty()) return new DepositResult(0, Set.of(), 0);

        String bal = config.balanceTable();
        String t = config.coinsTable();

        long sum = 0;
        int invalid = 0;
        Set<UUID> redeemed = new HashSet<>();

        try (Connection c = open()) {
            // All coin updates and the balance credit share this transaction, so nothing is
            // visible to others before the commit below.
            c.setAutoCommit(false);

            for (CoinRequest r : coins) {
                // Null entries and null ids are counted as invalid rather than aborting the whole
                // batch.
                if (r == null || r.coinId() == null) { invalid++; continue; }

                // lock-read
                Integer value = null;
                Integer redeemedFlag = null;

                // FOR UPDATE locks the coin row until commit, so a concurrent deposit of the same
                // coin waits and then reads redeemed=1.
                try (PreparedStatement sel = c.prepareStatement(
                        "SELECT value, redeemed FROM " + t + " WHERE coin_id=? FOR UPDATE")) {
                    sel.setString(1, r.coinId().toString());
                    try (ResultSet rs = sel.executeQuery()) {
                        if (rs.next()) {
                            value = rs.getInt(1);
                            redeemedFlag = rs.getInt(2);
                        }
                    }
                }

                if (value == null) { invalid++; continue; } // unknown coin
                if (redeemedFlag != null && redeemedFlag == 1) { invalid++; continue; } // already redeemed
                // value is unboxed for the comparison; a coin stored as 50 but presented as 5 is
                // rejected.
                if (value != r.expectedValue()) { invalid++; continue; } // forged value

                // mark redeemed atomically
                int ok;
                // The redeemed=0 guard means zero rows change if the coin was already flipped,
                // including a coin id repeated later in the same list, which this transaction has
                // already marked.
                try (PreparedStatement upd = c.prepareStatement(
                        "UPDATE " + t + " SET redeemed=1 WHERE coin_id=? AND redeemed=0")) {
                    upd.setString(1, r.coinId().toString());
                    ok = upd.executeUpdate();
                }

                // Example: requests for an unknown id, a valid 10-coin and a 5-coin stored as 50
                // give sum 10, one redeemed id and invalid 2.
                if (ok == 1) {
                    sum += value;
                    redeemed.add(r.coinId());
                } else {
                    invalid++;
                }
            }

            // When no coin was valid the balance table is not touched, and no player row is
            // created.
            if (sum > 0) {
                // ensure player row exists and add
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + bal + " (uuid,balance) VALUES (?,?) " +
                                "ON DUPLICATE KEY UPDATE balance = balance + VALUES(balance)"
                )) {
                    ps.setString(1, player.toString());
                    ps.setLong(2, sum);
                    ps.executeUpdate();
                }
            }

            // Reached only when every statement succeeded; any SQLException skips it and is logged
            // and rethrown below.
            c.commit();
            return new DepositResult(sum, Collections.unmodifiableSet(redeemed), invalid);
        } catch (SQLException e) {
            plugin.getLogger().severe("[Coins] DB depositCoins Fehler: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns false for a non-positive amount or an insufficient balance, and true only when
     * exactly one row was debited.
     */
    public boolean withdraw(UUID uuid, long amount) throws SQLException {
        if (amount <= 0) return false;
        String bal = config.balanceTable();

        try (Connection c = open()) {
            c.setAutoCommit(false);

            // ensure row exists
            try (PreparedStatement ins = c.prepareStatement(
                    "INSERT INTO " + bal + " (uuid,balance) VALUES (?,0) ON DUPLICATE KEY UPDATE balance=balance")) {
                ins.setString(1, uuid.toString());
                ins.executeUpdate();
            }

            int updated;
            // The balance >= ? condition does the check and the deduction in one statement, so the
            // balance cannot go negative: with 30 stored, withdrawing 50 updates 0 rows.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + bal + " SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                ps.setLong(1, amount);
                ps.setString(2, uuid.toString());
                ps.setLong(3, amount);
                updated = ps.executeUpdate();
            }

            // Rolling back also undoes the placeholder row inserted above for a player who had
            // none.
            if (updated != 1) {
                c.rollback();
                return false;
            }

            c.commit();
            return true;
        }
    }

    

    /**
     * Atomically:
     * - checks & deducts value from player balance (if sufficient)
     * - mints a new coin row in the coins table (redeemed=0)
     *
     * Returns coinId on success, or empty if insufficient balance.
     */
    public Optional<UUID> withdrawAndMint(UUID player, int value) throws SQLException {
        // Same debit pattern as withdraw, with the new coin row inserted in the same transaction
        // before commit.
        if (value <= 0) return Optional.empty();
        String bal = config.balanceTable();
        String t = config.coinsTable();

        try (Connection c = open()) {
            c.setAutoCommit(false);

            // ensure row exists
            try (PreparedStatement ins = c.prepareStatement(
                    "INSERT INTO " + bal + " (uuid,balance) VALUES (?,0) ON DUPLICATE KEY UPDATE balance=balance")) {
                ins.setString(1, player.toString());
                ins.executeUpdate();
            }

            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + bal + " SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                ps.setLong(1, value);
                ps.setString(2, player.toString());
                ps.setLong(3, value);
                updated = ps.executeUpdate();
            }

            // Insufficient balance: nothing is debited and no coin is created.
            if (updated != 1) {
                c.rollback();
                return Optional.empty();
            }

            // A random UUID serves as the coin's primary key; the caller must carry it on the coin
            // so depositCoins can find the row later.
            UUID coinId = UUID.randomUUID();
            try (PreparedStatement insCoin = c.prepareStatement(
                    "INSERT INTO " + t + " (coin_id,value,redeemed) VALUES (?,?,0)")) {
                insCoin.setString(1, coinId.toString());
                insCoin.setInt(2, value);
                insCoin.executeUpdate();
            }

            // If the coin insert had failed, the exception skips this commit, so the debit is
            // never committed without its coin.
            c.commit();
            return Optional.of(coinId);
        } catch (SQLException e) {
            plugin.getLogger().severe("[Coins] DB withdrawAndMint Fehler: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Creates a redeemable coin row without touching any balance; non-positive values throw
     * IllegalArgumentException.
     */
    public UUID mintCoin(int value) throws SQLException {
        if (value <= 0) throw new IllegalArgumentException("value must be > 0");
        String t = config.coinsTable();
        UUID coinId = UUID.randomUUID();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO " + t + " (coin_id,value,redeemed) VALUES (?,?,0)")) {
            ps.setString(1, coinId.toString());
            ps.setInt(2, value);
            ps.executeUpdate();
        }
        return coinId;
    }

    public void setBalance(UUID uuid, long balance) throws SQLException {
        // Negative input is clamped to 0, and the upsert overwrites rather than adds, e.g. setting
        // 40 over 100 leaves 40.
        if (balance < 0) balance = 0;
        String bal = config.balanceTable();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO " + bal + " (uuid,balance) VALUES (?,?) " +
                             "ON DUPLICATE KEY UPDATE balance = VALUES(balance)"
             )) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, balance);
            ps.executeUpdate();
        }
    }

    /**
     * A coin id together with the value the presented item claims; depositCoins checks that value
     * against the stored row.
     */
    public record CoinRequest(UUID coinId, int expectedValue) {}
    /**
     * Amount credited, ids actually redeemed, and how many requests were rejected for any reason.
     */
    public record DepositResult(long deposited, Set<UUID> redeemedCoins, int invalidCount) {}
}
