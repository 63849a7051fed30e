package com.alvevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpotifyManagerTest extends ServerTest {

    @Test
    void statusShowsTheSyncedTrackAndFollowsThePlaybackFile() throws Exception {
        run("alice spotify connect tok-rock");
        // The genre line joins the artist's genres, and the BPM line shows the rounded tempo.
        await("alice spotify status", "[[alice] §a✓ Spotify conectado., [alice] §fFaixa: §eIron Thunder, "
                + "[alice] §fArtista: §eThe Anvils, [alice] §fGênero: §ehard rock, metal, [alice] §fBPM: §e152]");
        Files.writeString(playback, Files.readString(playback).replace("Iron Thunder", "Iron Rain"));
        await("alice spotify status", "§eIron Rain");
    }

    @Test
    void aMissingOrMalformedTokenIsRefused() throws Exception {
        assertTrue(run("alice spotify connect").get(0).contains("§cUso: /spotify connect <access_token>"));
        // A quote is not a token character, so the token is refused and the player stays
        // unconnected.
        assertEquals(List.of("[alice] §cToken do Spotify inválido."), run("alice spotify connect tok\"rock"));
        assertEquals(List.of("[alice] §c✗ Spotify não conectado."), run("alice spotify status"));
    }

    @Test
    void aTestTrackAppliesAtOnceAndIsNotOverwrittenBySyncs() throws Exception {
        run("op alice");
        run("alice spotify connect tok-calm");
        await("alice spotify status", "§eMorning Hall");
        run("alice spotify test edm 100 Test Beat");
        assertEquals("[SPEED 0 40t, GLOWING 0 40t]", effects("alice"));
        // Several ticks give later syncs time to arrive, and the test track must still be the one
        // shown.
        run("tick 5");
        assertTrue(run("alice spotify status").contains("[alice] §fFaixa: §eTest Beat"));
    }

    @Test
    void disconnectForgetsThePlayerAndTheNextCycleRevertsTheirEffects() throws Exception {
        run("op alice");
        run("alice spotify test jazz 100 Smoke");
        assertEquals("[SPEED 0 40t, REGENERATION 0 40t]", effects("alice"));
        assertEquals(List.of("[alice] §c✗ Spotify desconectado."), run("alice spotify disconnect"));
        // The cycle on this tick finds no track for alice and clears her effects.
        run("tick 1");
        assertEquals("[]", effects("alice"));
        assertEquals(List.of("[alice] §c✗ Spotify não conectado."), run("alice spotify status"));
    }
}
