package org.bukkit.potion;

/** Stand-in of Bukkit's PotionEffectType: the types the plug-in applies. */
public enum PotionEffectType {
    SPEED, HASTE, STRENGTH, REGENERATION, GLOWING, SLOW_FALLING
}
