// Stand-in for the Paper API (see README).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    String getName();
    boolean hasPermission(String node);
    boolean isOp();
    void setOp(boolean op);
}
