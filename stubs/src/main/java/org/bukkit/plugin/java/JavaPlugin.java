package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/** Stand-in of Bukkit's JavaPlugin: made from plugin.yml, with its data folder, config.yml and commands. */
public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Map<String, Object> description;
    private File configFile;
    private FileConfiguration config;
    private boolean enabled;

    /** Makes plugin.yml's main class, its data folder being plugins/<name>/ under the server's folder. */
    public static JavaPlugin load(Map<String, Object> description, File serverFolder) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.description = description;
        plugin.configFile = new File(serverFolder, "plugins/" + description.get("name") + "/config.yml");
        Bukkit.getPluginManager().addPermissions((Map<?, ?>) description.getOrDefault("permissions", Map.of()));
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public Logger getLogger() {
        return Logger.getLogger((String) description.get("name"));
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        Map<?, ?> declared = (Map<?, ?>) description.get("commands");
        if (declared == null || !declared.containsKey(name)) return null;
        return commands.computeIfAbsent(name, key -> new PluginCommand());
    }

    /** Copies the jar's config.yml into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, configFile.toPath());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Read once, from the data folder or else from the jar; set changes it in memory. */
    public FileConfiguration getConfig() {
        if (config != null) return config;
        try (InputStream in = configFile.exists() ? new FileInputStream(configFile) : getClass().getResourceAsStream("/config.yml")) {
            config = new FileConfiguration(new Yaml().load(in));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return config;
    }
}
