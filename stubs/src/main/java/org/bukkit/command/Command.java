package org.bukkit.command;

/** Stand-in of Bukkit's Command. */
public class Command {
}
