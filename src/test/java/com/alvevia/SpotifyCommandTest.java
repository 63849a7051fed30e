package com.alvevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SpotifyCommandTest extends ServerTest {

    @Test
    void testNeedsAdminAndValidArgumentsThenAppliesAtOnce() throws Exception {
        assertEquals(List.of("[alice] §cApenas administradores podem usar o modo de teste."), run("alice spotify test rock 150 Song"));
        run("op alice");
        // A missing track name shows the usage line, and a BPM that is not an integer or is above
        // 400 is refused; none of these applies any effect.
        assertEquals(List.of("[alice] §cUso: /spotify test <genre> <bpm> <trackName>"), run("alice spotify test rock 150"));
        assertEquals(List.of("[alice] §cBPM precisa ser um número inteiro."), run("alice spotify test rock fast Song"));
        assertEquals(List.of("[alice] §cBPM deve estar entre 0 e 400."), run("alice spotify test rock 401 Song"));
        assertEquals("[]", effects("alice"));
        // 400 is accepted, so the range includes its end, and the track name takes all remaining
        // words; the effects show that the capitalised Rock still counts as a heavy genre.
        assertEquals("[alice] §a✓ Faixa de teste carregada: §fBack In Black - Test Artist (Rock, 400 BPM, 0/180s)",
                run("alice spotify test Rock 400 Back In Black").get(0));
        assertEquals("[SPEED 1 40t, HASTE 1 200t, STRENGTH 1 200t]", effects("alice"));
    }

    @Test
    void helpShowsTheTestLineToAdminsOnlyAndGuardsRefuse() throws Exception {
        List<String> help = run("alice spotify");
        // A non-admin gets five lines, with no line for the test subcommand.
        assertEquals(5, help.size());
        assertFalse(help.toString().contains("test"));
        run("op alice");
        // An unknown subcommand also prints the help.
        assertTrue(run("alice spotify dance").contains("[alice] §7/spotify test <genre> <bpm> <name> §8- Testa efeitos"));
        assertEquals(List.of("[console] §cThis command can only be used by players."), run("console spotify status"));
        // An explicit denial wins over the permission that players get by default.
        run("perm bob alvevia.use false");
        assertEquals(List.of("[bob] §cVocê não tem permissão para usar o SynesthesiaBeat."), run("bob spotify status"));
    }

    @Test
    void tabCompletesTheFirstArgumentByPrefixWithTestForAdminsOnly() throws Exception {
        // An empty prefix lists the three subcommands for players; matching ignores case, test
        // appears only for admins, and nothing completes after the first argument.
        assertEquals(List.of("[connect, disconnect, status]"), run("tab alice spotify "));
        assertEquals(List.of("[disconnect]"), run("tab alice spotify DI"));
        assertEquals(List.of("[]"), run("tab alice spotify t"));
        run("op alice");
        assertEquals(List.of("[test]"), run("tab alice spotify t"));
        assertEquals(List.of("[]"), run("tab alice spotify connect "));
    }
}
