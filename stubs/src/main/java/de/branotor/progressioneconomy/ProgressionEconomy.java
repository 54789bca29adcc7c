// Stand-in for the ProgressionEconomy plug-in (see README): its main class, which hands out the economy.
package de.branotor.progressioneconomy;

import org.bukkit.plugin.java.JavaPlugin;

public final class ProgressionEconomy extends JavaPlugin {
    private Economy eco;

    @Override
    public void onEnable() {
        // The keys need the plug-in's name, which is known only after the host set it up.
        eco = new Economy(this);
    }

    public Economy getEco() { return eco; }
}
