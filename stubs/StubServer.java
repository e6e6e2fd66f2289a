/*
 * Stand-in for the servers the app talks to, which cannot be had here: the middleware sign-in
 * (auth/*), the Xtream panel (player_api.php, xmltv.php), the football data (football/games) and
 * the images they name (images/*). It serves them on 127.0.0.1:8080, computing each answer from
 * the files in stubs/data. Start it with `java stubs/StubServer.java [MAC=username ...]`; each
 * argument adds a device MAC to the accounts, e.g. the MAC of this machine.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {
    /** mac.MAC=username, code.CODE=username and user.username=password, from accounts.properties. */
    public final Properties accounts = new Properties();
    private final Path data;
    private HttpServer server;

    public StubServer(Path data) throws IOException {
        this.data = data;
        try (Reader reader = Files.newBufferedReader(data.resolve("accounts.properties"))) {
            accounts.load(reader);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Paths.get("stubs", "data"));
        for (String arg : args) {
            String[] macAndUser = arg.split("=", 2);
            stub.accounts.setProperty("mac." + macAndUser[0].toUpperCase(), macAndUser[1]);
        }
        stub.start(8080);
        System.out.println("Stub server on http://127.0.0.1:8080/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String user = query.get("username");
        String password = query.get("password");
        boolean panelLogin = user != null && password != null && password.equals(accounts.getProperty("user." + user));
        switch (path) {
            case "/auth/mac":
                middleware(exchange, base, accounts.getProperty("mac." + query.get("mac")));
                break;
            case "/auth/mobile":
            case "/auth/code":
                middleware(exchange, base, accounts.getProperty("code." + query.get("code")));
                break;
            case "/auth/userpass":
                middleware(exchange, base, panelLogin ? user : null);
                break;
            case "/player_api.php":
                if (query.containsKey("action")) {
                    // Only get_live_streams is served; any other action, such as
                    // get_live_categories or get_vod_streams, which a real panel answers with its
                    // list, gets 404 in this stub.
                    panelFile(exchange, panelLogin, "get_live_streams".equals(query.get("action")) ? "streams.json" : null, base);
                } else if (panelLogin) {
                    json(exchange, "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"username\":\"" + user
                            + "\",\"password\":\"" + password + "\"}}");
                } else {
                    json(exchange, "{\"user_info\":{\"auth\":0,\"message\":\"Usuário ou senha inválidos\"}}");
                }
                break;
            case "/xmltv.php":
                panelFile(exchange, panelLogin, "guide.xml", base);
                break;
            case "/football/games":
                send(exchange, 200, "application/json", withBase("games.json", base));
                break;
            default:
                Path image = data.resolve("images").resolve(path.substring(path.lastIndexOf('/') + 1));
                if (path.startsWith("/images/") && Files.isRegularFile(image)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    /** Middleware sign-in answer for the account found, or a refusal when there is none. */
    private void middleware(HttpExchange exchange, String base, String user) throws IOException {
        String password = user == null ? null : accounts.getProperty("user." + user);
        if (password == null) {
            json(exchange, "{\"success\":false,\"message\":\"Dispositivo não cadastrado\"}");
        } else {
            json(exchange, "{\"success\":true,\"server\":\"" + base + "\",\"username\":\"" + user
                    + "\",\"password\":\"" + password + "\"}");
        }
    }

    private void panelFile(HttpExchange exchange, boolean panelLogin, String file, String base) throws IOException {
        if (!panelLogin || file == null) {
            send(exchange, panelLogin ? 404 : 401, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.endsWith(".xml") ? "application/xml" : "application/json", withBase(file, base));
        }
    }

    /** The data file without its // comment lines, its relative image paths made absolute on this server. */
    private byte[] withBase(String file, String base) throws IOException {
        return Files.readString(data.resolve(file)).replaceAll("(?m)^//.*\n", "")
                .replace("images/", base + "images/").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
