// Stand-in for the Paper API (see README): the console prints what it is told, without colour codes, and keeps it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public synchronized void sendMessage(String message) {
        messages.add(ChatColor.stripColor(message));
        System.out.println(ChatColor.stripColor(message));
    }

    /** Everything the console was told, without colour codes. */
    public synchronized List<String> getMessages() { return new ArrayList<>(messages); }

    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { }
}
