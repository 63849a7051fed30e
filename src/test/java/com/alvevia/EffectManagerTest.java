package com.alvevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EffectManagerTest extends ServerTest {

    @BeforeEach
    void admins() throws Exception {
        // Both players are made op because the test subcommand is for admins only.
        run("op alice");
        run("op bob");
    }

    @Test
    void bpmTiersSplitAtBothThresholds() throws Exception {
        // 131 is the lowest high-tier BPM, which gives speed and haste at amplifier 1 and takes
        // one food point, 20 to 19.
        run("alice spotify test pop 131 High");
        assertEquals("[SPEED 1 40t, HASTE 1 40t]", effects("alice"));
        assertEquals(19, console.player("alice").getFoodLevel());
        // 130 and 80 both fall in the middle tier, so that tier includes both of its bounds.
        run("alice spotify test pop 130 Medium");
        assertEquals("[SPEED 0 40t]", effects("alice"));
        run("alice spotify test pop 80 Medium");
        assertEquals("[SPEED 0 40t]", effects("alice"));
        run("alice spotify test pop 79 Low");
        assertEquals("[REGENERATION 0 40t, SLOW_FALLING 0 40t]", effects("alice"));
    }

    @Test
    void hungerStopsAtZeroAndAToggleTurnsItsEffectOff() throws Exception {
        // The test track takes 15 food, 20 to 5, and the tick's cycle takes more; the level stops
        // at 0 instead of going negative.
        run("config effects.bpm.high-hunger-drain 15");
        run("config effects.apply-speed false");
        run("alice spotify test pop 131 Fast");
        run("tick 1");
        assertEquals(0, console.player("alice").getFoodLevel());
        assertEquals("[HASTE 1 40t]", effects("alice"));
    }

    @Test
    void heavyGenresStormAndBurnHostilesWithTheBattleBoostAbove140() throws Exception {
        // 140 is not above 140, so there is no battle boost; the zombie burns for 100 ticks and
        // the cow, which is not hostile, does not.
        run("alice spotify test metal 140 Heavy");
        assertTrue(console.world.hasStorm() && console.world.isThundering());
        assertEquals(100, entity("zombie").getFireTicks());
        assertEquals(0, entity("cow").getFireTicks());
        assertEquals("[SPEED 1 40t, HASTE 1 40t]", effects("alice"));
        // At 141 a heavy genre gets haste and strength at amplifier 1 for 200 ticks.
        run("alice spotify test metal 141 Heavier");
        assertEquals("[SPEED 1 40t, HASTE 1 200t, STRENGTH 1 200t]", effects("alice"));
        // Jazz at the same BPM gets no battle boost and adds regeneration instead.
        run("alice spotify test jazz 141 Smooth");
        assertEquals("[SPEED 1 40t, HASTE 1 40t, REGENERATION 0 40t]", effects("alice"));
    }

    @Test
    void calmGenresClearTheWeatherAndGrowCropsWithinTheRadius() throws Exception {
        // The storm is set first so that the calm genre has a storm to clear.
        console.world.setStorm(true);
        run("config effects.crop-radius 3");
        run("alice spotify test classical 60 Calm");
        assertFalse(console.world.hasStorm());
        String state = run("tick 1").toString();
        // Wheat within the 3-block radius grows to age 2, while the wheat at 12 64 0 stays at age
        // 0.
        assertTrue(state.contains("wheat at 2 64 2: age 2, wheat at 3 64 3: age 2, wheat at 12 64 0: age 0"));
    }

    @Test
    void pausingGivesBackTheWeatherAndTheFireButNotAnOwnEffectThatRanOutMeanwhile() throws Exception {
        // The player's own 60-tick speed effect runs out during the 60 ticks below, so pausing
        // must not bring it back.
        run("effect alice SPEED 0 60");
        entity("zombie").setFireTicks(20);
        run("alice spotify connect tok-rock");
        await("tick 1", "zombie: fire ticks 100");
        assertTrue(console.world.hasStorm());
        run("tick 60");
        // Editing the copied playback file sets is_playing to false, which the next sync reads.
        Files.writeString(playback, Files.readString(playback).replace("\"is_playing\": true, \"progress_ms\": 30000",
                "\"is_playing\": false, \"progress_ms\": 30000"));
        await("tick 1", "storm false");
        assertEquals("[]", effects("alice"));
        assertEquals(20, entity("zombie").getFireTicks());
    }

    @Test
    void quittingRestoresTheEffectTheTrackReplacedAndTheWeather() throws Exception {
        Player alice = console.player("alice");
        // The track's speed effect at amplifier 1 replaces this 1000-tick effect, which must come
        // back on quit with its remaining ticks, somewhere in the 900s.
        run("effect alice SPEED 0 1000");
        run("alice spotify connect tok-rock");
        await("tick 1", "SPEED 1 40t");
        run("quit alice");
        String restored = alice.getActivePotionEffects().toString();
        assertTrue(restored.startsWith("[SPEED 0 9"), restored);
        assertFalse(console.world.hasStorm());
        // Three more ticks must leave the restored effects unchanged, so nothing reapplies or
        // wears them once the player has quit.
        run("tick 3");
        assertEquals(restored, alice.getActivePotionEffects().toString());
    }

    @Test
    void weatherStaysWhileAnotherPlayerNeedsItAndDisablingEffectsRevertsAll() throws Exception {
        run("alice spotify test rock 100 One");
        run("bob spotify test metal 100 Two");
        run("quit alice");
        // bob's metal track still needs the storm after alice leaves.
        assertTrue(console.world.hasStorm());
        run("config effects.enabled false");
        // Turning effects off reverts everyone on the next cycle: the weather, bob's effects and
        // the zombie's fire.
        run("tick 1");
        assertFalse(console.world.hasStorm());
        assertEquals("[]", effects("bob"));
        assertEquals(0, entity("zombie").getFireTicks());
    }
}
