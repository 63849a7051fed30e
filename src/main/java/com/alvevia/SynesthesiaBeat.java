/*
 * Bukkit plugin entry point. On enable it saves the default config, builds the Spotify and effect
 * managers, registers the player listener, and wires the spotify command. It then starts a
 * repeating main-thread task that calls the Spotify sync and then applies effects. On disable it
 * stops that task and clears effects before shutting down Spotify. Other classes reach the
 * managers through the getters and the static instance.
 */
package com.alvevia;

import com.alvevia.commands.SpotifyCommand;
import com.alvevia.effects.EffectManager;
import com.alvevia.listeners.PlayerEventListener;
import com.alvevia.spotify.SpotifyManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main plugin class for SynesthesiaBeat
 * Integrates Spotify playback with Minecraft gameplay
 */
public final class SynesthesiaBeat extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so it is null outside that
     * window.
     */
    private static SynesthesiaBeat instance;
    private SpotifyManager spotifyManager;
    private EffectManager effectManager;
    private BukkitTask updateTask;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize managers
        this.spotifyManager = new SpotifyManager(this);
        // Both managers exist before the listener, the command and the timer are created, so those
        // see non-null managers through the getters.
        this.effectManager = new EffectManager(this);
        
        // Register event listeners
        Bukkit.getPluginManager().registerEvents(new PlayerEventListener(this), this);
        
        PluginCommand spotifyCommand = getCommand("spotify");
        // getCommand returns null when plugin.yml does not declare the command. Returning here
        // means the timer never starts, so onDisable later finds updateTask null.
        if (spotifyCommand == null) {
            getLogger().severe("The spotify command is missing from plugin.yml. Disabling plugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        SpotifyCommand commandHandler = new SpotifyCommand(this);
        spotifyCommand.setExecutor(commandHandler);
        spotifyCommand.setTabCompleter(commandHandler);
        
        // The interval is in ticks and is floored at 1. A missing key gives 20, and 0 or a
        // negative value becomes 1.
        long interval = Math.max(1L, getConfig().getLong("effects.update-interval", 20L));
        updateTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Within each run the sync call comes before the effect pass, so effects read whatever
            // track data the manager holds after syncing.
            spotifyManager.syncConnectedPlayers();
            effectManager.applyEffectsToOnlinePlayers();
        }, 0L, interval);
        
        getLogger().info("SynesthesiaBeat enabled. Spotify polling and gameplay effects are active.");
    }
    
    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable can stop early.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        
        if (effectManager != null) {
            // This hands back the saved potion, fire and weather state before the manager
            // reference is dropped.
            effectManager.clearAllEffects();
            effectManager = null;
        }
        
        if (spotifyManager != null) {
            spotifyManager.shutdown();
            spotifyManager = null;
        }
        
        instance = null;
        getLogger().info("SynesthesiaBeat disabled.");
    }
    
    public static SynesthesiaBeat getInstance() {
        return instance;
    }
    
    public SpotifyManager getSpotifyManager() {
        return spotifyManager;
    }
    
    public EffectManager getEffectManager() {
        return effectManager;
    }
}
