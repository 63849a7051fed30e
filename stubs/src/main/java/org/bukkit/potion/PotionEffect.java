package org.bukkit.potion;

/** Stand-in of Bukkit's PotionEffect; a duration of -1 is infinite. */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /**
     * Ambient, particle and icon flags are discarded; Bukkit keeps them, and its withDuration
     * copies them rather than resetting them.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfinite() {
        return duration == -1;
    }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, false, false, true);
    }

    @Override
    public String toString() {
        return type + " " + amplifier + " " + duration + "t";
    }
}
