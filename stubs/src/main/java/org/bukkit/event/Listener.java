package org.bukkit.event;

/** Stand-in of Bukkit's Listener: a holder of event handlers. */
public interface Listener {
}
