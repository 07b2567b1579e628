// Stand-in for the Google Drive v3 server, which can't be reached here: an in-process HTTP server
// on 127.0.0.1 keeping each account's files in memory (the account is the bearer token). It lists
// with q on name, mimeType and trashed, creates folders and files (resumable uploads), downloads
// with alt=media, deletes (with all that is under a folder), and answers only the fields asked for.
package drivestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    private static HttpServer server;
    private static int lastId;
    private static final Map<String, Map<String, JsonObject>> drives = new HashMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();
    private static final Map<String, JsonObject> uploads = new HashMap<>();

    public static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", DriveServer::handle);
            // Started from a daemon thread, the server's own thread is a daemon too.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Any Authorization value, even none (keyed as "null"), opens a drive of its own here,
        // where the real Drive API answers 401 without valid credentials.
        Map<String, JsonObject> files = drives.computeIfAbsent(
                String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), k -> new LinkedHashMap<>());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String fields = query.getOrDefault("fields", "id,name,mimeType");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String id = path.startsWith("/drive/v3/files/") ? path.substring("/drive/v3/files/".length()) : null;
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();

        if (id != null && !files.containsKey(id)) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
        } else if (id != null && method.equals("DELETE")) {
            delete(files, id);
            exchange.sendResponseHeaders(204, -1);
        } else if (id != null && "media".equals(query.get("alt"))) {
            byte[] content = contents.get(id);
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            exchange.getResponseBody().write(content);
        } else if (id != null) {
            send(exchange, 200, select(files.get(id), fields).toString());
        } else if (method.equals("GET")) {
            JsonArray found = new JsonArray();
            for (JsonObject file : files.values()) {
                if (matches(file, query.getOrDefault("q", ""))) {
                    found.add(select(file, fields.replaceAll(".*files\\((.*)\\).*", "$1")));
                }
            }
            JsonObject list = new JsonObject();
            list.add("files", found);
            send(exchange, 200, list.toString());
        } else if (query.containsKey("upload_id")) {
            send(exchange, 200, select(create(files, uploads.remove(query.get("upload_id")), body), fields).toString());
        } else if (path.startsWith("/upload/")) {
            String uploadId = String.valueOf(++lastId);
            uploads.put(uploadId, parse(body));
            exchange.getResponseHeaders().set("Location",
                    "https://www.googleapis.com" + path + "?" + rawQuery + "&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
        } else {
            send(exchange, 200, select(create(files, parse(body), new byte[0]), fields).toString());
        }
        exchange.close();
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject create(Map<String, JsonObject> files, JsonObject file, byte[] content) {
        String id = "f" + (++lastId);
        file.addProperty("id", id);
        file.addProperty("createdTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        file.addProperty("trashed", false);
        files.put(id, file);
        contents.put(id, content);
        return file;
    }

    private static void delete(Map<String, JsonObject> files, String id) {
        files.remove(id);
        contents.remove(id);
        for (String child : new ArrayList<>(files.keySet())) {
            JsonArray parents = files.get(child) == null ? null : files.get(child).getAsJsonArray("parents");
            if (parents != null && parents.contains(new JsonPrimitive(id))) {
                delete(files, child);
            }
        }
    }

    // q as the Drive helper writes it: clauses such as name = 'x', joined by "and".
    private static boolean matches(JsonObject file, String q) {
        // Only equality clauses are read here, while the real query language also has operators
        // such as contains, !=, or and not.
        for (String clause : q.isEmpty() ? new String[0] : q.split(" and ")) {
            String[] kv = clause.split("=", 2);
            String value = kv[1].trim().replaceAll("^'(.*)'$", "$1");
            if (!file.has(kv[0].trim()) || !file.get(kv[0].trim()).getAsString().equals(value)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject select(JsonObject file, String fields) {
        JsonObject selected = new JsonObject();
        for (String field : fields.split(",")) {
            if (file.has(field.trim())) {
                selected.add(field.trim(), file.get(field.trim()));
            }
        }
        return selected;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
