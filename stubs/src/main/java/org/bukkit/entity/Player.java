package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in of Bukkit's Player: potion effects by type, food level, op and permissions. */
public final class Player extends Entity implements CommandSender {
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private int foodLevel = 20;
    private boolean op;

    public Player(String name, Location location) {
        super(name, location);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.print("[" + getName() + "] " + message);
    }

    /** An explicit grant or denial wins; otherwise ops hold every permission and others get plugin.yml's default. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) return explicit;
        return op || Bukkit.getPluginManager().isGrantedByDefault(permission);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /** Replaces any effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    /** One server tick: each effect wears down, and ends at zero. */
    public void wearEffects() {
        effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() == 0);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }
}
