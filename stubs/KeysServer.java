/*
 * Stand-in for the licence and registration server at KEYS_URL. It never issues a licence:
 * every activation or trial request (GET) is refused with the help URL on the first line and
 * the message on the lines after it. Registration and other posts are accepted and appended to
 * the log file.
 *
 * Start: java stubs/KeysServer.java [PORT [LOGFILE]]   (defaults: 8765, keys-server.log;
 * port 0 takes a free one). It prints "listening on PORT".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class KeysServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String log = args.length > 1 ? args[1] : "keys-server.log";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, log));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, String log) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = parse(query);
        String action = params.getOrDefault("a", "");
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = "OK";
        } else {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
            answer = base + "?a=help&prod=" + params.getOrDefault("prod", "") + "\r\n"
                    + "The licence server refused the request '" + action + "' for product "
                    + params.getOrDefault("prod", "") + ": no licence is issued here.\r\n";
        }
        synchronized (KeysServer.class) {
            try (Writer w = new FileWriter(log, true)) {
                w.write(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + query + "\n");
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
