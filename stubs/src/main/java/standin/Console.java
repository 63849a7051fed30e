package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in of a Minecraft server's console. It loads the plug-in found on the classpath, starts the Spotify
 * Web API stand-in, and reads the lines that players and the console type; it plays no game.
 */
public final class Console implements CommandSender {
    private static final int[][] CROPS = {{2, 64, 2}, {3, 64, 3}, {12, 64, 0}};

    public final World world = new World();
    public final JavaPlugin plugin;
    private final HttpServer spotify;

    public Console(Path playback, File serverFolder, Map<String, Object> description) throws Exception {
        Bukkit.reset();
        new Enemy("zombie", new Location(world, 4, 64, 0));
        new Entity("cow", new Location(world, -4, 64, 0));
        for (int[] crop : CROPS) world.getBlockAt(crop[0], crop[1], crop[2]).setBlockData(new Ageable(0, 7), false);
        spotify = SpotifyApi.start(playback, 0);
        plugin = JavaPlugin.load(description, serverFolder);
        // Points the plug-in at the stand-in, as an admin would in config.yml.
        plugin.getConfig().set("spotify.api-url", "http://127.0.0.1:" + spotify.getAddress().getPort());
    }

    public static Map<String, Object> pluginYml() {
        return new Yaml().load(Console.class.getResourceAsStream("/plugin.yml"));
    }

    public void enable() {
        plugin.setEnabled(true);
    }

    public void stop() {
        Bukkit.getPluginManager().disablePlugin(plugin);
        spotify.stop(0);
    }

    /** The online player of that name, who joins at spawn when first named. */
    public Player player(String name) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equals(name)) return player;
        }
        // A newly named player goes online without any PlayerJoinEvent, which a real server fires
        // for its listeners.
        Player player = new Player(name, new Location(world, 0, 64, 0));
        Bukkit.setOnline(player, true);
        return player;
    }

    /** Runs one console line and returns what the server printed meanwhile. */
    public List<String> run(String line) throws Exception {
        String[] words = line.split(" ");
        String rest = line.substring(line.indexOf(' ') + 1);
        switch (words[0]) {
            case "op" -> player(words[1]).setOp(true);
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "tab" -> {
                String[] typed = rest.substring(rest.indexOf(' ') + 1).split(" ", -1);
                PluginCommand command = plugin.getCommand(typed[0]);
                Bukkit.print(String.valueOf(command.getTabCompleter().onTabComplete(player(words[1]), command, typed[0],
                        Arrays.copyOfRange(typed, 1, typed.length))));
            }
            case "effect" -> player(words[1]).addPotionEffect(new PotionEffect(PotionEffectType.valueOf(words[2]),
                    Integer.parseInt(words[4]), Integer.parseInt(words[3]), false, true, true));
            case "config" -> plugin.getConfig().set(words[1], new Yaml().load(rest.substring(rest.indexOf(' ') + 1)));
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "quit" -> {
                Player player = player(words[1]);
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                Bukkit.setOnline(player, false);
                world.getEntities().remove(player);
            }
            case "stop" -> stop();
            case "console" -> dispatch(this, rest);
            default -> dispatch(player(words[0]), rest);
        }
        return Bukkit.takePrinted();
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] words = typed.split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            // The unknown-command reply always goes to the console, even when a player typed the
            // line, whereas a real server answers the sender.
            sendMessage("Unknown command: " + words[0]);
            return;
        }
        // The executor's boolean result is ignored, so returning false prints no usage line, as
        // Bukkit's PluginCommand would.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.print("[console] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Runs the ticks at a server's pace, 20 a second, then prints what the plug-in can change. */
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            for (Player player : Bukkit.getOnlinePlayers()) player.wearEffects();
            Bukkit.getScheduler().tick();
            Thread.sleep(50);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            Bukkit.print(player.getName() + ": food " + player.getFoodLevel() + ", effects " + player.getActivePotionEffects());
        }
        Bukkit.print("world: storm " + world.hasStorm() + ", thunder " + world.isThundering());
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Player)) Bukkit.print(entity.getName() + ": fire ticks " + entity.getFireTicks());
        }
        for (int[] crop : CROPS) {
            Ageable wheat = (Ageable) world.getBlockAt(crop[0], crop[1], crop[2]).getBlockData();
            Bukkit.print("wheat at " + crop[0] + " " + crop[1] + " " + crop[2] + ": age " + wheat.getAge());
        }
    }

    /** Usage: the playback file of the Spotify stand-in; the server's folder is the current one. */
    public static void main(String[] args) throws Exception {
        Console server = new Console(Path.of(args[0]), new File("."), pluginYml());
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        server.stop();
    }
}
