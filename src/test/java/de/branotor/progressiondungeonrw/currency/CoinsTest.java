/*
 * Tests the coin currency end to end: the pdrw coins commands, the shipped coins.yml defaults, the
 * 54-slot GUI a pouch opens with its withdraw buttons and deposit slots, and the banking of coins
 * picked up from the ground. Balances are read from the currency service by player UUID. The GUI
 * is checked through the open top inventory and the balance lore of the head item in slot 45. Most
 * GUI tests start from openGui, so Alex begins with a known 120 coins and a pouch in slot 0.
 */
package de.branotor.progressiondungeonrw.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.TestServer;
import de.branotor.progressiondungeonrw.currency.gui.CoinGuiHolder;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PlayerImpl;

class CoinsTest {

    /** The 50 button: the sixth denomination (1, 2, 5, 10, 20, 50) in the first row, after the filler column. */
    private static final int BUTTON_50 = 6;
    /**
     * Raw slot of the deposit button; theShippedCoinsYmlHoldsTheCodesDefaults checks that the
     * shipped coins.yml sets the same 42.
     */
    private static final int DEPOSIT = 42;
    /** Raw slot of hotbar slot i below the 54-slot GUI. */
    private static int hotbar(int i) { return 81 + i; }

    @TempDir
    Path dir;

    /**
     * Reads the stored balance directly rather than through a command, so no chat output is added.
     */
    private static long balance(TestServer s, PlayerImpl p) {
        return s.plugin.getCurrencyService().getBalance(p.getUniqueId());
    }

    /** Alex with 120 coins and a pouch in hotbar slot 0, right-clicks it: the GUI is open. */
    private static Inventory openGui(TestServer s, PlayerImpl alex) {
        s.console("pdrw coins add Alex 120");
        // The pouch lands in slot 0 of the otherwise empty inventory; that slot is selected next
        // so the right click uses it.
        s.console("pdrw coins pouch Alex");
        alex.selectSlot(0);
        // The interaction is cancelled when the GUI opens, so the pouch is not used as an ordinary
        // item.
        assertTrue(alex.click(null, true).isCancelled());
        return alex.getOpenInventory().getTopInventory();
    }

    /**
     * Colour codes are stripped so the lore can be compared as plain text such as "Guthaben: 120".
     */
    private static String headLore(Inventory gui) {
        return ChatColor.stripColor(gui.getItem(45).getItemMeta().getLore().get(0));
    }

    /**
     * The true flag gives the server the coin economy; withoutTheEconomyCoinsAreOff passes false
     * and gets the inactive message.
     */
    @Test
    void commandsShowAndChangeTheBalance() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            PlayerImpl alex = s.join("Alex", false);
            assertEquals("OK. Guthaben von Alex: 120", s.console("pdrw coins add Alex 120"));
            assertEquals("Guthaben: 120", s.run(alex, "pdrw coins"));
            assertEquals("Guthaben: 120", s.run(alex, "pdrw coins balance"));
            assertEquals("Guthaben von Alex: 120", s.console("pdrw coins balance Alex"));
            // 120 + 1000 = 1120, printed with a dot as the thousands separator.
            assertEquals("OK. Guthaben von Alex: 1.120", s.console("pdrw coins add Alex 1000"));
            // A negative set ends at 0, so the balance is not left below zero.
            assertEquals("OK. Guthaben von Alex: 0", s.console("pdrw coins set Alex -5"));

            assertEquals("Ungültige Zahl.", s.console("pdrw coins add Alex zwölf"));
            assertEquals("Usage: /pdrw coins set <player> <amount>", s.console("pdrw coins set Alex"));
            assertEquals("Spieler nicht online: Bob", s.console("pdrw coins add Bob 5"));
            // The console has no balance of its own, so a bare pdrw coins from it returns the
            // console usage.
            assertEquals("Console: /pdrw coins balance <player>", s.console("pdrw coins"));
            // Players may read their own balance only.
            assertEquals("Keine Rechte.", s.run(alex, "pdrw coins add Alex 5"));
            assertEquals("Keine Rechte.", s.run(alex, "pdrw coins balance Alex"));
            assertEquals("Keine Rechte.", s.run(alex, "pdrw coins pouch"));
            // None of the refused commands changed anything, so the balance is still the 0 left by
            // set -5.
            assertEquals(0, balance(s, alex));
        }
    }

    @Test
    void withoutTheEconomyCoinsAreOff() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", true);
            // The player command and the console command both get the same inactive message.
            assertEquals("Coinsystem ist nicht aktiv. (coins.yml / DB prüfen)", s.run(alex, "pdrw coins"));
            assertEquals("Coinsystem ist nicht aktiv. (coins.yml / DB prüfen)", s.console("pdrw coins add Alex 5"));
        }
    }

    @Test
    void theShippedCoinsYmlHoldsTheCodesDefaults() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            CurrencyConfig cfg = s.plugin.getCurrencyService().getConfig();
            File file = new File(s.plugin.getDataFolder(), "coins.yml");
            // The file text itself is checked, so the default has to be in the shipped file and
            // not only in the code.
            assertTrue(Files.readString(file.toPath()).contains("deposit_button_slot: 42"));
            assertEquals(64, cfg.secret().length(), "a blank secret is generated and kept");
            // Snapshot the settings as loaded from the shipped file, empty the file and reload;
            // equal maps mean the shipped file and the code defaults agree on every compared
            // setting.
            Map<String, Object> shipped = settings(cfg);
            Files.writeString(file.toPath(), "");
            s.console("pdrw reload");
            assertEquals(shipped, settings(cfg));
        }
    }

    /** Every setting CurrencyConfig offers, but the generated secret. */
    private static Map<String, Object> settings(CurrencyConfig cfg) throws Exception {
        // Map equality ignores order, so the unspecified order of getDeclaredMethods does not
        // matter.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Method m : CurrencyConfig.class.getDeclaredMethods()) {
            // Only public accessors without parameters are invoked; secret is left out because it
            // is generated, and loadOrCreate and reload are skipped by name so that only values
            // are read.
            if (Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 0 && !m.getName().equals("secret")
                    && !m.getName().equals("loadOrCreate") && !m.getName().equals("reload")) {
                out.put(m.getName(), m.invoke(cfg));
            }
        }
        return out;
    }

    @Test
    void thePouchOpensTheGuiWhoseButtonsWithdrawAndDeposit() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            PlayerImpl alex = s.join("Alex", false);
            // The count 2 puts both pouches as one stack in slot 0.
            assertEquals("Gegeben: 2x Münzbeutel an Alex", s.console("pdrw coins pouch Alex 2"));
            assertEquals(2, alex.getInventory().getItem(0).getAmount());
            // A plain shulker shell is no pouch.
            alex.getInventory().setItem(8, new ItemStack(Material.SHULKER_SHELL));
            alex.selectSlot(8);
            // The click on a plain shell is not cancelled and no inventory opens, so the check
            // must look beyond the material.
            assertFalse(alex.click(null, true).isCancelled());
            assertNull(alex.getOpenInventory());
            alex.getInventory().setItem(8, null);
            Inventory gui = openGui(s, alex);
            assertTrue(gui.getHolder() instanceof CoinGuiHolder);
            assertEquals(54, gui.getSize());
            assertEquals("Guthaben: 120", headLore(gui));

            // Two 50 coins are withdrawn, a third is refused.
            assertFalse(alex.clickSlot(BUTTON_50, false));
            assertFalse(alex.clickSlot(BUTTON_50, false));
            assertFalse(alex.clickSlot(BUTTON_50, false));
            assertTrue(alex.chatLog().endsWith("Ausgezahlt: 50\nAusgezahlt: 50\nNicht genug Guthaben."), alex.chatLog());
            assertEquals(20, balance(s, alex));
            assertEquals("Guthaben: 20", headLore(gui));
            // The two withdrawn coins sit in hotbar slots 1 and 2, not in one stack, which the
            // deposit steps below rely on.
            ItemStack coin = alex.getInventory().getItem(1);
            assertEquals(Material.SUNFLOWER, coin.getType());
            assertTrue(s.plugin.getCurrencyService().isValidCoin(coin));

            // One goes by cursor into a deposit slot, the other by shift-click; deposit banks both.
            assertTrue(alex.clickSlot(hotbar(1), false));
            assertTrue(alex.clickSlot(28, false));
            // The shift-click leaves hotbar slot 2 empty and the coin shows up in the next deposit
            // slot, 29.
            assertFalse(alex.clickSlot(hotbar(2), true));
            assertNull(alex.getInventory().getItem(2));
            assertEquals(Material.SUNFLOWER, gui.getItem(29).getType());
            // Depositing banks both coins, 20 + 50 + 50 = 120, and clears both deposit slots.
            assertFalse(alex.clickSlot(DEPOSIT, false));
            assertTrue(alex.chatLog().endsWith("Eingezahlt: 100"), alex.chatLog());
            assertEquals(120, balance(s, alex));
            assertEquals("Guthaben: 120", headLore(gui));
            assertNull(gui.getItem(28));
            assertNull(gui.getItem(29));

            // Buttons and filler stay put; a pouch may not go into a deposit slot.
            assertFalse(alex.clickSlot(0, false));
            // The pouch is picked up onto the cursor, but putting it into deposit slot 28 is
            // refused and the slot stays empty.
            assertTrue(alex.clickSlot(hotbar(0), false));
            assertFalse(alex.clickSlot(28, false));
            assertNull(gui.getItem(28));
        }
    }

    /**
     * A cloned coin carries the same data as the real one, yet only one of the two is banked.
     */
    @Test
    void aCoinIsBankedOnceAndWhatIsLeftComesBackOnClose() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            PlayerImpl alex = s.join("Alex", false);
            Inventory gui = openGui(s, alex);
            alex.clickSlot(BUTTON_50, false);
            // The clone goes into hotbar slot 2, so both items can be moved into the deposit slots
            // one after the other.
            ItemStack copy = alex.getInventory().getItem(1).clone();
            alex.getInventory().setItem(2, copy);

            // Both copies go in; only one is banked, the other stays.
            alex.clickSlot(hotbar(1), false);
            alex.clickSlot(28, false);
            alex.clickSlot(hotbar(2), false);
            alex.clickSlot(29, false);
            alex.clickSlot(DEPOSIT, false);
            // 70 left after the withdrawal + 50 = 120; only one coin counts, and one of the two
            // slots keeps its item.
            assertEquals(120, balance(s, alex));
            assertEquals(1, (gui.getItem(28) == null ? 0 : 1) + (gui.getItem(29) == null ? 0 : 1));
            alex.clickSlot(DEPOSIT, false);
            assertEquals(120, balance(s, alex));
            // A second deposit banks nothing and sends no message, so "Eingezahlt" appears exactly
            // once; n hits split the log into n + 1 parts.
            assertEquals(1, alex.chatLog().split("Eingezahlt").length - 1);

            // Closing the GUI empties the deposit slots and returns what was left into the player
            // inventory, here slot 1.
            alex.closeInventory();
            assertNull(gui.getItem(28));
            assertNull(gui.getItem(29));
            // isSimilar compares type and meta but not amount, so it matches the returned copy.
            assertTrue(copy.isSimilar(alex.getInventory().getItem(1)), "the copy is back in the inventory");
        }
    }

    @Test
    void walkingOverACoinBanksItAndOtherItemsArePickedUp() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            PlayerImpl alex = s.join("Alex", false);
            CurrencyService cs = s.plugin.getCurrencyService();
            // The Optional would be empty if no coin could be minted; orElseThrow then fails the
            // test.
            ItemStack coin = cs.mintCoinForDrop(20).orElseThrow();
            Location at = alex.getLocation().add(5, 0, 0);
            Item onGround = alex.getWorld().dropItem(at, coin);
            Item dirt = alex.getWorld().dropItem(at, new ItemStack(Material.DIRT));
            // After 20 ticks five blocks away neither item has been picked up.
            s.host.tick(20);
            assertEquals(0, balance(s, alex), "too far away");

            alex.moveTo(at);
            // Standing on the items, one tick banks the 20 coins and puts the dirt into slot 0.
            s.host.tick(1);
            assertEquals(20, balance(s, alex));
            assertTrue(onGround.isDead());
            assertTrue(dirt.isDead());
            assertEquals(Material.DIRT, alex.getInventory().getItem(0).getType());
            assertNull(alex.getInventory().getItem(1), "the coin is banked, not carried");

            // The same coin again is no money: it goes, unbanked.
            Item again = alex.getWorld().dropItem(at, coin);
            s.host.tick(11);
            assertTrue(again.isDead());
            assertEquals(20, balance(s, alex));
            assertNull(alex.getInventory().getItem(1));
        }
    }
}
