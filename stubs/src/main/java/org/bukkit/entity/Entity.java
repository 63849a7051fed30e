package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in of Bukkit's Entity: a named thing standing still in a world, with its fire ticks. */
public class Entity {
    private final String name;
    private final UUID uniqueId;
    private final Location location;
    private int fireTicks;

    /** The id comes from the name, as on an offline-mode server, and the entity joins its world. */
    public Entity(String name, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.location = location;
        location.getWorld().getEntities().add(this);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    /** The other entities of this world within the box that reaches x, y and z blocks each way. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getEntities().stream().filter(other -> other != this
                && Math.abs(other.location.getBlockX() - location.getBlockX()) <= x
                && Math.abs(other.location.getBlockY() - location.getBlockY()) <= y
                && Math.abs(other.location.getBlockZ() - location.getBlockZ()) <= z).toList();
    }
}
