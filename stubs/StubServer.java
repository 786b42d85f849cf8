/*
 * Stand-in backend for tests and tries (not the real service): one HTTPS server on 127.0.0.1:443
 * that answers for every host the app fixes - catalog.example and playback.example (the app's
 * API), image.tmdb.org (logos and posters) and stream.example (the streams its links point at).
 * The hosts reach it only through settings: stubs/hosts (-Djdk.net.hosts.file) and the trust
 * store stubs/stub.p12, whose certificate names them all. It serves the data files beside it:
 * providers.json, catalog.tsv, links.tsv, tokens.txt (the sign-in service is not rebuilt; these
 * are the tokens it would have issued), images/ and streams/.
 * Start it alone, as root, from the project root: java stubs/StubServer.java [stubs folder]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final int PAGE_SIZE = 3;
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args.length > 0 ? args[0] : "stubs");
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("stub.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in backend listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/network-directory.php")) {
                json(exchange, 200, "{\"success\":true,\"providers\":" + read("providers.json") + "}");
            } else if (path.equals("/api/network-catalog.php")) {
                catalog(exchange, query);
            } else if (path.equals("/api/playback.php")) {
                playback(exchange, query);
            } else if (path.startsWith("/t/p/")) {
                file(exchange, "images", path, "image/png");
            } else if (path.startsWith("/streams/")) {
                file(exchange, "streams", path, "audio/wav");
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** One page of a provider's titles of one type, from catalog.tsv (provider, type, id, name, poster, backdrop). */
    static void catalog(HttpExchange exchange, Map<String, String> query) throws IOException {
        String type = query.getOrDefault("type", "");
        List<String> titles = new ArrayList<>();
        for (String[] row : rows("catalog.tsv")) {
            if (row[0].equals(query.get("provider")) && row[1].equals(type)) {
                String object = "{\"id\":" + Integer.parseInt(row[2]) + ",\"" + ("movie".equals(type) ? "title" : "name") + "\":" + quote(row[3]);
                if (row.length > 4 && !row[4].isEmpty()) object += ",\"poster_path\":" + quote(row[4]);
                if (row.length > 5 && !row[5].isEmpty()) object += ",\"backdrop_path\":" + quote(row[5]);
                titles.add(object + "}");
            }
        }
        int page;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int pages = (titles.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (titles.isEmpty()) {
            json(exchange, 200, "{\"available\":false,\"message\":\"This network has no titles of this kind.\"}");
        } else if (page < 1 || page > pages) {
            json(exchange, 200, "{\"available\":false,\"message\":\"There is no page " + page + ".\"}");
        } else {
            List<String> shown = titles.subList((page - 1) * PAGE_SIZE, Math.min(titles.size(), page * PAGE_SIZE));
            json(exchange, 200, "{\"available\":true,\"page\":" + page + ",\"total_pages\":" + pages
                + ",\"results\":[" + String.join(",", shown) + "]}");
        }
    }

    /** The links of one media key from links.tsv (media, label, url), for a known bearer token only. */
    static void playback(HttpExchange exchange, Map<String, String> query) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        List<String> tokens = Files.readAllLines(dir.resolve("tokens.txt"));
        if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            json(exchange, 401, "{\"success\":false,\"message\":\"Unknown session.\"}");
            return;
        }
        List<String> links = new ArrayList<>();
        for (String[] row : rows("links.tsv")) {
            if (row[0].equals(query.get("media"))) links.add("{\"label\":" + quote(row[1]) + ",\"url\":" + quote(row[2]) + "}");
        }
        json(exchange, 200, "{\"success\":true,\"links\":[" + String.join(",", links) + "]}");
    }

    /** A file of the folder by the last name of the path; absent: 404. */
    static void file(HttpExchange exchange, String folder, String path, String type) throws IOException {
        Path file = dir.resolve(folder).resolve(Path.of(path).getFileName().toString());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
