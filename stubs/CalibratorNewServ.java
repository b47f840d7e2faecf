/*
 * Stand-in for the calibration server, which cannot be had here. Run: java stubs/CalibratorNewServ.java [list file]
 * It listens on 127.0.0.1:20005 and answers the two paths the MIDlet calls:
 *   GET  /apps/CalibratorNewServ?getClasses=1  the class/property list file (default: the bundled classes2.9.txt)
 *   POST /servlet/CalibratorNewServ?cali=1     decodes the posted form, prints its pairs, answers from its contents
 * The phone finds it as calibrator.example through -Djdk.net.hosts.file=stubs/hosts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class CalibratorNewServ {

    public static void main(String[] args) throws IOException {
        Path listFile = Path.of(args.length > 0 ? args[0] : "src/main/resources/classes2.9.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 20005), 0);
        server.createContext("/apps/CalibratorNewServ", exchange -> {
            if (!"1".equals(query(exchange).get("getClasses"))) {
                reply(exchange, 404, "unknown request");
                return;
            }
            reply(exchange, 200, Files.readString(listFile));
        });
        server.createContext("/servlet/CalibratorNewServ", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod()) || !"1".equals(query(exchange).get("cali"))) {
                reply(exchange, 404, "unknown request");
                return;
            }
            Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            form.forEach((key, value) -> System.out.println(key + " = " + value));
            int results = form.size() - (form.containsKey("s") ? 1 : 0);
            reply(exchange, 200, "Thank you: " + results + " results received from "
                    + form.getOrDefault("_system_microedition_platform", "an unknown platform")
                    + " (calibration " + form.getOrDefault("_cali_version", "?") + ")");
        });
        server.start();
        System.out.println("calibration server stand-in listening on 127.0.0.1:20005, list " + listFile);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return decode(query == null ? "" : query);
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            pairs.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
