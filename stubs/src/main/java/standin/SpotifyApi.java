package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in of the Spotify Web API on loopback: the currently playing track, artists and audio features,
 * answered from a playback file that is read again on every request.
 */
public final class SpotifyApi {
    private SpotifyApi() {}

    public static HttpServer start(Path playback, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, JsonParser.parseString(Files.readString(playback)).getAsJsonObject());
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JsonObject accounts) throws IOException {
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        String path = exchange.getRequestURI().getPath();
        JsonObject body = null;
        int status = 200;
        // An unknown token gets 401 with an empty body here, whereas Spotify sends a JSON error
        // object; the 404 below is empty too.
        if (!accounts.has(token)) {
            status = 401;
        } else if (path.equals("/me/player/currently-playing")) {
            body = accounts.getAsJsonObject(token).deepCopy();
            JsonObject item = body.getAsJsonObject("item");
            if (item == null) {
                status = 204;
                body = null;
            } else {
                // Genres and tempo come from their own endpoints, as on Spotify.
                item.remove("tempo");
                item.getAsJsonArray("artists").forEach(artist -> artist.getAsJsonObject().remove("genres"));
            }
        } else {
            for (String account : accounts.keySet()) {
                JsonObject item = accounts.getAsJsonObject(account).getAsJsonObject("item");
                if (item == null) continue;
                JsonObject artist = item.getAsJsonArray("artists").get(0).getAsJsonObject();
                if (path.equals("/artists/" + artist.get("id").getAsString())) body = artist;
                // Only the first artist of each playing track, and only the tempo among audio
                // features, are served; Spotify answers any artist id and returns many more
                // features.
                if (path.equals("/audio-features/" + item.get("id").getAsString())) {
                    body = new JsonObject();
                    body.add("id", item.get("id"));
                    body.add("tempo", item.get("tempo"));
                }
            }
            if (body == null) status = 404;
        }
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
