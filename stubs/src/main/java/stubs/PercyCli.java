/*
 * main either stops a running server by POSTing to its stop path, or checks PERCY_TOKEN and starts
 * an HTTP server whose handler counts each posted capture kind in the shared counts map, reports
 * it, and exits the JVM after answering a stop request. capture is the client side that the
 * io.percy classes call.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the Percy CLI (run through stubs/bin/percy). Takes no snapshots and renders nothing.
 * "[app:]exec:start [--config FILE]" serves, on the port of $PERCY_SERVER_ADDRESS (default
 * http://localhost:5338), GET /percy/healthcheck, POST /percy/{snapshot,automateScreenshot,
 * appScreenshot,...} and POST /percy/stop, and reports start, each capture and stop to
 * $BROWSERSTACK_STANDIN_URL/percy-cli/KIND. It runs until /percy/stop. "[app:]exec:stop" asks the
 * running one to stop. Needs PERCY_TOKEN, as the real CLI does.
 */
public final class PercyCli {
    static final Map<String, Long> counts = new LinkedHashMap<>();
    static String standin;
    static HttpServer server;

    public static void main(String[] args) throws Exception {
        String cmd = args.length > 0 ? args[0] : "";
        String config = null;
        for (int i = 1; i + 1 < args.length; i++) if (args[i].equals("--config")) config = args[i + 1];
        String address = address();
        standin = System.getenv("BROWSERSTACK_STANDIN_URL");
        if (cmd.endsWith("exec:stop")) {
            try {
                Json.post(address + "/percy/stop", Json.obj());
                System.out.println("[percy] Stopped the Percy server at " + address);
            } catch (Exception e) {
                System.out.println("[percy] No Percy server running at " + address + ": " + e);
                System.exit(1);
            }
            return;
        }
        if (!cmd.endsWith("exec:start")) {
            System.err.println("usage: percy [app:]exec:start [--config FILE] | [app:]exec:stop");
            System.exit(1);
        }
        String token = System.getenv("PERCY_TOKEN");
        if (token == null || token.isEmpty() || token.equals("null")) {
            System.out.println("[percy] Error: Missing Percy token");
            System.exit(1);
        }
        String prefix = token.split("_")[0], type = cmd.startsWith("app:") ? "app" : prefix.equals("auto") ? "automate" : prefix;
        Object configContent = null;
        if (config != null) {
            String text = new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8);
            configContent = Json.tryParse(text) != null ? Json.tryParse(text) : text;
        }
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/percy/", x -> handle(x, type));
        server.start();
        report("start", Json.obj("command", cmd, "address", address, "token", token, "tokenType", token.split("_")[0],
                "config", config, "configContent", configContent));
        System.out.println("[percy] Percy has started! (stand-in, " + type + ") on " + address);
    }

    /** $PERCY_SERVER_ADDRESS without a trailing slash, or the CLI's default. */
    static String address() {
        String address = System.getenv("PERCY_SERVER_ADDRESS");
        return address == null || address.isEmpty() ? "http://localhost:5338" : address.replaceAll("/+$", "");
    }

    /** Sends a capture to the running CLI (the io.percy stand-ins use it); throws unless it answers 2xx. */
    public static void capture(String path, Map<String, Object> body) throws IOException {
        Map<String, Object> answer = Json.post(address() + path, body);
        int status = (Integer) answer.get("status");
        if (status < 200 || status >= 300) {
            throw new IOException("Percy CLI answered HTTP " + status + " for " + path + ": " + answer.get("body"));
        }
    }

    static void handle(HttpExchange x, String type) {
        try {
            String kind = x.getRequestURI().getPath().substring("/percy/".length());
            byte[] raw = Json.readAll(x.getRequestBody());
            Object body = Json.tryParse(new String(raw, StandardCharsets.UTF_8));
            Map<String, Object> answer = Json.obj("success", true);
            int status = 200;
            if (kind.equals("healthcheck")) {
                answer.put("type", type);
                answer.put("captures", counts);
            } else if (!x.getRequestMethod().equals("POST")) {
                status = 404;
                answer = Json.obj("success", false, "error", "Not found: " + x.getRequestMethod() + " " + kind);
            } else if (kind.equals("stop")) {
                report("stop", Json.obj("captures", counts));
            } else {
                synchronized (counts) { counts.put(kind, counts.containsKey(kind) ? counts.get(kind) + 1 : 1L); }
                report(kind, Json.obj("body", body != null ? body : Json.obj("bytes", raw.length)));
                Object name = body instanceof Map ? ((Map<?, ?>) body).get("name") : null;
                System.out.println("[percy] " + kind + " taken: " + name);
            }
            byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(status, bytes.length);
            try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
            x.close();
            if (kind.equals("stop") && status == 200) {
                System.out.println("[percy] Stopping (stand-in); captures: " + Json.write(counts));
                server.stop(0);
                System.exit(0);
            }
        } catch (Exception e) {
            System.out.println("[percy] stand-in error: " + e);
            x.close();
        }
    }

    static void report(String kind, Map<String, Object> data) {
        if (standin == null || standin.isEmpty()) return;
        try {
            Json.post(standin.replaceAll("/+$", "") + "/percy-cli/" + kind, data);
        } catch (Exception e) {
            System.out.println("[percy] could not report " + kind + " to the stand-in server: " + e);
        }
    }
}
