package org.bukkit.block.data;

/** Stand-in of Bukkit's Ageable block data: a crop with an age up to its maximum. */
public final class Ageable extends BlockData {
    private final int maximumAge;
    private int age;

    public Ageable(int age, int maximumAge) {
        this.age = age;
        this.maximumAge = maximumAge;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getMaximumAge() {
        return maximumAge;
    }
}
