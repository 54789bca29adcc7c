// Stand-in for the Modrinth API (see README): serves GET /v2/project/<id>/version?loaders=<JSON array> from a file.
package standin.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The versions file maps project ids to arrays of version objects, each returned as stored:
 * {"<project id>": [{"version_number": "1.0.0", "version_type": "release",
 * "date_published": "2026-01-01T00:00:00Z", "loaders": ["paper"]}, ...]}.
 * The file is read again on every request, so a test can change it while the server runs.
 */
public final class ModrinthServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Path file;

    private ModrinthServer(int port, Path file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only the version-list route answers; Modrinth also serves /v2/project/<id> itself, which
        // gives 404 here.
        server.createContext("/v2/project/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static ModrinthServer start(int port, Path file) throws IOException {
        return new ModrinthServer(port, file);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 404;
        String body = error("not_found", "The requested project was not found or no access");
        try {
            String[] path = ex.getRequestURI().getPath().split("/"); // "", v2, project, <id>, version
            JsonObject all = GSON.fromJson(Files.readString(file), JsonObject.class);
            JsonElement versions = all == null || path.length != 5 ? null : all.get(path[3]);
            if (!"GET".equals(ex.getRequestMethod())) {
                code = 405;
                body = error("method_not_allowed", "Only GET is supported");
            } else if ("version".equals(path[path.length - 1]) && versions != null && versions.isJsonArray()) {
                // Only loaders filters the list; Modrinth's game_versions and featured parameters
                // are ignored here, so every version that matches the loaders comes back.
                JsonArray wanted = loaders(ex.getRequestURI().getRawQuery());
                JsonArray out = new JsonArray();
                for (JsonElement v : versions.getAsJsonArray()) {
                    JsonElement l = v.isJsonObject() ? v.getAsJsonObject().get("loaders") : null;
                    boolean match = wanted == null;
                    if (!match && l != null && l.isJsonArray()) {
                        for (JsonElement w : wanted) match |= l.getAsJsonArray().contains(w);
                    }
                    if (match) out.add(v);
                }
                code = 200;
                body = out.toString();
            }
        } catch (Exception e) {
            code = 400;
            body = error("invalid_input", String.valueOf(e.getMessage()));
        }
        send(ex, code, body);
    }

    /** The loaders query parameter as a JSON array, or null when absent (then all versions match). */
    private static JsonArray loaders(String rawQuery) {
        if (rawQuery == null) return null;
        for (String kv : rawQuery.split("&")) {
            if (kv.startsWith("loaders=")) {
                return GSON.fromJson(URLDecoder.decode(kv.substring(8), StandardCharsets.UTF_8), JsonArray.class);
            }
        }
        return null;
    }

    private static String error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("description", description);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ModrinthServer <port> <versions.json>");
            System.exit(2);
        }
        ModrinthServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + s.port());
    }
}
