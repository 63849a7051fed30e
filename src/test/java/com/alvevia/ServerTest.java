package com.alvevia;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Runs the plug-in in the stand-in server, against the Spotify stand-in on a copy of stubs/playback.json. */
abstract class ServerTest {
    @TempDir
    Path folder;
    Path playback;
    Console console;

    /** A cycle every two ticks: the interval shows, and syncs come back within a few ticks. */
    @BeforeEach
    void start() throws Exception {
        playback = Files.copy(Path.of("stubs/playback.json"), folder.resolve("playback.json"));
        console = new Console(playback, folder.toFile(), Console.pluginYml());
        run("config effects.update-interval 2");
        console.enable();
    }

    @AfterEach
    void stop() {
        console.stop();
    }

    List<String> run(String line) throws Exception {
        return console.run(line);
    }

    /** Ticks until the line prints the expected text, for five seconds at most. */
    void await(String line, String expected) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (run(line).toString().contains(expected)) return;
            run("tick 1");
        }
        fail(line + " never printed " + expected);
    }

    String effects(String player) {
        return console.player(player).getActivePotionEffects().toString();
    }

    Entity entity(String name) {
        return console.world.getEntities().stream().filter(entity -> entity.getName().equals(name)).findFirst().orElseThrow();
    }
}
