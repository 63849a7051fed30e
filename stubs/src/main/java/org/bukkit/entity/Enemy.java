package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in of Bukkit's Enemy: a hostile mob. */
public final class Enemy extends Entity {
    public Enemy(String name, Location location) {
        super(name, location);
    }
}
