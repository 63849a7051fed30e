package org.bukkit.block;

import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

/** Stand-in of Bukkit's Block: holds its block data, handed out as a copy as the real server does. */
public final class Block {
    private BlockData data = new BlockData();

    public BlockData getBlockData() {
        return data instanceof Ageable ageable ? new Ageable(ageable.getAge(), ageable.getMaximumAge()) : data;
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        this.data = data;
    }
}
