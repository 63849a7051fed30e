package com.alvevia.listeners;

import com.alvevia.SynesthesiaBeat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Reverts a leaving player's effects
 */
public final class PlayerEventListener implements Listener {

    private final SynesthesiaBeat plugin;

    public PlayerEventListener(SynesthesiaBeat plugin) {
        this.plugin = plugin;
    }

    /**
     * The quit event fires while the player is still online, so their effects can still be taken off them.
     * The connection is forgotten first, so their own track no longer keeps the world's weather.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getSpotifyManager().disconnectPlayer(player);
        plugin.getEffectManager().clearPlayer(player);
    }
}
