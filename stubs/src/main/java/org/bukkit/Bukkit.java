package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of Bukkit's static server access, holding the server's state in memory. */
public final class Bukkit {
    private static final Map<UUID, Player> players = new LinkedHashMap<>();
    private static final List<String> printed = new ArrayList<>();
    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;

    private Bukkit() {}

    /** Starts an empty server: no players, plug-ins or tasks. */
    public static void reset() {
        players.clear();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A copy, so a player may leave while callers iterate. */
    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public static Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public static void setOnline(Player player, boolean online) {
        if (online) players.put(player.getUniqueId(), player);
        else players.remove(player.getUniqueId());
    }

    /** Prints a line of the server's output and keeps it until the console takes it. */
    public static void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    public static List<String> takePrinted() {
        List<String> lines = List.copyOf(printed);
        printed.clear();
        return lines;
    }
}
