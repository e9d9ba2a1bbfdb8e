/*
 * Stand-in for the OA server's device-token endpoint (the real server is the company's and can't
 * be had here). Start: java stubs/OaServer.java PORT
 * POST /api/device-token {"userId":7,"deviceToken":"...","logout":false} binds the token to the
 * user; logout (or user 0, no one logged in) unbinds it. GET answers the bindings it holds as JSON.
 * Each request is printed on a line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OaServer {
    private static final Map<String, Integer> bindings = new TreeMap<>(); // token -> user id

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/device-token", OaServer::handle);
        server.start();
        System.out.println("OA stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String token = field(body, "deviceToken");
            String user = field(body, "userId");
            if (token == null || user == null) {
                status = 400;
            } else if ("true".equals(field(body, "logout")) || Integer.parseInt(user) == 0) {
                bindings.remove(token);
            } else {
                bindings.put(token, Integer.parseInt(user));
            }
        }
        StringBuilder reply = new StringBuilder("{");
        bindings.forEach((token, user) -> reply.append(reply.length() > 1 ? "," : "").append('"').append(token).append("\":").append(user));
        byte[] bytes = reply.append("}\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The value of a flat JSON field (a string, number or boolean), or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
