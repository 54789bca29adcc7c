/*
 * Polls the Modrinth versions API for the configured project, keeps the newest matching version
 * number, and tells command senders and joining players when it is newer than the running plugin
 * version. startOrReload must run first: it loads the config into volatile fields, cancels any
 * earlier timer, then schedules one immediate async check plus a repeating async check. checkNow
 * runs off the main thread and only writes latestVersion, while hasUpdate, sendStatus and onJoin
 * read it through the AtomicReference, so they see null until a check has succeeded. Join notices
 * fire only if the instance is also registered as a Listener.
 */
package de.branotor.progressiondungeonrw.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.permission.Permissions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

public final class ModrinthUpdateChecker implements Listener {

    private static final Gson GSON = new Gson();

    private final Main plugin;

    /**
     * The settings below are volatile because readConfig writes them on the calling thread while
     * checkNow reads them on scheduler worker threads.
     */
    private volatile boolean enabled;
    private volatile boolean notifyOnJoin;
    private volatile String notifyPermission;

    private volatile String project;
    private volatile String apiUrl;
    /**
     * channelRank turns this into the lowest accepted rank; an unrecognised value ranks 0 and so
     * lets every version through.
     */
    private volatile String minChannel; // alpha|beta|release
    private volatile int intervalMinutes;

    private volatile String message;

    /**
     * Null until a check finds a usable version; a later failed check leaves the last found value
     * in place rather than clearing it.
     */
    private final AtomicReference<String> latestVersion = new AtomicReference<>(null);
    /**
     * Derived from project in readConfig, not from the API response.
     */
    private final AtomicReference<String> projectUrl = new AtomicReference<>(null);

    /**
     * Handle of the repeating check; only startOrReload and shutdown touch it.
     */
    private BukkitTask task;

    public ModrinthUpdateChecker(Main plugin) {
        this.plugin = Objects.requireNonNull(plugin);
    }

    /**
     * Can be called again after a config change: the old timer is cancelled before a new one is
     * scheduled, so reloads do not add extra repeating timers.
     */
    public void startOrReload() {
        readConfig();

        if (task != null) {
            try { task.cancel(); } catch (Throwable ignored) {}
            task = null;
        }

        // When disabled no timer remains, since the old one was cancelled above; latestVersion
        // keeps whatever value it already had.
        if (!enabled) {
            return;
        }

        // Wenn kein project gesetzt ist, nur loggen
        if (project == null || project.isBlank()) {
            plugin.getLogger().warning("[Update] update.modrinth.project ist leer - Update-Check deaktiviert.");
            return;
        }

        // Sofortiger Check
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::checkNow);

        // Regulärer Check
        long periodTicks = Math.max(1, intervalMinutes) * 60L * 20L;
        // A tick is 1/20 second, so the default 360 minutes gives 360*60*20 = 432000 ticks, used
        // both as the first delay and the repeat so the timer does not run at the same moment as
        // the immediate check.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkNow, periodTicks, periodTicks);
    }

    public void shutdown() {
        if (task != null) {
            try { task.cancel(); } catch (Throwable ignored) {}
            task = null;
        }
    }

    /**
     * Does nothing when disabled; it does not check the project itself, but checkNow returns early
     * on a blank project.
     */
    public void triggerCheckAsync() {
        if (!enabled) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::checkNow);
    }

    /**
     * Compares against the version declared in the plugin description; false until a check has
     * stored a remote version.
     */
    public boolean hasUpdate() {
        String remote = latestVersion.get();
        if (remote == null) return false;
        String current = plugin.getDescription().getVersion();
        return VersionUtil.isRemoteNewer(current, remote);
    }

    public String getLatestVersion() {
        return latestVersion.get();
    }

    public String getProjectUrl() {
        return projectUrl.get();
    }

    /**
     * Sends one of four replies: disabled notice, no data yet (latestVersion still null), the
     * configurable update message with placeholders filled, or an up-to-date notice.
     */
    public void sendStatus(CommandSender sender) {
        if (!enabled) {
            sender.sendMessage(ChatColor.YELLOW + "[Update] Update-Check ist deaktiviert.");
            return;
        }
        String current = plugin.getDescription().getVersion();
        String remote = latestVersion.get();
        if (remote == null) {
            sender.sendMessage(ChatColor.YELLOW + "[Update] Noch keine Update-Info (API nicht erreichbar oder noch nicht geprüft).");
            return;
        }
        if (VersionUtil.isRemoteNewer(current, remote)) {
            sender.sendMessage(color(replacePlaceholders(message, current, remote, projectUrl.get())));
        } else {
            sender.sendMessage(ChatColor.GREEN + "[Update] Du nutzt die neueste Version (" + current + ").");
        }
    }

    /**
     * Only players holding notifyPermission are told, and only when a remote version is known and
     * newer; otherwise nothing is sent.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!enabled || !notifyOnJoin) return;
        Player p = e.getPlayer();
        if (!Permissions.has(p, notifyPermission)) return;

        String current = plugin.getDescription().getVersion();
        String remote = latestVersion.get();
        if (remote == null) return;

        if (VersionUtil.isRemoteNewer(current, remote)) {
            p.sendMessage(color(replacePlaceholders(message, current, remote, projectUrl.get())));
        }
    }

    /**
     * Every key has a default, so a config without an update section yields an enabled checker
     * with an empty project, which startOrReload then reports and stops at.
     */
    private void readConfig() {
        FileConfiguration cfg = plugin.getConfig();
        enabled = cfg.getBoolean("update.enabled", true);
        notifyOnJoin = cfg.getBoolean("update.notify_on_join", true);
        notifyPermission = cfg.getString("update.notify_permission", "progressiondungeonrw.update");

        project = cfg.getString("update.modrinth.project", "");
        apiUrl = cfg.getString("update.modrinth.api_url", "https://api.modrinth.com");
        minChannel = cfg.getString("update.modrinth.min_channel", "beta");
        // Clamped to at least one minute, so 0 or negative values become 1.
        intervalMinutes = Math.max(1, cfg.getInt("update.check_interval_minutes", 360));

        message = cfg.getString("update.message",
                "&6[ProgressionDungeonRW]&7 Du hast Version &e{current}&7, es gibt schon &a{latest}&7. &eUpdate: &b{url}");

        // An explicitly blank value in the config is not replaced by the getString default, so it
        // is reset to the default permission here.
        if (notifyPermission == null || notifyPermission.isBlank()) {
            notifyPermission = "progressiondungeonrw.update";
        }

        // Url-Helfer
        if (project != null && !project.isBlank()) {
            // Points at the project page for the configured slug or id and fills the {url}
            // placeholder; cleared when no project is set.
            projectUrl.set("https://modrinth.com/project/" + project);
        } else {
            projectUrl.set(null);
        }
    }

    /**
     * Runs on an async scheduler thread and copies project into a local once, so a concurrent
     * reload cannot change it partway through the check.
     */
    private void checkNow() {
        String p = project;
        if (p == null || p.isBlank()) return;

        try {
            // Nur Paper-Versionen abfragen; Kanal-Filter erfolgt weiter unten
            String loaders = URLEncoder.encode("[\"paper\"]", StandardCharsets.UTF_8);
            // Trailing slashes are stripped so a base URL ending in '/' does not produce a double
            // slash; the loaders parameter is the URL-encoded JSON array ["paper"].
            String endpoint = apiUrl.replaceAll("/+$", "") + "/v2/project/" + p + "/version?loaders=" + loaders;

            HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
            con.setRequestMethod("GET");
            // Seven-second connect and read limits stop a stalled API from holding the worker
            // thread indefinitely.
            con.setConnectTimeout(7000);
            con.setReadTimeout(7000);
            con.setRequestProperty("Accept", "application/json");
            // The User-Agent takes the form pluginName/version.
            con.setRequestProperty("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion());

            int code = con.getResponseCode();
            // Any non-2xx status ends the check silently and keeps the previous latestVersion.
            if (code < 200 || code >= 300) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, which only removes JSON whitespace and leaves the parsed
            // result unchanged.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            JsonElement root = GSON.fromJson(sb.toString(), JsonElement.class);
            // The versions endpoint answers with a JSON array; anything else, or an empty body
            // that parses to null, is ignored.
            if (root == null || !root.isJsonArray()) return;

            JsonArray arr = root.getAsJsonArray();
            if (arr.isEmpty()) return;

            // Nimm neueste passende Version nach min_channel und date_published
            String bestVersion = null;
            java.time.Instant bestTime = null;

            // Ranks are release 3, beta 2, alpha 1; with the default beta (2) release and beta
            // versions pass and alpha versions are skipped.
            int minRank = channelRank(minChannel);

            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();

                String versionNumber = getString(o, "version_number");
                String versionType = getString(o, "version_type"); // release|beta|alpha
                String published = getString(o, "date_published");

                if (versionNumber == null || versionNumber.isBlank()) continue;

                int r = channelRank(versionType);
                if (r < minRank) continue;

                java.time.Instant t;
                try {
                    // A missing or unparseable date counts as the epoch, so such a version only
                    // wins when no later-dated candidate exists.
                    t = (published != null && !published.isBlank())
                            ? java.time.Instant.parse(published)
                            : java.time.Instant.EPOCH;
                } catch (Exception ignoredEx) {
                    t = java.time.Instant.EPOCH;
                }

                // The newest publish date wins, whatever the version strings look like; on equal
                // timestamps the earlier array entry is kept because the comparison is strict.
                if (bestTime == null || t.isAfter(bestTime)) {
                    bestTime = t;
                    bestVersion = versionNumber;
                }
            }

            // latestVersion is only overwritten when a candidate was found, so a response with no
            // matching versions leaves the old value.
            if (bestVersion != null && !bestVersion.isBlank()) {
                latestVersion.set(bestVersion.trim());
            }

        } catch (Exception ignored) {
            // Update-Check darf den Server nicht stören
        }
    }

    /**
     * Returns null for absent keys, JSON null, or values that getAsString rejects, such as
     * objects.
     */
    private static String getString(JsonObject o, String key) {
        if (o == null || key == null) return null;
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull()) return null;
        try {
            return el.getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Ignores case and surrounding whitespace; null or unknown types rank 0 and pass only when
     * minChannel also ranks 0.
     */
    private static int channelRank(String type) {
        if (type == null) return 0;
        String t = type.trim().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "release" -> 3;
            case "beta" -> 2;
            case "alpha" -> 1;
            default -> 0;
        };
    }

    /**
     * Null message or values become empty strings, so an unknown URL leaves an empty gap instead
     * of the text "null".
     */
    private static String replacePlaceholders(String msg, String current, String latest, String url) {
        if (msg == null) msg = "";
        return msg
                .replace("{current}", current == null ? "" : current)
                .replace("{latest}", latest == null ? "" : latest)
                .replace("{url}", url == null ? "" : url);
    }

    /**
     * '&' is the alternate colour character, so "&6" in the config becomes gold text.
     */
    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}
