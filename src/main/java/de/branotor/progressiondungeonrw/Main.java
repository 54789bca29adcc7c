/*
 * Bootstraps the dungeon plugin on a Bukkit server. onEnable writes the default config and bundled
 * YAML files, then builds the services in dependency order, because later constructors receive
 * earlier instances. It then registers listeners, the optional ProgressionAPI item hooks, the
 * update checker and the two commands. The getters expose those shared service objects to anything
 * handed this plugin. onDisable stops the update checker, saves the portal walls and clears
 * dungeon mobs, with each step guarded on its own.
 */
package de.branotor.progressiondungeonrw;

import de.branotor.progressiondungeonrw.command.PdrwCommand;
import de.branotor.progressiondungeonrw.instance.DungeonInstanceRegistry;
import de.branotor.progressiondungeonrw.instance.DungeonInstanceService;
import de.branotor.progressiondungeonrw.instance.DungeonPlateListener;
import de.branotor.progressiondungeonrw.instance.DungeonPlateStore;
import de.branotor.progressiondungeonrw.map.RadarMapListener;
import de.branotor.progressiondungeonrw.party.DungeonPartyService;
import de.branotor.progressiondungeonrw.portal.FakePortalWallListener;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every field is assigned only inside onEnable, so each getter returns null if it is called before
 * enable has run.
 */
public final class Main extends JavaPlugin {

    /**
     * This one registry object is passed into DungeonInstanceService and is also returned by
     * getInstanceRegistry, so both paths reach the same object.
     */
    private DungeonInstanceRegistry instanceRegistry;
    private DungeonPlateStore plateStore;
    private DungeonInstanceService instanceService;
    private de.branotor.progressiondungeonrw.world.VoidWorldService voidWorldService;
    private de.branotor.progressiondungeonrw.portal.FakePortalWallService fakePortalWallService;
    private de.branotor.progressiondungeonrw.portal.PortalWallWizard portalWallWizard;
    private de.branotor.progressiondungeonrw.loot.LootConfigService lootConfigService;
    private de.branotor.progressiondungeonrw.loot.MarkerLootPopulator markerLootPopulator;
    private de.branotor.progressiondungeonrw.map.RadarMapService radarMapService;
    private de.branotor.progressiondungeonrw.mob.DungeonMobService dungeonMobService;
    private de.branotor.progressiondungeonrw.world.DungeonMobControlListener dungeonMobControlListener;
    private de.branotor.progressiondungeonrw.party.DungeonPartyService partyService;
    private de.branotor.progressiondungeonrw.currency.CurrencyService currencyService;
    /**
     * The update checker is registered as an event listener and is also restarted by
     * reloadUpdateChecker, so one instance serves both roles.
     */
    private de.branotor.progressiondungeonrw.update.ModrinthUpdateChecker updateChecker;

    public DungeonPartyService getPartyService() { return partyService; }
    public de.branotor.progressiondungeonrw.currency.CurrencyService getCurrencyService() { return currencyService; }
    public de.branotor.progressiondungeonrw.update.ModrinthUpdateChecker getUpdateChecker() { return updateChecker; }

    public DungeonInstanceRegistry getInstanceRegistry() { return instanceRegistry; }

    public DungeonPlateStore getPlateStore() {
        return plateStore;
    }

    public DungeonInstanceService getInstanceService() {
        return instanceService;
    }

    public de.branotor.progressiondungeonrw.world.VoidWorldService getVoidWorldService() {
        return voidWorldService;
    }

    public de.branotor.progressiondungeonrw.portal.FakePortalWallService getFakePortalWallService() {
        return fakePortalWallService;
    }

    public de.branotor.progressiondungeonrw.portal.PortalWallWizard getPortalWallWizard() {
        return portalWallWizard;
    }

    public de.branotor.progressiondungeonrw.loot.LootConfigService getLootConfigService() {
        return lootConfigService;
    }

    public de.branotor.progressiondungeonrw.loot.MarkerLootPopulator getMarkerLootPopulator() {
        return markerLootPopulator;
    }

    public de.branotor.progressiondungeonrw.map.RadarMapService getRadarMapService() {
        return radarMapService;
    }

    public de.branotor.progressiondungeonrw.mob.DungeonMobService getDungeonMobService() {
        return dungeonMobService;
    }

    public de.branotor.progressiondungeonrw.world.DungeonMobControlListener getDungeonMobControlListener() {
        return dungeonMobControlListener;
    }

    @Override
    public void onEnable() {
        // Default-config anlegen, falls nicht vorhanden
        saveDefaultConfig();

        // update-sektion absichern (rein additiv)
        ensureUpdateDefaults();

        // extra config files anlegen (falls nicht vorhanden)
        try { saveResource("loot.yml", false); } catch (Throwable ignored) {}
        // Like loot.yml above, each file is copied with replace=false, so an existing file the
        // admin edited is left alone. Any Throwable, such as a resource missing from the jar, is
        // swallowed so that one file cannot abort enabling.
        try { saveResource("mob.yml", false); } catch (Throwable ignored) {}
        try { saveResource("mobequip.yml", false); } catch (Throwable ignored) {}
        try { saveResource("mobeigenschaften.yml", false); } catch (Throwable ignored) {}
        try { saveResource("coins.yml", false); } catch (Throwable ignored) {}

        // permissions.yml beispiel (falls nicht vorhanden)
        try { saveResource("permissions.yml", false); } catch (Throwable ignored) {}

        // Ordner für Schematics sicherstellen
        java.io.File schemDir = new java.io.File(getDataFolder(), "schematics");
        // exists() is checked first because mkdirs() returns false for a folder that already
        // exists. A failure is only logged, and enabling continues without the folder.
        if (!schemDir.exists() && !schemDir.mkdirs()) {
            getLogger().severe("Konnte schematics-Ordner nicht erstellen: " + schemDir.getAbsolutePath());
        }

        // Core services
        voidWorldService = new de.branotor.progressiondungeonrw.world.VoidWorldService(this);
    // voidWorldService and the registry must exist before this point, because
    // DungeonInstanceService takes both in its constructor.
    this.instanceRegistry = new DungeonInstanceRegistry(this);
    this.plateStore = new DungeonPlateStore(this);
    // DungeonInstanceService must receive the central DungeonInstanceRegistry.
    this.instanceService = new DungeonInstanceService(this, voidWorldService, instanceRegistry);
        // The party service is built after instanceService because it receives that instance.
        partyService = new de.branotor.progressiondungeonrw.party.DungeonPartyService(this, instanceService);
        currencyService = new de.branotor.progressiondungeonrw.currency.CurrencyService(this);
        // init runs before the coin check further down, so isEnabled there reflects the
        // initialised state.
        currencyService.init();
        lootConfigService = new de.branotor.progressiondungeonrw.loot.LootConfigService(this);
        // The loot config is reloaded before MarkerLootPopulator is built, because that populator
        // receives this service.
        lootConfigService.reload();

        markerLootPopulator = new de.branotor.progressiondungeonrw.loot.MarkerLootPopulator(this, lootConfigService);

        radarMapService = new de.branotor.progressiondungeonrw.map.RadarMapService(this);
        dungeonMobService = new de.branotor.progressiondungeonrw.mob.DungeonMobService(this);

        // Mob listeners
        dungeonMobControlListener = new de.branotor.progressiondungeonrw.world.DungeonMobControlListener(this);

        fakePortalWallService = new de.branotor.progressiondungeonrw.portal.FakePortalWallService(this);
        // The wizard gets the same wall service instance, and the wizard is itself registered as a
        // listener below.
        portalWallWizard = new de.branotor.progressiondungeonrw.portal.PortalWallWizard(this, fakePortalWallService);

        // Listener
        getServer().getPluginManager().registerEvents(new DungeonPlateListener(this, plateStore, instanceService, partyService), this);
        // tokenItem() is read once here, so the listener keeps the item returned at enable time.
        getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.party.PartyTokenListener(partyService.tokenItem()), this);
        getServer().getPluginManager().registerEvents(new FakePortalWallListener(fakePortalWallService), this);
        getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.portal.FakePortalGateListener(this, fakePortalWallService), this);
        getServer().getPluginManager().registerEvents(portalWallWizard, this);
        getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.instance.DungeonBossExitListener(this, instanceService), this);
        // The same control listener instance is registered here, used for world rules below, and
        // returned by its getter.
        getServer().getPluginManager().registerEvents(dungeonMobControlListener, this);
    getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.mob.listener.DungeonMobListener(dungeonMobService, currencyService), this);
        getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.world.DungeonFriendlyFireListener(this), this);
        // Coin pouch + auto pickup
        if (currencyService != null && currencyService.isEnabled()) {
            getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.currency.listener.CoinPouchListener(currencyService), this);
            getServer().getPluginManager().registerEvents(new de.branotor.progressiondungeonrw.currency.listener.AutoCoinPickupListener(currencyService), this);
        }

        // Apply world rules for all loaded worlds
        for (org.bukkit.World w : org.bukkit.Bukkit.getWorlds()) {
            // Only worlds already loaded at enable time are covered by this loop.
            dungeonMobControlListener.applyWorldRules(w);
        }

        getServer().getPluginManager().registerEvents(new RadarMapListener(this, radarMapService), this);

        // Item API hooks are registered after all listeners. If ProgressionAPI is absent,
        // registerItemApi only logs a message, so startup still completes.
        registerItemApi();

        // Update-Checker
        updateChecker = new de.branotor.progressiondungeonrw.update.ModrinthUpdateChecker(this);
        getServer().getPluginManager().registerEvents(updateChecker, this);
        // ensureUpdateDefaults ran at the start of onEnable, so every update.* key has a value
        // before the checker starts.
        updateChecker.startOrReload();

        // Commands
        if (getCommand("pdrw") != null) {
            // One object serves as both executor and tab completer, so completion and execution
            // share its state.
            PdrwCommand cmd = new PdrwCommand(this);
            getCommand("pdrw").setExecutor(cmd);
            getCommand("pdrw").setTabCompleter(cmd);
        } else {
            getLogger().severe("Command 'pdrw' fehlt in plugin.yml");
        }

        if (getCommand("pdrwparty") != null) {
            de.branotor.progressiondungeonrw.party.PdrwPartyCommand pc = new de.branotor.progressiondungeonrw.party.PdrwPartyCommand(partyService);
            getCommand("pdrwparty").setExecutor(pc);
            getCommand("pdrwparty").setTabCompleter(pc);
        } else {
            getLogger().severe("Command 'pdrwparty' fehlt in plugin.yml");
        }

        Bukkit.getLogger().info("[ProgressionDungeonRW] enabled");
    }

    @Override
    public void onDisable() {
        // Each step sits in its own try block, so a failure in one still lets the later ones run.
        // The null checks cover an enable that stopped before a field was assigned.
        try {
            if (updateChecker != null) updateChecker.shutdown();
        } catch (Throwable ignored) {}
        try { if (fakePortalWallService != null) fakePortalWallService.save(); } catch (Throwable ignored) {}
        try { if (dungeonMobService != null) dungeonMobService.clearAllWorlds(); } catch (Throwable ignored) {}
        Bukkit.getLogger().info("[ProgressionDungeonRW] disabled");
    }

    /**
     * Offers the dungeon plate to ProgressionAPI (and to this plugin's loot) as a custom item. A
     * server without ProgressionAPI lacks its types; the plugin then runs without this.
     */
    private void registerItemApi() {
        // Touching the ProgressionAPI interface classes throws NoClassDefFoundError when that
        // plugin is not installed. Only that error is caught here.
        try {
            getServer().getServicesManager().register(de.branotor.progressionapi.item.CustomItemProvider.class,
                    new de.branotor.progressiondungeonrw.api.DungeonRwItemProvider(this), this, org.bukkit.plugin.ServicePriority.Normal);
            getServer().getServicesManager().register(de.branotor.progressionapi.item.ItemIdentityResolver.class,
                    new de.branotor.progressiondungeonrw.api.DungeonRwItemResolver(this), this, org.bukkit.plugin.ServicePriority.Normal);
        } catch (NoClassDefFoundError e) {
            getLogger().info("ProgressionAPI nicht gefunden - Dungeon-Plate wird nicht als Custom-Item angeboten.");
        }
    }

    /** Re-applies the update defaults and restarts the update checker. */
    public void reloadUpdateChecker() {
        // Defaults are re-applied first, so keys deleted from config.yml are restored before the
        // checker reads them again.
        ensureUpdateDefaults();
        if (updateChecker != null) updateChecker.startOrReload();
    }

    /**
     * addDefault combined with copyDefaults(true) fills in only the keys that are missing and
     * keeps existing values. For example, a file with update.enabled: false stays false, while a
     * missing check_interval_minutes becomes 360. saveConfig then writes the merged result back to
     * config.yml.
     */
    private void ensureUpdateDefaults() {
        FileConfiguration cfg = getConfig();
        cfg.addDefault("update.enabled", true);
        cfg.addDefault("update.notify_on_join", true);
        cfg.addDefault("update.notify_permission", "progressiondungeonrw.update");
        // The interval is given in minutes, so 360 means one check every six hours.
        cfg.addDefault("update.check_interval_minutes", 360);

        cfg.addDefault("update.modrinth.project", "1yYXEu8X");
        cfg.addDefault("update.modrinth.min_channel", "beta");
        cfg.addDefault("update.modrinth.api_url", "https://api.modrinth.com");

        // The & colour codes and the {current}, {latest} and {url} placeholders are stored
        // literally here. Nothing in this method substitutes them.
        cfg.addDefault("update.message", "&6[ProgressionDungeonRW]&7 Du hast Version &e{current}&7, es gibt schon &a{latest}&7. &eUpdate: &b{url}");

        // Without copyDefaults(true), saveConfig would not write the default values into the file.
        cfg.options().copyDefaults(true);
        saveConfig();
    }
}
