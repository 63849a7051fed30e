package org.bukkit.block.data;

/** Stand-in of Bukkit's BlockData: a block with no state, such as air. */
public class BlockData {
}
