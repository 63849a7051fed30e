/*
 * Handles the spotify command for players. It rejects non-player senders and players without
 * alvevia.use, then dispatches the first argument, case-insensitively, to connect, disconnect,
 * status or the admin-only test; anything else shows help. Each handler fetches the plugin's
 * SpotifyManager at call time and reports back in chat. Tab completion offers the subcommands that
 * match the typed prefix. onCommand always returns true, so Bukkit never falls back to printing
 * the plugin.yml usage text.
 */
package com.alvevia.commands;

import com.alvevia.SynesthesiaBeat;
import com.alvevia.spotify.SpotifyManager;
import com.alvevia.spotify.SpotifyTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Command handler for Spotify integration
 * Commands:
 * - /spotify connect <token> - Connects to Spotify with an access token
 * - /spotify disconnect - Disconnects from Spotify
 * - /spotify status - Shows current playing track
 * - /spotify test <genre> <bpm> <track> - Testing command for admins
 */
public final class SpotifyCommand implements TabExecutor {
    
    /**
     * The manager is not cached here; each handler asks the plugin for it when it runs.
     */
    private final SynesthesiaBeat plugin;
    
    public SpotifyCommand(SynesthesiaBeat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler needs a Player, so console and command-block senders stop here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return true;
        }

        if (!player.hasPermission("alvevia.use")) {
            player.sendMessage("§cVocê não tem permissão para usar o SynesthesiaBeat.");
            return true;
        }

        // A bare command and an unknown subcommand both end in the help text.
        if (args.length == 0) {
            sendHelp(player, label);
            return true;
        }

        // Locale.ROOT keeps matching independent of the server locale. For example, under a
        // Turkish default locale "DISCONNECT" would otherwise lowercase with a dotless i and miss
        // its case.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        
        switch (subcommand) {
            case "connect" -> handleConnect(player, args);
            case "disconnect" -> handleDisconnect(player);
            case "status" -> handleStatus(player);
            // The test mode needs the admin permission on top of alvevia.use.
            case "test" -> {
                // Only the test branch checks alvevia.admin, on top of the alvevia.use check
                // already passed.
                if (!player.hasPermission("alvevia.admin")) {
                    player.sendMessage("§cApenas administradores podem usar o modo de teste.");
                    return true;
                }
                handleTest(player, args);
            }
            default -> sendHelp(player, label);
        }
        
        return true;
    }

    private void handleConnect(Player player, String[] args) {
        // Both a missing token and a whitespace-only token show usage. Only args[1] is passed on,
        // so extra words after the token are ignored.
        if (args.length < 2 || args[1].isBlank()) {
            player.sendMessage("§cUso: /spotify connect <access_token>");
            player.sendMessage("§7O token deve ser um token de usuário do Spotify com a permissão user-read-currently-playing.");
            return;
        }

        try {
            // The success message is sent only if connectPlayer returns normally. An
            // IllegalArgumentException from it becomes the invalid-token message instead.
            plugin.getSpotifyManager().connectPlayer(player, args[1]);
            player.sendMessage("§a✓ Spotify conectado. A sincronização começa em seguida.");
        } catch (IllegalArgumentException error) {
            player.sendMessage("§cToken do Spotify inválido.");
        }
    }
    
    private void handleDisconnect(Player player) {
        plugin.getSpotifyManager().disconnectPlayer(player);
        player.sendMessage("§c✗ Spotify desconectado.");
    }
    
    private void handleStatus(Player player) {
        SpotifyManager manager = plugin.getSpotifyManager();
        
        // There are three outcomes: not connected, connected with no track stored yet, or
        // connected with full track details.
        if (!manager.isPlayerConnected(player)) {
            player.sendMessage("§c✗ Spotify não conectado.");
            return;
        }
        
        SpotifyTrack track = manager.getPlayerTrack(player);
        player.sendMessage("§a✓ Spotify conectado.");
        if (track == null) {
            player.sendMessage("§7Nenhuma faixa está tocando ou a primeira sincronização ainda está em andamento.");
            return;
        }

        player.sendMessage("§fFaixa: §e" + track.getTrackName());
        player.sendMessage("§fArtista: §e" + track.getArtist());
        player.sendMessage("§fGênero: §e" + track.getGenre());
        player.sendMessage("§fBPM: §e" + track.getBpm());
    }
    
    private void handleTest(Player player, String[] args) {
        // The command needs a genre, a BPM and at least one word of track name, so at least four
        // arguments.
        if (args.length < 4) {
            player.sendMessage("§cUso: /spotify test <genre> <bpm> <trackName>");
            return;
        }
        
        int bpm;
        try {
            // parseInt rejects non-integers such as "120.5". The range check that follows accepts
            // 0 through 400 inclusive.
            bpm = Integer.parseInt(args[2]);
        } catch (NumberFormatException error) {
            player.sendMessage("§cBPM precisa ser um número inteiro.");
            return;
        }
        if (bpm < 0 || bpm > 400) {
            player.sendMessage("§cBPM deve estar entre 0 e 400.");
            return;
        }

        // Every word from index 3 onward forms the name, while the genre is one word. For example,
        // "/spotify test rock 150 Back In Black" gives genre "rock", BPM 150 and name "Back In
        // Black".
        String trackName = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        
        SpotifyTrack track = new SpotifyTrack(trackName, "Test Artist", args[1], bpm, 180000, 0, true);
        // The built track is handed to the manager, replacing whatever track it holds for this
        // player.
        plugin.getSpotifyManager().setTestTrack(player, track);
        
        player.sendMessage("§a✓ Faixa de teste carregada: §f" + track);
        player.sendMessage("§7Os efeitos foram aplicados no ciclo atual.");
    }
    
    private void sendHelp(Player player, String label) {
        player.sendMessage("§6§l╔═══════ SynesthesiaBeat ═══════╗");
        player.sendMessage("§7/" + label + " connect <token> §8- Conecta ao Spotify");
        player.sendMessage("§7/" + label + " disconnect §8- Desconecta do Spotify");
        player.sendMessage("§7/" + label + " status §8- Mostra a faixa atual");
        // Test is listed only for senders who would pass the alvevia.admin check in onCommand.
        if (player.hasPermission("alvevia.admin")) {
            player.sendMessage("§7/" + label + " test <genre> <bpm> <name> §8- Testa efeitos");
        }
        player.sendMessage("§6§l╚═════════════════════════════╝");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; later positions get an empty list.
        if (args.length == 1) {
            // The list is copied into an ArrayList because List.of is immutable, and the add and
            // removeIf calls below would throw on it.
            List<String> options = new ArrayList<>(List.of("connect", "disconnect", "status"));
            if (sender.hasPermission("alvevia.admin")) {
                options.add("test");
            }
            // Prefix filtering: "d" leaves only "disconnect", and an empty prefix keeps every
            // option.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            options.removeIf(option -> !option.startsWith(prefix));
            return options;
        }
        
        return Collections.emptyList();
    }
}
