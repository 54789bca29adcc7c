// Stand-in for the Paper API (see README): a joined player. Besides the API it plays the game client's part:
// chat, walking, placing, breaking, clicking blocks and inventory slots, and hitting.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class PlayerImpl extends LivingEntityImpl implements Player {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InventoryView open;
    private boolean op, online = true, sneaking;
    private Location respawn;
    /** Ticks spent in a portal block so far. */
    int portalTicks;

    public PlayerImpl(String name, Location at) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, at);
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean s) { sneaking = s; }
    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }

    /** Sets or clears (null) a permission of this player. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node); else permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        return switch (Bukkit.getPluginManager().getPermissionDefault(node)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        synchronized (messages) { messages.add(message); }
        Host.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    /** Every message the player got, in order, with colour codes. */
    public List<String> getMessages() {
        synchronized (messages) { return new ArrayList<>(messages); }
    }

    /** The messages as plain text, joined by line breaks. */
    public String chatLog() { return ChatColor.stripColor(String.join("\n", getMessages())); }

    /**
     * The future is already complete when returned, unlike Paper, where it may complete later
     * after chunks load.
     */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    /**
     * No kick event fires and the reason comes as chat, unlike Paper's PlayerKickEvent and
     * disconnect screen.
     */
    @Override
    public void kickPlayer(String message) {
        sendMessage(message);
        Host.get().quit(this);
    }

    /**
     * Samples the eye ray every 0.05 blocks and stops at the first block not air, water or lava,
     * whatever its shape, unlike Paper's exact ray trace.
     */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection().multiply(0.05);
        for (int i = 0; i <= maxDistance * 20; i++) {
            Block b = eye.getBlock();
            Material m = b.getType();
            if (!m.isAir() && m != Material.WATER && m != Material.LAVA) return b;
            eye.add(dir);
        }
        return null;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (open != null) closeInventory();
        open = new InventoryView(inv, this);
        inv.getViewers().add(this);
        return open;
    }

    @Override public InventoryView getOpenInventory() { return open; }

    @Override
    public void closeInventory() {
        InventoryView v = open;
        if (v == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v));
        open = null;
        v.getTopInventory().getViewers().remove(this);
        if (v.getCursor() != null) giveOrDrop(v.getCursor());
    }

    /** A player respawns instead of leaving the world. */
    @Override
    protected void die() {
        // Paper fires PlayerDeathEvent, drops the inventory and waits for the client to respawn,
        // firing PlayerRespawnEvent; here a plain EntityDeathEvent with no drops fires and the
        // player is healed and moved at once.
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>()));
        setHealth(getMaxHealth());
        teleport(respawn != null ? respawn : Bukkit.getWorlds().get(0).getSpawnLocation());
    }

    // ---- the client's part ----

    /** Says something in chat; the chat event may take it. */
    public void chat(String text) {
        // The event fires on the calling thread and the message reaches every online player in a
        // fixed form, unlike Paper, which fires it off the main thread and renders it per viewer.
        AsyncChatEvent ev = new AsyncChatEvent(this, Component.text(text));
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage("<" + name + "> " + text);
        }
    }

    /** Walks to a location; the move event may stop it. */
    public boolean moveTo(Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        // Goes to the given location even if a handler changed the event's destination, unlike
        // Paper, which moves to the event's.
        teleport(to);
        return true;
    }

    /** Turns to look at the centre of a block. */
    public void lookAt(double x, double y, double z) {
        Location eye = getEyeLocation();
        double dx = x - eye.getX(), dy = y - eye.getY(), dz = z - eye.getZ();
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    public void selectSlot(int slot) {
        Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(this, slot));
        inventory.setHeldItemSlot(slot);
    }

    /** Places the held block at an empty position, as a right click against the block below does. */
    public boolean place(Block at) {
        ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
        if (hand == null || !hand.getType().isBlock() || !at.getType().isAir()) return false;
        BlockState before = at.getState();
        at.setType(hand.getType());
        BlockPlaceEvent ev = new BlockPlaceEvent(at, hand, this);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            at.setBlockData(before.getBlockData(), false);
            return false;
        }
        hand.setAmount(hand.getAmount() - 1);
        return true;
    }

    /** Breaks a block; the break event may stop it. */
    public boolean breakBlock(Block b) {
        Material m = b.getType();
        if (m.isAir()) return false;
        BlockBreakEvent ev = new BlockBreakEvent(b, this);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        b.setType(Material.AIR);
        if (ev.isDropItems() && m.isBlock() && (m.isSolid() || m.name().endsWith("_PRESSURE_PLATE"))) {
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(m));
        }
        return true;
    }

    /** A right (or left) click on a block, or into the air when the block is null. */
    public PlayerInteractEvent click(Block b, boolean right) {
        ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
        Action a = b == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR) : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        PlayerInteractEvent ev = new PlayerInteractEvent(this, a, hand, b, b == null ? null : faceTowardsMe(b));
        Bukkit.getPluginManager().callEvent(ev);
        return ev;
    }

    private BlockFace faceTowardsMe(Block b) {
        double dx = location.getX() - (b.getX() + 0.5), dz = location.getZ() - (b.getZ() + 0.5), dy = location.getY() - b.getY();
        if (dy >= 1 && Math.abs(dx) < 1 && Math.abs(dz) < 1) return BlockFace.UP;
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** A click on a raw slot of the open inventory; when no plug-in cancels it, it moves items as the game does. */
    public boolean clickSlot(int rawSlot, boolean shift) {
        InventoryView v = open;
        if (v == null) return false;
        InventoryClickEvent ev = new InventoryClickEvent(v, rawSlot, shift);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        Inventory inv = v.getInventory(rawSlot);
        int slot = v.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        if (shift) {
            if (current == null) return true;
            Inventory other = inv == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(current);
            inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            return true;
        }
        ItemStack cursor = v.getCursor();
        if (cursor != null && current != null && cursor.isSimilar(current)) {
            int put = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + put);
            cursor.setAmount(cursor.getAmount() - put);
            v.setCursor(cursor);
        } else {
            inv.setItem(slot, cursor);
            v.setCursor(current == null ? null : current.clone());
        }
        return true;
    }

    /** Hits an entity with what the player holds. */
    public void attack(Entity target) {
        if (target instanceof LivingEntityImpl le) le.damage(attackDamage(), this);
    }

    /**
     * Fixed damage by item name (any sword 7, any axe 9, else 1), unlike Paper, which uses the
     * attack damage attribute and the item's material.
     */
    private double attackDamage() {
        String held = inventory.getItemInMainHand().getType().name();
        if (held.endsWith("_SWORD")) return 7;
        if (held.endsWith("_AXE")) return 9;
        return 1;
    }

    /** Gives an item, dropping what does not fit at the feet. */
    public void giveOrDrop(ItemStack item) {
        for (ItemStack rest : inventory.addItem(item).values()) getWorld().dropItemNaturally(getLocation(), rest);
    }
}
