/*
 * Stand-in for the sound-map server that LocusCast logs in to and sends its locations to (outside
 * code that can't be had here), written from liblocuscast's requests only:
 *   GET /autoconfig?user=U&password=P         the account's stream configuration as JSON, or 403
 *                                             with {"error": reason}
 *   GET /location?id=N&latitude=X&longitude=Y keeps and prints the location of a known stream;
 *                                             404 with {"error": reason} for an unknown one
 * The accounts come from a tab-separated file (accounts.txt beside this one).
 * Start: java stubs/SoundmapStub.java [port, 8090] [accounts file, stubs/accounts.txt]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundmapStub {

    // columns of the accounts file
    static final int LOGIN = 0, PASSWORD = 1, ID = 2, NAME = 3, URL = 4, MOUNTPOINT = 5, SERVER = 6, PORT = 7, SOURCE_PASSWORD = 8;

    static final Map<String, String[]> accounts = new HashMap<>();
    static final Map<String, List<String>> locations = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt")))
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] account = line.split("\t");
                accounts.put(account[LOGIN], account);
                locations.put(account[ID], new ArrayList<>());
            }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/autoconfig", exchange -> {
            Map<String, String> query = query(exchange);
            String[] account = accounts.get(query.getOrDefault("user", ""));
            if (account == null)
                answer(exchange, 403, "{\"error\": " + quote("Unknown user") + "}");
            else if (!account[PASSWORD].equals(query.get("password")))
                answer(exchange, 403, "{\"error\": " + quote("Wrong password for " + account[LOGIN]) + "}");
            else
                answer(exchange, 200, "{\"id\": " + account[ID] + ", \"name\": " + quote(account[NAME])
                        + ", \"url\": " + quote(account[URL]) + ", \"mountpoint\": " + quote(account[MOUNTPOINT])
                        + ", \"server\": " + quote(account[SERVER]) + ", \"port\": " + account[PORT]
                        + ", \"password\": " + quote(account[SOURCE_PASSWORD]) + "}");
        });
        server.createContext("/location", exchange -> {
            Map<String, String> query = query(exchange);
            String id = query.getOrDefault("id", "");
            synchronized (locations) {
                if (!locations.containsKey(id)) {
                    answer(exchange, 404, "{\"error\": " + quote("Unknown stream " + id) + "}");
                    return;
                }
                String location = query.get("latitude") + " " + query.get("longitude");
                locations.get(id).add(location);
                System.out.println("location of stream " + id + ": " + location);
            }
            answer(exchange, 200, "{\"ok\": true}");
        });
        server.start();
        System.out.println("soundmap stub listening on port " + port);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
