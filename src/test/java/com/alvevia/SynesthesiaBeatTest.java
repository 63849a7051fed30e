/*
 * Checks the plug-in's lifecycle: enabling writes the default config and schedules the repeating
 * task, stopping reverts effects and weather and ends that task, and a plugin.yml without the
 * command disables the plug-in before any task is scheduled.
 */
package com.alvevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Console;

class SynesthesiaBeatTest extends ServerTest {

    @Test
    void enablingSavesTheConfigAndRunsTheTaskEveryIntervalUntilDisabled() throws Exception {
        assertTrue(Files.exists(folder.resolve("plugins/SynesthesiaBeat/config.yml")));
        run("op alice");
        assertTrue(run("alice spotify test metal 150 Anvil").get(0).contains("Faixa de teste carregada"));
        assertEquals(19, console.player("alice").getFoodLevel());
        run("tick 2");
        // Food goes from 20 to 19, 18 and 17: once when the test track loads, then once per cycle
        // of the two-tick interval.
        assertEquals(18, console.player("alice").getFoodLevel());
        run("tick 1");
        assertEquals(17, console.player("alice").getFoodLevel());

        run("stop");
        assertEquals("[]", effects("alice"));
        assertFalse(console.world.hasStorm());
        run("tick 4");
        // Four ticks without any drain show that stopping cancelled the task.
        assertEquals(17, console.player("alice").getFoodLevel());
    }

    @Test
    void aPluginYmlWithoutTheCommandDisablesThePluginBeforeTheTaskIsScheduled() throws Exception {
        stop();
        Map<String, Object> description = Console.pluginYml();
        // Without the commands section the plug-in has no /spotify command to register.
        description.remove("commands");
        console = new Console(playback, folder.toFile(), description);
        console.enable();
        assertFalse(console.plugin.isEnabled());
        // A scheduled task would now fail on the managers that onDisable dropped.
        run("tick 1");
    }
}
