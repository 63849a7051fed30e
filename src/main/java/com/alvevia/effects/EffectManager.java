/*
 * Turns each connected player's current track into short-lived gameplay changes, once per timer
 * run on the main thread. For each online player with a playing track, it first undoes the potion
 * effects it set on the last run, then applies BPM-tier effects, genre effects and a battle boost.
 * Every change remembers what it replaced: potion effects per player and type, enemy fire ticks,
 * and per-world weather. The clear paths restore that earlier state only while it still matches
 * what this manager set. Weather is chosen per world after all players are seen, with storm taking
 * precedence over clear.
 */
package com.alvevia.effects;

import com.alvevia.SynesthesiaBeat;
import com.alvevia.spotify.SpotifyManager;
import com.alvevia.spotify.SpotifyTrack;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages game effects based on Spotify music data
 */
public final class EffectManager {
    
    private final SynesthesiaBeat plugin;
    /**
     * For each player and effect type, this stores the effect present before this manager first
     * set that type, plus the amplifier and duration it set. Entries are removed when the player's
     * effects are cleared.
     */
    private final Map<UUID, Map<PotionEffectType, AppliedEffect>> appliedEffects = new HashMap<>();
    /**
     * Stores one scan position per player, so crop scanning resumes where the last run stopped.
     * Removing the entry makes the next scan start at column 0.
     */
    private final Map<UUID, CropScanCursor> cropCursors = new HashMap<>();
    /**
     * Keyed by entity UUID and rebuilt on every run, because clearAppliedFire empties it at the
     * start of each pass.
     */
    private final Map<UUID, FireState> appliedFire = new HashMap<>();
    /**
     * Holds each world's weather from before the first override. It is kept across runs while the
     * world stays overridden, so the original weather is restored rather than the manager's own.
     */
    private final Map<World, WeatherSnapshot> weatherSnapshots = new HashMap<>();
    /**
     * Holds the storm and thunder flags this manager last set per world, used to detect weather
     * changed by something else.
     */
    private final Map<World, WeatherState> appliedWeather = new HashMap<>();

    public EffectManager(SynesthesiaBeat plugin) {
        this.plugin = plugin;
    }

    /** Applies one complete gameplay snapshot to currently connected players. Called on the main thread. */
    public void applyEffectsToOnlinePlayers() {
        // Turning the flag off undoes everything on each run instead of just skipping the apply
        // step.
        if (!plugin.getConfig().getBoolean("effects.enabled", true)) {
            clearAllEffects();
            return;
        }

        // Fire is reset first and then set again below for enemies near players still on heavy
        // tracks. As a result, fire persists only while such a track keeps playing nearby.
        clearAppliedFire();
        SpotifyManager spotify = plugin.getSpotifyManager();
        Set<World> stormWorlds = new HashSet<>();
        Set<World> clearWorlds = new HashSet<>();
        Set<UUID> playersWithActiveTracks = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!spotify.isPlayerConnected(player)) {
                clearPlayer(player);
                continue;
            }
            SpotifyTrack track = spotify.getPlayerTrack(player);
            // A null or paused track is treated like a disconnect, which may also restore that
            // player's world weather.
            if (track == null || !track.isPlaying()) {
                clearPlayer(player);
                continue;
            }

            playersWithActiveTracks.add(player.getUniqueId());
            // Clearing before reapplying restores any saved effect, so addEffect then records it
            // again as the one to bring back. It also ensures effects from a tier the player has
            // left, such as Speed II after the BPM drops, do not linger.
            clearPotionEffects(player.getUniqueId(), player);
            String genre = track.getGenre().toLowerCase(Locale.ROOT);
            applyBpmEffects(player, track.getBpm());
            applyGenreEffects(player, genre, stormWorlds, clearWorlds);
            applyBattleBoost(player, track);
        }

        // Drop bookkeeping for players who are no longer online.
        for (UUID uuid : new HashSet<>(appliedEffects.keySet())) {
            // A player who is offline passes a null Player into clearPotionEffects, so their entry
            // is simply dropped without touching effects. The key set is copied because
            // clearPlayer removes from the map during the loop.
            if (!playersWithActiveTracks.contains(uuid) && Bukkit.getPlayer(uuid) == null) {
                clearPlayer(uuid);
            }
        }

        // Weather runs after the loop so every player in a world has been counted.
        updateWeather(stormWorlds, clearWorlds);
    }

    /**
     * This overload handles players who may be offline. When getPlayer returns null, only the
     * bookkeeping is dropped and weather is left as is.
     */
    public void clearPlayer(UUID uuid) {
        cropCursors.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        clearPotionEffects(uuid, player);
        if (player != null) restoreWeatherIfUnused(player.getWorld());
    }

    /**
     * The weather is kept if another connected player in the same world still plays a weather
     * genre.
     */
    public void clearPlayer(Player player) {
        cropCursors.remove(player.getUniqueId());
        clearPotionEffects(player.getUniqueId(), player);
        restoreWeatherIfUnused(player.getWorld());
    }

    /**
     * Potions and weather are restored while their records still exist, and only then are all maps
     * emptied. The key sets are copied because the restore calls remove entries during iteration.
     */
    public void clearAllEffects() {
        for (UUID uuid : new HashSet<>(appliedEffects.keySet())) {
            clearPotionEffects(uuid, Bukkit.getPlayer(uuid));
        }
        for (World world : new HashSet<>(weatherSnapshots.keySet())) restoreWeather(world);
        clearAppliedFire();
        appliedEffects.clear();
        cropCursors.clear();
        appliedFire.clear();
        weatherSnapshots.clear();
        appliedWeather.clear();
    }

    private void applyBpmEffects(Player player, int bpm) {
        int highThreshold = plugin.getConfig().getInt("effects.bpm.high-threshold", 130);
        int mediumThreshold = plugin.getConfig().getInt("effects.bpm.medium-threshold", 80);
        int duration = effectDuration();

        if (bpm > highThreshold) {
            if (plugin.getConfig().getBoolean("effects.apply-haste", true)) addEffect(player, PotionEffectType.HASTE, duration, 1);
            if (plugin.getConfig().getBoolean("effects.apply-speed", true)) addEffect(player, PotionEffectType.SPEED, duration, 1);
            int hungerDrain = Math.max(0, plugin.getConfig().getInt("effects.bpm.high-hunger-drain", 1));
            // The drain happens on every run and is clamped at 0. With defaults, that is one food
            // point every 20 ticks.
            if (hungerDrain > 0) player.setFoodLevel(Math.max(0, player.getFoodLevel() - hungerDrain));
        } else if (bpm >= mediumThreshold) {
            if (plugin.getConfig().getBoolean("effects.apply-speed", true)) addEffect(player, PotionEffectType.SPEED, duration, 0);
        } else {
            if (plugin.getConfig().getBoolean("effects.apply-regeneration", true)) addEffect(player, PotionEffectType.REGENERATION, duration, 0);
            addEffect(player, PotionEffectType.SLOW_FALLING, duration, 0);
        }
    }

    private void applyGenreEffects(Player player, String genre, Set<World> stormWorlds, Set<World> clearWorlds) {
        // Matching is by substring, so "progressive metal" counts as heavy, and one genre can set
        // several flags; "jazz rock" is both heavy and jazz.
        boolean heavy = containsAny(genre, "metal", "rock");
        boolean calm = containsAny(genre, "classical", "ambient", "acoustic");
        boolean electronic = containsAny(genre, "electronic", "edm", "dance");
        boolean jazz = containsAny(genre, "jazz", "blues");

        if (heavy && plugin.getConfig().getBoolean("effects.apply-weather-effects", true)) stormWorlds.add(player.getWorld());
        if (heavy && plugin.getConfig().getBoolean("effects.apply-mob-effects", true)) igniteNearbyHostiles(player);
        if (calm && plugin.getConfig().getBoolean("effects.apply-weather-effects", true)) clearWorlds.add(player.getWorld());
        // Crop growth has no config switch, unlike the weather and mob effects.
        if (calm) accelerateNearbyCrops(player);
        if (electronic) addEffect(player, PotionEffectType.GLOWING, effectDuration(), 0);
        if (jazz && plugin.getConfig().getBoolean("effects.apply-regeneration", true)) addEffect(player, PotionEffectType.REGENERATION, effectDuration(), 0);
    }

    private void igniteNearbyHostiles(Player player) {
        // getNearbyEntities takes half-sizes, so this searches a box extending radius blocks in
        // each direction. The radius is floored at 1.
        double radius = Math.max(1.0D, plugin.getConfig().getDouble("effects.genre-radius", 20.0D));
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Enemy enemy)) continue;
            int previousFireTicks = enemy.getFireTicks();
            // Fire is raised to 100 ticks only when it is currently lower. For example, an enemy
            // at 30 ticks is set to 100 with 30 saved, while one already at 200 is skipped.
            // putIfAbsent keeps the first saved value if an enemy is near several players.
            int appliedFireTicks = Math.max(previousFireTicks, 100);
            if (appliedFireTicks <= previousFireTicks) continue;
            appliedFire.putIfAbsent(enemy.getUniqueId(),
                    new FireState(new WeakReference<>(enemy), previousFireTicks, appliedFireTicks));
            enemy.setFireTicks(appliedFireTicks);
        }
    }

    /** Scans a bounded, rotating set of crop columns instead of walking the whole player radius. */
    private void accelerateNearbyCrops(Player player) {
        // The radius is clamped to 0..16, with 0 disabling the scan; steps and the block budget
        // are each at least 1. Example: radius 8 gives a 17 by 17 area of 289 columns. At Y 64 the
        // column spans Y 56 to 72, a height of 17, so 2048 / 17 = 120 columns are scanned per run
        // and the area is covered in three runs.
        int requestedRadius = plugin.getConfig().getInt("effects.crop-radius", 8);
        int radius = Math.min(16, Math.max(0, requestedRadius));
        int steps = Math.max(1, plugin.getConfig().getInt("effects.crop-growth-steps", 1));
        int maxBlocks = Math.max(1, plugin.getConfig().getInt("effects.crop-max-blocks-per-cycle", 2048));
        if (radius == 0) return;

        Location center = player.getLocation();
        World world = player.getWorld();
        int minY = Math.max(world.getMinHeight(), center.getBlockY() - radius);
        int maxY = Math.min(world.getMaxHeight() - 1, center.getBlockY() + radius);
        int side = radius * 2 + 1;
        int columnCount = side * side;
        int columnHeight = Math.max(1, maxY - minY + 1);
        int columnsPerCycle = Math.max(1, Math.min(columnCount, maxBlocks / columnHeight));
        CropScanCursor cursor = cropCursors.computeIfAbsent(player.getUniqueId(), ignored -> new CropScanCursor());
        int start = cursor.start(columnCount);

        for (int offset = 0; offset < columnsPerCycle; offset++) {
            // Columns are numbered row by row: column / side gives the x offset and column % side
            // gives the z offset. For example, with side 17, column 18 maps to offsets (-7, -7)
            // from the centre.
            int column = (start + offset) % columnCount;
            int x = center.getBlockX() + (column / side) - radius;
            int z = center.getBlockZ() + (column % side) - radius;
            // Unloaded chunks are skipped so getBlockAt does not load them; those columns still
            // count toward this run's budget.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;

            for (int y = minY; y <= maxY; y++) {
                Block block = world.getBlockAt(x, y, z);
                // Any block whose data is Ageable is affected, not only crops. Blocks already at
                // maximum age are left unchanged.
                if (!(block.getBlockData() instanceof Ageable ageable) || ageable.getAge() >= ageable.getMaximumAge()) continue;
                ageable.setAge(Math.min(ageable.getMaximumAge(), ageable.getAge() + steps));
                // Passing false skips physics updates for the changed block.
                block.setBlockData(ageable, false);
            }
        }
        // start() applies floorMod with the current column count, so a radius change between runs
        // still yields a valid start.
        cursor.advance(columnsPerCycle, columnCount);
    }

    public void applyBattleBoost(Player player, SpotifyTrack track) {
        String genre = track.getGenre().toLowerCase(Locale.ROOT);
        // Needs a BPM strictly above 140 and a heavy genre. It then adds Strength II and Haste II
        // for the configured duration, with a minimum of 20 ticks and a default of 200.
        if (track.getBpm() <= 140 || !containsAny(genre, "metal", "rock")) return;
        int duration = Math.max(20, plugin.getConfig().getInt("effects.battle-duration-ticks", 200));
        addEffect(player, PotionEffectType.STRENGTH, duration, 1);
        addEffect(player, PotionEffectType.HASTE, duration, 1);
    }

    /**
     * If this type was already set by this manager since the last clear, its saved earlier effect
     * is reused. This way a second add in the same run, such as Haste from both the BPM tier and
     * the battle boost, never saves this manager's own effect as the one to restore. The record is
     * stored only when addPotionEffect reports success.
     */
    private void addEffect(Player player, PotionEffectType type, int duration, int amplifier) {
        // The flags give a non-ambient effect with no particles but with its icon shown.
        PotionEffect effect = new PotionEffect(type, duration, amplifier, false, false, true);
        Map<PotionEffectType, AppliedEffect> owned = appliedEffects.get(player.getUniqueId());
        AppliedEffect alreadyOwned = owned == null ? null : owned.get(type);
        PotionEffect previous = alreadyOwned == null ? player.getPotionEffect(type) : alreadyOwned.previous();
        if (player.addPotionEffect(effect)) {
            appliedEffects.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                    .put(type, new AppliedEffect(previous, amplifier, duration));
        }
    }

    private void clearPotionEffects(UUID uuid, Player player) {
        Map<PotionEffectType, AppliedEffect> effects = appliedEffects.remove(uuid);
        if (player == null || effects == null) return;
        for (Map.Entry<PotionEffectType, AppliedEffect> entry : effects.entrySet()) {
            PotionEffect current = player.getPotionEffect(entry.getKey());
            AppliedEffect applied = entry.getValue();
            // The restore acts only while the current effect still matches what was set: the same
            // amplifier and no longer than the set duration. Otherwise something else has replaced
            // it, and it is left alone.
            if (current == null || current.getAmplifier() != applied.amplifier()
                    || current.getDuration() > applied.duration()) continue;
            if (applied.previous() == null) {
                player.removePotionEffect(entry.getKey());
            } else {
                player.removePotionEffect(entry.getKey());
                // The saved effect kept running down while this manager's effect stood in for it.
                int remaining = applied.previous().getDuration() - (applied.duration() - current.getDuration());
                // An infinite effect is put back unchanged, since elapsed time does not shorten
                // it.
                if (applied.previous().isInfinite()) player.addPotionEffect(applied.previous());
                else if (remaining > 0) player.addPotionEffect(applied.previous().withDuration(remaining));
            }
        }
    }

    private void clearAppliedFire() {
        for (FireState state : appliedFire.values()) {
            Enemy enemy = state.entity().get();
            // The saved fire is restored only if the current value is not above what was set.
            // Example: set to 100, now 80, so it goes back to the saved value.
            if (enemy != null && enemy.getFireTicks() <= state.appliedFireTicks()) {
                enemy.setFireTicks(state.previousFireTicks());
            }
        }
        appliedFire.clear();
    }

    private void updateWeather(Set<World> stormWorlds, Set<World> clearWorlds) {
        // Worlds that are no longer wanted are restored first. A world in both sets gets a storm,
        // because the clear pass skips storm worlds.
        Set<World> desiredWorlds = new HashSet<>(stormWorlds);
        desiredWorlds.addAll(clearWorlds);
        for (World world : new HashSet<>(weatherSnapshots.keySet())) {
            if (!desiredWorlds.contains(world)) restoreWeather(world);
        }
        for (World world : stormWorlds) applyWeather(world, true);
        for (World world : clearWorlds) {
            if (!stormWorlds.contains(world)) applyWeather(world, false);
        }
    }

    private void applyWeather(World world, boolean storm) {
        // The snapshot is taken only on the first override, so later runs never capture the
        // manager's own weather.
        weatherSnapshots.computeIfAbsent(world, WeatherSnapshot::capture);
        world.setStorm(storm);
        world.setThundering(storm);
        // The durations are 600 ticks for a storm and 200 for clear, renewed on every run while
        // the genre keeps playing.
        int duration = storm ? 600 : 200;
        world.setWeatherDuration(duration);
        world.setThunderDuration(duration);
        appliedWeather.put(world, new WeatherState(storm, storm));
    }

    private void restoreWeatherIfUnused(World world) {
        SpotifyManager spotify = plugin.getSpotifyManager();
        // With weather effects switched off, the world is restored immediately.
        if (spotify == null || !plugin.getConfig().getBoolean("effects.apply-weather-effects", true)) {
            restoreWeather(world);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world) || !spotify.isPlayerConnected(player)) continue;
            SpotifyTrack track = spotify.getPlayerTrack(player);
            // The weather is kept while any connected player in this world plays a matching genre.
            if (track != null && track.isPlaying() && hasWeatherGenre(track.getGenre())) return;
        }
        restoreWeather(world);
    }

    private void restoreWeather(World world) {
        WeatherSnapshot snapshot = weatherSnapshots.remove(world);
        WeatherState applied = appliedWeather.remove(world);
        // Both entries are removed before this check; if nothing was captured, there is nothing to
        // put back.
        if (snapshot == null) return;
        // If the world's storm or thunder flag differs from what was set, something else changed
        // the weather, and it is left as it is.
        if (applied != null && (world.hasStorm() != applied.storm() || world.isThundering() != applied.thundering())) return;
        world.setStorm(snapshot.storm());
        world.setThundering(snapshot.thundering());
        world.setWeatherDuration(snapshot.weatherDuration());
        world.setThunderDuration(snapshot.thunderDuration());
    }

    private boolean hasWeatherGenre(String genre) {
        String normalized = genre.toLowerCase(Locale.ROOT);
        return containsAny(normalized, "metal", "rock", "classical", "ambient", "acoustic");
    }

    private int effectDuration() {
        long interval = Math.max(1L, plugin.getConfig().getLong("effects.update-interval", 20L));
        // The duration is twice the interval plus 10 ticks, and at least 40, so an effect lasts
        // past the gap to the next run. The default interval of 20 gives 50 ticks. The long math
        // and clamp stop huge intervals from overflowing int.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(40L, interval * 2L + 10L));
    }

    /**
     * Matching is case-sensitive substring matching; callers lowercase the value first.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    private record AppliedEffect(PotionEffect previous, int amplifier, int duration) {}
    private record FireState(WeakReference<Enemy> entity, int previousFireTicks, int appliedFireTicks) {}

    private record WeatherSnapshot(boolean storm, boolean thundering, int weatherDuration, int thunderDuration) {
        private static WeatherSnapshot capture(World world) {
            return new WeatherSnapshot(world.hasStorm(), world.isThundering(), world.getWeatherDuration(),
                    world.getThunderDuration());
        }
    }

    private record WeatherState(boolean storm, boolean thundering) {}
}
