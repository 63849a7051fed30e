package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Stand-in of Bukkit's World: weather, blocks and entities in memory, every chunk loaded. */
public final class World {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int thunderDuration;

    /** The live list: entities add themselves when made, and the console removes those that leave. */
    public List<Entity> getEntities() {
        return entities;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, key -> new Block());
    }

    /**
     * Always true here, unlike Bukkit, where it reports whether that chunk is loaded.
     */
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    /**
     * Fixed at -64 and 320 here; in Bukkit these limits depend on the world.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public int getWeatherDuration() {
        return weatherDuration;
    }

    public void setWeatherDuration(int weatherDuration) {
        this.weatherDuration = weatherDuration;
    }

    public int getThunderDuration() {
        return thunderDuration;
    }

    public void setThunderDuration(int thunderDuration) {
        this.thunderDuration = thunderDuration;
    }
}
