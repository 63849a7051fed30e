/*
 * Keeps each player's bearer token and polls the Spotify Web API through three asynchronous HTTP
 * calls per player, so the server thread never waits on the network. syncConnectedPlayers first
 * takes in every finished request and stores its result in tracks, then starts one request for
 * each online player who has a token and no request already out. An answer is therefore read on
 * the cycle after the one that asked for it. A test track set by an admin takes precedence over
 * the synced one and reapplies effects at once. disconnectPlayer clears all four maps, so a late
 * answer for an old token is never read.
 */
package com.alvevia.spotify;

import com.alvevia.SynesthesiaBeat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Keeps each player's Spotify token and polls the Spotify Web API for their current track
 */
public final class SpotifyManager {

    /** The characters a bearer token may hold, so a token can never break the request header. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~+/=-]+");

    private final SynesthesiaBeat plugin;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * A key here is what makes syncConnectedPlayers poll that player; an offline player keeps
     * their token but is not polled.
     */
    private final Map<UUID, String> tokens = new HashMap<>();
    /**
     * Last track taken in per player; the value is null when the fetch found nothing playing or
     * failed.
     */
    private final Map<UUID, SpotifyTrack> tracks = new HashMap<>();
    /**
     * Tracks set by an admin, which no sync overwrites; having one alone makes isPlayerConnected
     * true, even with no token.
     */
    private final Map<UUID, SpotifyTrack> testTracks = new HashMap<>();
    /** Requests still out, touched on the main thread only: a reconnect or disconnect drops an unwanted answer. */
    private final Map<UUID, CompletableFuture<SpotifyTrack>> pending = new HashMap<>();

    public SpotifyManager(SynesthesiaBeat plugin) {
        this.plugin = plugin;
    }

    public void connectPlayer(Player player, String token) {
        // The check runs before disconnectPlayer, so a refused token leaves any existing
        // connection as it was; a null token makes the matcher throw NullPointerException.
        if (!TOKEN.matcher(token).matches()) throw new IllegalArgumentException("Invalid Spotify token");
        // Clearing first drops the old track, test track and request still out, so nothing from
        // the previous token outlives the reconnect.
        disconnectPlayer(player);
        tokens.put(player.getUniqueId(), token);
    }

    public void disconnectPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        tokens.remove(uuid);
        tracks.remove(uuid);
        testTracks.remove(uuid);
        pending.remove(uuid);
    }

    public boolean isPlayerConnected(Player player) {
        return tokens.containsKey(player.getUniqueId()) || testTracks.containsKey(player.getUniqueId());
    }

    /** Null until the first sync completes, or while nothing plays. */
    public SpotifyTrack getPlayerTrack(Player player) {
        SpotifyTrack testTrack = testTracks.get(player.getUniqueId());
        return testTrack != null ? testTrack : tracks.get(player.getUniqueId());
    }

    public void setTestTrack(Player player, SpotifyTrack track) {
        testTracks.put(player.getUniqueId(), track);
        plugin.getEffectManager().applyEffectsToOnlinePlayers();
    }

    public void syncConnectedPlayers() {
        // Answers that came back since the last cycle are taken in first, so this cycle's effects act on them.
        pending.entrySet().removeIf(entry -> {
            // isDone is also true for a future that failed, but fetchTrack turns failures into
            // null, so join does not throw here.
            if (!entry.getValue().isDone()) return false;
            // A null result is stored as well, which replaces the previous track instead of
            // keeping it when playback stops or the request fails.
            tracks.put(entry.getKey(), entry.getValue().join());
            return true;
        });
        // Read on each cycle, so a changed API URL applies from the next sync.
        String api = plugin.getConfig().getString("spotify.api-url", "https://api.spotify.com/v1");
        for (Player player : Bukkit.getOnlinePlayers()) {
            String token = tokens.get(player.getUniqueId());
            // At most one request per player is out; a slow answer delays that player's next poll
            // instead of stacking requests.
            if (token != null && !pending.containsKey(player.getUniqueId())) {
                pending.put(player.getUniqueId(), fetchTrack(api, token));
            }
        }
    }

    public void shutdown() {
        tokens.clear();
        tracks.clear();
        testTracks.clear();
        pending.clear();
    }

    /** Completes with null when nothing plays or the request fails. */
    private CompletableFuture<SpotifyTrack> fetchTrack(String api, String token) {
        return get(api + "/me/player/currently-playing", token).thenCompose(playing -> {
            // A 204 from get arrives here as null, and an item that is absent or JSON null also
            // means nothing plays.
            if (playing == null || !playing.has("item") || playing.get("item").isJsonNull()) {
                return CompletableFuture.completedFuture(null);
            }
            JsonObject item = playing.getAsJsonObject("item");
            // Only the first listed artist is used, both for the name and for the genre lookup.
            JsonObject artist = item.getAsJsonArray("artists").get(0).getAsJsonObject();
            // Started before the artist request so both run in parallel; thenCombine waits for the
            // two answers.
            CompletableFuture<JsonObject> features = get(api + "/audio-features/" + item.get("id").getAsString(), token);
            return get(api + "/artists/" + artist.get("id").getAsString(), token).thenCombine(features, (artistInfo, audio) -> {
                List<String> genres = new ArrayList<>();
                for (JsonElement genre : artistInfo.getAsJsonArray("genres")) genres.add(genre.getAsString());
                // Genres are joined with a comma and a space, so ["hard rock", "metal"] gives
                // "hard rock, metal"; an empty list gives "unknown". A tempo of 151.6 rounds to
                // 152 BPM.
                return new SpotifyTrack(item.get("name").getAsString(), artist.get("name").getAsString(),
                        genres.isEmpty() ? "unknown" : String.join(", ", genres),
                        (int) Math.round(audio.get("tempo").getAsDouble()), item.get("duration_ms").getAsLong(),
                        playing.get("progress_ms").getAsLong(), playing.get("is_playing").getAsBoolean());
            });
        }).exceptionally(error -> {
            // Reached by a non-200 status from any of the three calls, a timeout, or a missing
            // JSON field; the warning is logged and the future completes with null.
            plugin.getLogger().warning("Spotify sync failed: " + error.getMessage());
            return null;
        });
    }

    /** Null for 204 No Content; any other status but 200 fails. */
    private CompletableFuture<JsonObject> get(String url, String token) {
        // Each request may take at most ten seconds; past that, the future fails with a timeout.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token).build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // 204 is tested before the 200 check because that response has no body to parse.
            if (response.statusCode() == 204) return null;
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
            // A body that is not a JSON object throws here, which fails the future.
            return JsonParser.parseString(response.body()).getAsJsonObject();
        });
    }
}
