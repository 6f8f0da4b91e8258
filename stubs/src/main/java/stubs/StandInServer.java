package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

/**
 * A local STAND-IN for the vendor's services (WebDriver hub, REST APIs, reporting collector,
 * accessibility, TurboScale, app upload, Percy token), for tests run with
 * BROWSERSTACK_STANDIN_URL=http://localhost:PORT. Every vendor host is sent here with its path kept,
 * so requests are routed by path alone. Answers are computed from what was received: ids and tokens
 * are new, sessions and builds are remembered. Every request, and every state change it causes, is
 * appended as one JSON line to the record file. Not the vendor's code; written from the callers.
 * Usage: java -cp stubs.jar stubs.StandInServer PORT RECORD_FILE
 *
 * Routes ("/wd/hub" prefix optional for the hub, and may follow a path: a TurboScale grid's hub is
 * /grid/NAME/wd/hub, a listed hub HOST/LABEL is /LABEL/wd/hub): POST /session; /session/ID (DELETE quits, GET caps),
 * /url, /title, /screenshot, /execute[/sync|/async], anything else {"value":null}; GET /status.
 * GET /next_hubs, [/LABEL]/check (a LABEL starting "slow" answers after a second). GET|PUT /{automate,app-automate}/sessions/ID.json; GET .../builds.json,
 * .../builds/ID/sessions.json; POST /app-automate/upload. Collector: POST /api/v1/builds,
 * PUT /api/v1/builds/ID/stop, POST /api/v1/{batch,screenshots,analytics}; POST /sdk/v1/event;
 * POST /client-logs/upload. Accessibility: POST /api/v2/test_runs, PUT /api/test_runs/stop.
 * GET /automate-turboscale/v1/grids/NAME, .../builds.json; GET /api/app_percy/get_project_token.
 * From the other stand-ins: POST /local/{start,stop}, POST /percy-cli/KIND (a "token" is recorded as
 * tokenIssued: whether this server gave it out). Dashboard links:
 * GET /public-build/ID, /builds/ID, /sessions/ID. Anything else: 404, recorded all the same.
 * Record lines: {"kind":"request",time,method,path,query,headers{authorization{scheme,user,
 * keyPresent|known},content-type,...},body,status} then the state lines it caused
 * ({"kind":"session-created"|"session-update"|"session-end"|"build-created"|...}).
 */
public final class StandInServer {
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Set<String> SECRETS = new HashSet<>(Arrays.asList("accesskey", "key", "browserstack.key",
            "browserstack.accesskey", "password", "proxypass", "localproxypass", "proxypassword"));
    static final Map<String, Integer> LATEST = new HashMap<>();
    static {
        LATEST.put("chrome", 125); LATEST.put("edge", 125); LATEST.put("firefox", 126); LATEST.put("safari", 17);
    }
    /** Paths that take Basic user:key; the rest take a Bearer token we issued, or nothing. */
    static final Pattern BASIC = Pattern.compile("/(app-)?automate/.*|/app-automate/upload|/api/v1/(builds|analytics)|(/api)?/sdk/v1/event"
            + "|/client-logs/upload|/api/v2/test_runs|(/api)?/automate-turboscale/.*|/api/app_percy/.*");
    static final SecureRandom RANDOM = new SecureRandom();

    final Writer out;
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Build> builds = new LinkedHashMap<>();          // hashed id -> build
    final Map<String, Map<String, Object>> obsBuilds = new HashMap<>(); // reporting build id -> {jwt,name,stopped}
    final Map<String, String> jwts = new HashMap<>();                   // jwt -> reporting build id
    final Map<String, String> a11yTokens = new HashMap<>();             // accessibility token -> run id
    final Map<String, String[]> a11yScripts = new HashMap<>();          // script text -> {run id, kind}
    final Map<String, Map<String, Object>> apps = new HashMap<>();      // app_url -> upload facts
    final Map<String, String> percyTokens = new HashMap<>();
    final Map<String, Map<String, Object>> tunnels = new HashMap<>();   // local identifier -> facts

    static final class Session {
        String id, user, name, status, reason, url = "about:blank", product, browser, browserVersion, os, osVersion, device, app;
        boolean w3c, ended;
        Instant started = Instant.now(), endedAt;
        Build build;
        Map<String, Object> caps;
        List<Object> annotations = new ArrayList<>();
        List<Map<String, Object>> scans = new ArrayList<>();
    }

    static final class Build {
        String id, name, user, product, project;
        Instant created = Instant.now();
        List<Session> sessions = new ArrayList<>();
    }

    /** One received request, decoded, plus the state lines it caused. */
    static final class Req {
        String method, path, base, user, contentType, bearer;
        boolean keyPresent;
        Map<String, Object> query = new LinkedHashMap<>();
        Object body, recorded;
        Map<String, byte[]> parts = new LinkedHashMap<>();
        List<Map<String, Object>> derived = new ArrayList<>();
        Map<String, Object> headers = new LinkedHashMap<>();
        Map<String, Object> map() { return body instanceof Map ? cast(body) : new LinkedHashMap<String, Object>(); }
        String q(String k) { return (String) query.get(k); }
        void note(Object... kv) { derived.add(Json.obj(kv)); }
    }

    static final class Reply {
        final int status; final Object body;
        Reply(int status, Object body) { this.status = status; this.body = body; }
    }

    StandInServer(File record) throws Exception {
        if (record.getAbsoluteFile().getParentFile() != null) record.getAbsoluteFile().getParentFile().mkdirs();
        out = new OutputStreamWriter(new FileOutputStream(record, true), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args.length > 0 ? args[0] : "4567");
        StandInServer s = new StandInServer(new File(args.length > 1 ? args[1] : "standin-record.jsonl"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        s.write(Json.obj("kind", "server-start", "time", Instant.now().toString(), "port", port));
        System.out.println("Stand-in server listening on http://127.0.0.1:" + port);
    }

    void handle(HttpExchange x) {
        Reply rep;
        Req r = null;
        try {
            r = read(x);
            if (r.path.matches("/slow[^/]*/check")) Thread.sleep(1000);
            synchronized (this) { rep = route(r); }
        } catch (Throwable e) {
            rep = new Reply(500, Json.obj("error", "stand-in failure: " + e));
        }
        try {
            Map<String, Object> line = Json.obj("kind", "request", "time", Instant.now().toString(), "method", x.getRequestMethod(),
                    "path", x.getRequestURI().getRawPath());
            if (r != null) { line.put("query", r.query); line.put("headers", r.headers); line.put("body", r.recorded); }
            line.put("status", rep.status);
            synchronized (this) {
                write(line);
                if (r != null) for (Map<String, Object> d : r.derived) { d.put("time", line.get("time")); write(d); }
            }
            byte[] bytes = Json.write(rep.body).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(rep.status, bytes.length);
            try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
        } catch (Exception e) {
            System.err.println("stand-in: could not answer " + x.getRequestURI() + ": " + e);
        } finally {
            x.close();
        }
    }

    void write(Map<String, Object> line) {
        try { out.write(Json.write(line) + "\n"); out.flush(); } catch (Exception e) { System.err.println("stand-in: record: " + e); }
    }

    // ---- request decoding ----

    Req read(HttpExchange x) throws Exception {
        Req r = new Req();
        URI uri = x.getRequestURI();
        r.method = x.getRequestMethod();
        r.path = uri.getPath();
        String host = x.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort());
        if (uri.getRawQuery() != null) for (String kv : uri.getRawQuery().split("&")) {
            int eq = kv.indexOf('=');
            r.query.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            Map<String, Object> a = Json.obj("scheme", auth.split(" ")[0]);
            if (auth.startsWith("Basic ")) {
                String pair;
                try { pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { pair = ""; }
                int c = pair.indexOf(':');
                r.user = c < 0 ? pair : pair.substring(0, c);
                String key = c < 0 ? "" : pair.substring(c + 1);
                r.keyPresent = !key.isEmpty() && !key.equals("null");
                a.put("user", r.user);
                a.put("keyPresent", r.keyPresent);
            } else if (auth.startsWith("Bearer ")) {
                r.bearer = auth.substring(7).trim();
                a.put("known", jwts.containsKey(r.bearer) || a11yTokens.containsKey(r.bearer));
            }
            r.headers.put("authorization", a);
        }
        for (String h : new String[]{"Content-Type", "Content-Encoding", "X-BSTACK-TESTOPS", "User-Agent"}) {
            if (x.getRequestHeaders().getFirst(h) != null) r.headers.put(h.toLowerCase(Locale.ROOT), x.getRequestHeaders().getFirst(h));
        }
        r.contentType = x.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = Json.readAll(x.getRequestBody());
        boolean multipart = r.contentType != null && r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
        if (!multipart && raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            raw = Json.readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
            r.headers.put("decompressed", true);
        }
        if (raw.length == 0) return r;
        if (multipart || new String(raw, 0, Math.min(raw.length, 2), StandardCharsets.ISO_8859_1).equals("--")) {
            List<Object> summary = new ArrayList<>();
            parseMultipart(raw, r.contentType, r.parts, summary);
            r.recorded = Json.obj("multipart", summary);
            return r;
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        r.body = Json.tryParse(text);
        r.recorded = r.body != null ? redact(r.body) : text.length() > 4000 ? Json.obj("text", text.substring(0, 200), "length", text.length()) : text;
        return r;
    }

    static void parseMultipart(byte[] raw, String contentType, Map<String, byte[]> parts, List<Object> summary) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        String boundary = bm.find() ? bm.group(1) : all.substring(2, Math.max(2, all.indexOf("\r\n")));
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String name = n.find() ? n.group(1) : "";
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name, bytes);
            Map<String, Object> p = Json.obj("name", name, "size", bytes.length);
            if (f.find()) p.put("filename", f.group(1));
            else p.put("value", SECRETS.contains(name.toLowerCase(Locale.ROOT)) ? "<redacted>" : new String(bytes, StandardCharsets.UTF_8));
            summary.add(p);
        }
    }

    /** A copy fit for the record: secret values hidden, very long strings shortened. */
    static Object redact(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String k = String.valueOf(e.getKey());
                boolean secret = SECRETS.contains(k.toLowerCase(Locale.ROOT)) && e.getValue() instanceof String && !((String) e.getValue()).isEmpty();
                m.put(k, secret ? "<redacted>" : redact(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(redact(o));
            return l;
        }
        if (v instanceof String && ((String) v).length() > 4000) {
            return ((String) v).substring(0, 200) + "...(" + ((String) v).length() + " chars)";
        }
        return v;
    }

    // ---- routing ----

    Matcher m(Req r, String method, String regex) {
        if (!r.method.matches(method)) return null;
        Matcher mt = Pattern.compile(regex).matcher(r.path);
        return mt.matches() ? mt : null;
    }

    Reply route(Req r) throws Exception {
        String path = r.path.replaceFirst("^/[^?]*?(?=/wd/hub(/|$))", "");
        String hub = path.equals("/wd/hub") || path.startsWith("/wd/hub/") ? path.substring(7) : path;
        if (hub.equals("/status")) return ok(Json.obj("value", Json.obj("ready", true, "message", "stand-in hub, " + active() + " active sessions")));
        if (hub.equals("/session") || hub.startsWith("/session/")) return hub(r, hub);
        if (path.startsWith("/wd/hub")) return new Reply(404, werr("unknown command", "no hub command " + r.method + " " + r.path));
        if (BASIC.matcher(r.path).matches() && !basicOk(r)) {
            String msg = "Invalid credentials: the Basic user name or access key is empty";
            return new Reply(401, r.path.equals("/api/v1/builds") ? Json.obj("errorType", "ERROR_INVALID_CREDENTIALS", "message", msg)
                    : r.path.startsWith("/api/v2/") ? Json.obj("success", false, "message", msg) : Json.obj("error", msg));
        }
        Matcher mt;
        if (m(r, "GET", "/next_hubs") != null) return nextHubs();
        if (m(r, "GET", "(/[^/]+)?/check") != null) return ok(Json.obj("status", "ok", "time", Instant.now().toString()));
        if ((mt = m(r, "PUT|GET", "/(automate|app-automate)/sessions/([^/]+)\\.json")) != null) return rest(r, mt.group(2));
        if ((mt = m(r, "GET", "/(automate|app-automate)/builds\\.json")) != null) return buildsJson(r, mt.group(1));
        if ((mt = m(r, "GET", "/(automate|app-automate)/builds/([^/]+)/sessions\\.json")) != null) return sessionsJson(r, mt.group(2));
        if (m(r, "POST", "/app-automate/upload") != null) return upload(r);
        if (m(r, "POST", "/api/v1/builds") != null) return launch(r);
        if ((mt = m(r, "PUT", "/api/v1/builds/([^/]+)/stop")) != null) return stopBuild(r, mt.group(1));
        if ((mt = m(r, "POST", "/api/v1/(batch|screenshots)")) != null) return batch(r, mt.group(1));
        if (m(r, "POST", "/api/v1/analytics") != null || m(r, "POST", "(/api)?/sdk/v1/event") != null) {
            r.note("kind", "sdk-event", "path", r.path, "event_type", r.map().containsKey("event_type") ? r.map().get("event_type") : "crash-report");
            return ok(Json.obj("message", "event recorded"));
        }
        if (m(r, "POST", "/client-logs/upload") != null) return clientLogs(r);
        if (m(r, "POST", "/api/v2/test_runs") != null) return a11yStart(r);
        if (m(r, "PUT", "/api/test_runs/stop") != null) return a11yStop(r);
        if ((mt = m(r, "GET", "(/api)?/automate-turboscale/v1/grids/([^/]+)")) != null) return grid(r, mt.group(2));
        if (m(r, "GET", "(/api)?/automate-turboscale/v1/builds\\.json") != null) return ok(Json.obj("builds", buildList(r, null, null, false)));
        if (m(r, "GET", "/api/app_percy/get_project_token") != null) return percyToken(r);
        if ((mt = m(r, "POST", "/local/(start|stop)")) != null) return tunnel(r, mt.group(1));
        if ((mt = m(r, "POST", "/percy-cli/([^/]+)")) != null) {
            Map<String, Object> data = cast(redact(r.body));
            if (data.containsKey("token")) data.put("tokenIssued", percyTokens.containsValue(data.remove("token")));
            r.note("kind", "percy-cli", "event", mt.group(1), "data", data);
            return ok(Json.obj("success", true, "event", mt.group(1)));
        }
        if ((mt = m(r, "GET", "/(builds|public-build)/([^/]+)")) != null && builds.containsKey(mt.group(2))) {
            Build b = builds.get(mt.group(2));
            return ok(Json.obj("automation_build", buildJson(r, b), "sessions", sessionList(r, b)));
        }
        if ((mt = m(r, "GET", "/sessions/([^/]+)")) != null && sessions.containsKey(mt.group(1))) {
            return ok(Json.obj("automation_session", sessionJson(r, sessions.get(mt.group(1)))));
        }
        return new Reply(404, Json.obj("error", "stand-in: no route for " + r.method + " " + r.path));
    }

    static Reply ok(Object body) { return new Reply(200, body); }

    static Map<String, Object> werr(String error, String message) {
        return Json.obj("value", Json.obj("error", error, "message", message, "stacktrace", ""));
    }

    boolean basicOk(Req r) {
        return r.user != null && !r.user.isEmpty() && !r.user.equals("null") && r.keyPresent;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>(); }

    static String str(Object o) { return o == null ? null : String.valueOf(o); }

    int active() { int n = 0; for (Session s : sessions.values()) if (!s.ended) n++; return n; }

    /**
     * The hubs named by STANDIN_NEXT_HUBS (comma-separated, default none). allocateHub times
     * https://HUB/check and uses https://HUB/wd/hub; the address setting sends both here keeping the
     * path, so an entry HOST/LABEL (hub-a.browserstack.com/slow) is checked at /LABEL/check and, when
     * chosen, opens its sessions at /LABEL/wd/hub: the record tells the hubs apart.
     */
    Reply nextHubs() {
        List<String> hubs = new ArrayList<>();
        String env = System.getenv("STANDIN_NEXT_HUBS");
        if (env != null) for (String h : env.split(",")) if (!h.trim().isEmpty()) hubs.add(h.trim());
        return ok(Json.obj("hubs", hubs));
    }

    // ---- WebDriver hub ----

    Reply hub(Req r, String p) throws Exception {
        if (p.equals("/session")) return r.method.equals("POST") ? newSession(r) : new Reply(404, werr("unknown command", r.method + " /session"));
        String[] seg = p.substring("/session/".length()).split("/", 2);
        Session s = sessions.get(seg[0]);
        String cmd = seg.length > 1 ? seg[1] : "";
        if (s == null || s.ended) {
            return new Reply(404, s == null || s.w3c ? werr("invalid session id", "no active session " + seg[0])
                    : Json.obj("sessionId", seg[0], "status", 6, "value", Json.obj("message", "no active session " + seg[0])));
        }
        Object value = null;
        if (cmd.isEmpty() && r.method.equals("DELETE")) {
            s.ended = true;
            s.endedAt = Instant.now();
            r.note("kind", "session-end", "sessionId", s.id, "name", s.name, "status", s.status, "reason", s.reason,
                    "duration", s.endedAt.getEpochSecond() - s.started.getEpochSecond());
        } else if (cmd.isEmpty()) {
            value = s.caps;
        } else if (cmd.equals("url") && r.method.equals("POST")) {
            s.url = str(r.map().get("url"));
            r.note("kind", "session-navigate", "sessionId", s.id, "url", s.url);
        } else if (cmd.equals("url")) {
            value = s.url;
        } else if (cmd.equals("title")) {
            value = title(s.url);
        } else if (cmd.equals("window")) {
            value = "CDwindow-" + s.id.substring(0, 16);
        } else if (cmd.equals("window/handles")) {
            value = Arrays.asList("CDwindow-" + s.id.substring(0, 16));
        } else if (cmd.equals("screenshot")) {
            value = screenshot(s);
        } else if (cmd.matches("execute(/sync|/async|_async)?")) {
            value = execute(r, s, cmd.contains("async"));
        } else {
            r.note("kind", "session-command", "sessionId", s.id, "method", r.method, "command", cmd);
        }
        return ok(s.w3c ? Json.obj("value", value) : Json.obj("sessionId", s.id, "status", 0, "value", value));
    }

    static String title(String url) {
        try {
            String host = new URI(url).getHost();
            return host != null ? host : url;
        } catch (Exception e) {
            return url;
        }
    }

    Reply newSession(Req r) {
        Map<String, Object> body = r.map();
        Map<String, Object> caps = new LinkedHashMap<>(cast(body.get("desiredCapabilities")));
        boolean w3c = body.get("capabilities") instanceof Map;
        if (w3c) {
            Map<String, Object> c = cast(body.get("capabilities"));
            caps.putAll(cast(c.get("alwaysMatch")));
            if (c.get("firstMatch") instanceof List && !((List<?>) c.get("firstMatch")).isEmpty()) caps.putAll(cast(((List<?>) c.get("firstMatch")).get(0)));
        }
        Map<String, Object> o = cast(caps.get("bstack:options"));
        Session s = new Session();
        s.w3c = w3c;
        s.id = hex(20);
        s.user = pick(caps, o, "o:userName", "browserstack.user", "browserstack.username", "userName", "o:user");
        String key = pick(caps, o, "o:accessKey", "browserstack.key", "browserstack.accessKey", "accessKey");
        if (s.user == null || s.user.isEmpty() || key == null || key.isEmpty()) {
            return new Reply(500, w3c ? werr("session not created", "Authorization required: no user name or access key in the capabilities")
                    : Json.obj("status", 13, "value", Json.obj("message", "Authorization required")));
        }
        s.app = pick(caps, o, "app", "appium:app", "o:app");
        s.product = s.app != null ? "app-automate" : "automate";
        s.name = pick(caps, o, "o:sessionName", "name", "sessionName");
        s.device = pick(caps, o, "o:deviceName", "appium:deviceName", "deviceName", "device");
        s.os = pick(caps, o, "o:os", "os");
        s.osVersion = pick(caps, o, "o:osVersion", "os_version", "appium:platformVersion", "platformVersion");
        String browser = pick(caps, o, "browserName", "o:browserName", "browser");
        s.browser = browser == null || browser.isEmpty() ? null : browser.toLowerCase(Locale.ROOT);
        String version = pick(caps, o, "browserVersion", "o:browserVersion", "browser_version", "version");
        Matcher latest = Pattern.compile("latest(-(\\d+))?").matcher(version == null ? "latest" : version);
        s.browserVersion = s.browser != null && LATEST.containsKey(s.browser) && latest.matches()  // "latest-2" -> a real number
                ? (LATEST.get(s.browser) - (latest.group(2) != null ? Integer.parseInt(latest.group(2)) : 0)) + ".0" : version;
        String platform = pick(caps, o, "platformName", "appium:platformName", "platform");
        if (s.os == null && platform != null && s.device != null) s.os = platform.toLowerCase(Locale.ROOT);
        String local = pick(caps, o, "o:local", "browserstack.local");
        if ("true".equalsIgnoreCase(local)) {
            String ident = pick(caps, o, "o:localIdentifier", "browserstack.localIdentifier");
            Map<String, Object> t = tunnels.get(ident == null ? "" : ident);
            if (t == null || Boolean.TRUE.equals(t.get("stopped"))) {
                String msg = "local testing is on but no tunnel is connected" + (ident == null ? "" : " with identifier " + ident);
                r.note("kind", "session-refused", "reason", msg);
                return new Reply(500, w3c ? werr("session not created", msg) : Json.obj("status", 13, "value", Json.obj("message", msg)));
            }
        }
        String buildName = pick(caps, o, "o:buildName", "build", "o:build", "buildName");
        String ident = pick(caps, o, "o:buildIdentifier", "browserstack.buildIdentifier", "buildIdentifier");
        String fullName = (buildName == null ? "Untitled Build" : buildName) + (ident == null || ident.isEmpty() || ident.equalsIgnoreCase("null") ? "" : " " + ident);
        for (Build b : builds.values()) if (b.name.equals(fullName) && b.user.equals(s.user) && b.product.equals(s.product)) s.build = b;
        if (s.build == null) {
            s.build = new Build();
            s.build.id = hex(20);
            s.build.name = fullName;
            s.build.user = s.user;
            s.build.product = s.product;
            s.build.project = pick(caps, o, "o:projectName", "project", "projectName");
            builds.put(s.build.id, s.build);
            r.note("kind", "build-created", "buildId", s.build.id, "name", fullName, "user", s.user, "product", s.product);
        }
        s.build.sessions.add(s);
        Map<String, Object> answer = cast(redactKeys(caps));
        if (s.browser != null) answer.put("browserName", s.browser);
        if (s.browserVersion != null) answer.put("browserVersion", s.browserVersion);
        if (s.os != null && s.device == null) {
            answer.put("platformName", s.os.toLowerCase(Locale.ROOT).startsWith("win") ? "windows" : s.os.equalsIgnoreCase("OS X") ? "mac" : s.os.toLowerCase(Locale.ROOT));
        }
        if (s.osVersion != null) answer.put("platformVersion", s.osVersion);
        s.caps = answer;
        sessions.put(s.id, s);
        r.note("kind", "session-created", "sessionId", s.id, "buildId", s.build.id, "build", s.build.name, "user", s.user,
                "product", s.product, "name", s.name, "browser", s.browser, "browserVersion", s.browserVersion, "os", s.os,
                "osVersion", s.osVersion, "device", s.device, "app", s.app, "appKnown", s.app != null && apps.containsKey(s.app), "local", local);
        return ok(w3c ? Json.obj("value", Json.obj("sessionId", s.id, "capabilities", answer))
                : Json.obj("sessionId", s.id, "status", 0, "value", answer));
    }

    /** The first non-null of the named capabilities; "o:" names are read from bstack:options. */
    static String pick(Map<String, Object> caps, Map<String, Object> opts, String... names) {
        for (String n : names) {
            Object v = n.startsWith("o:") ? opts.get(n.substring(2)) : caps.get(n);
            if (v != null) return String.valueOf(v);
        }
        return null;
    }

    /** Caps as echoed back: like redact, but secrets are dropped rather than masked. */
    static Object redactKeys(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!SECRETS.contains(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT))) m.put(String.valueOf(e.getKey()), redactKeys(e.getValue()));
            }
            return m;
        }
        return v;
    }

    Object execute(Req r, Session s, boolean async) {
        Map<String, Object> body = r.map();
        String script = str(body.get("script"));
        List<?> args = body.get("args") instanceof List ? (List<?>) body.get("args") : new ArrayList<>();
        if (script != null && script.trim().startsWith("browserstack_executor:")) {
            Map<String, Object> ex = cast(Json.tryParse(script.trim().substring("browserstack_executor:".length())));
            Map<String, Object> a = cast(ex.get("arguments"));
            String action = str(ex.get("action"));
            if ("setSessionName".equals(action)) s.name = str(a.get("name"));
            else if ("setSessionStatus".equals(action)) { s.status = lower(a.get("status")); s.reason = str(a.get("reason")); }
            else if ("annotate".equals(action)) s.annotations.add(Json.obj("data", a.get("data"), "level", a.get("level"), "time", Instant.now().toString()));
            r.note("kind", "session-update", "via", "executor", "action", action, "sessionId", s.id, "name", s.name, "status", s.status,
                    "reason", s.reason, "annotations", s.annotations, "arguments", a);
            return null;
        }
        String[] a11y = script == null ? null : a11yScripts.get(script);
        if (a11y == null) return null;
        Map<String, Object> arg = args.isEmpty() ? new LinkedHashMap<String, Object>() : cast(args.get(0));
        List<Object> urls = new ArrayList<>();
        for (Map<String, Object> sc : s.scans) { if (!urls.contains(sc.get("url"))) urls.add(sc.get("url")); }
        Object value;
        switch (a11y[1]) {
            case "scan":
                Map<String, Object> scan = Json.obj("url", s.url, "method", arg.get("method"), "scannedAt", Instant.now().toString(), "issues", new ArrayList<>(), "issueCount", 0);
                s.scans.add(scan);
                value = Json.obj("success", true, "url", s.url, "method", arg.get("method"), "issueCount", 0);
                break;
            case "getResults":
                value = new ArrayList<>(s.scans);
                break;
            case "getResultsSummary":
                value = Json.obj("scanCount", s.scans.size(), "issueCount", 0, "urls", urls);
                break;
            default: // saveResults: the scans so far belong to the test named in testDetails
                value = Json.obj("saved", Boolean.TRUE.equals(arg.get("saveResults")), "testName", cast(arg.get("testDetails")).get("name"), "scanCount", s.scans.size());
                r.note("kind", "a11y-save", "sessionId", s.id, "runId", a11y[0], "testDetails", arg.get("testDetails"), "platform", arg.get("platform"),
                        "scans", new ArrayList<>(s.scans));
                s.scans.clear();
        }
        r.note("kind", "a11y-script", "script", a11y[1], "runId", a11y[0], "sessionId", s.id, "async", async, "value", value);
        return value;
    }

    static String lower(Object o) { return o == null ? null : String.valueOf(o).toLowerCase(Locale.ROOT); }

    /** A small PNG whose colours follow the session and the page it is on. */
    static String screenshot(Session s) throws Exception {
        BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        int c1 = s.id.hashCode() & 0xffffff, c2 = (s.url.hashCode() & 0xffffff) | 0x202020;
        for (int y = 0; y < 40; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, y < 8 ? c1 : c2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // ---- Automate REST ----

    /** GET answers the session; PUT with {name} and/or {status, reason} updates it first. */
    Reply rest(Req r, String id) {
        Session s = sessions.get(id);
        if (s == null || !s.user.equals(r.user)) return new Reply(404, Json.obj("error", "Session not found: " + id));
        Map<String, Object> b = r.map();
        if (r.method.equals("GET")) return ok(Json.obj("automation_session", sessionJson(r, s)));
        if (b.containsKey("status")) {
            String st = lower(b.get("status"));
            if (!"passed".equals(st) && !"failed".equals(st)) return new Reply(422, Json.obj("error", "status must be passed or failed, got " + b.get("status")));
            s.status = st;
            s.reason = str(b.get("reason"));
        }
        if (b.containsKey("name")) s.name = str(b.get("name"));
        r.note("kind", "session-update", "via", "rest", "sessionId", s.id, "name", s.name, "status", s.status, "reason", s.reason);
        return ok(Json.obj("automation_session", sessionJson(r, s)));
    }

    /** The user's builds of a product (null = any), newest first, optionally only the one named. */
    List<Object> buildList(Req r, String product, String want, boolean wrap) {
        List<Object> list = new ArrayList<>();
        for (Build b : builds.values()) {
            if (b.user.equals(r.user) && (product == null || b.product.equals(product)) && (want == null || b.name.equals(want))) {
                list.add(0, wrap ? Json.obj("automation_build", buildJson(r, b)) : buildJson(r, b));
            }
        }
        return limit(r, list);
    }

    /** builds.json?name=N[&build_identifier=I]: the hub names a build "N I" when an identifier is given. */
    Reply buildsJson(Req r, String product) {
        String name = r.q("name"), ident = r.q("build_identifier");
        return ok(buildList(r, product, name == null ? null : name + (ident == null || ident.isEmpty() ? "" : " " + ident), true));
    }

    Reply sessionsJson(Req r, String buildId) {
        Build b = builds.get(buildId);
        if (b == null || !b.user.equals(r.user)) return new Reply(404, Json.obj("error", "Build not found: " + buildId));
        return ok(limit(r, sessionList(r, b)));
    }

    List<Object> sessionList(Req r, Build b) {
        List<Object> list = new ArrayList<>();
        for (Session s : b.sessions) list.add(Json.obj("automation_session", sessionJson(r, s)));
        return list;
    }

    static List<Object> limit(Req r, List<Object> list) {
        int offset = r.q("offset") == null ? 0 : Integer.parseInt(r.q("offset"));
        int limit = r.q("limit") == null ? list.size() : Integer.parseInt(r.q("limit"));
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit)));
    }

    Map<String, Object> buildJson(Req r, Build b) {
        boolean running = false;
        long duration = 0;
        for (Session s : b.sessions) { running |= !s.ended; duration = Math.max(duration, seconds(s)); }
        return Json.obj("name", b.name, "hashed_id", b.id, "duration", duration, "status", running ? "running" : "done",
                "build_tag", null, "project_name", b.project, "created_at", CREATED.format(b.created),
                "public_url", r.base + "/public-build/" + b.id, "sessions_count", b.sessions.size());
    }

    static long seconds(Session s) {
        return (s.endedAt != null ? s.endedAt : Instant.now()).getEpochSecond() - s.started.getEpochSecond();
    }

    Map<String, Object> sessionJson(Req r, Session s) {
        String bs = s.ended ? "done" : "running";
        return Json.obj("name", s.name, "hashed_id", s.id, "duration", seconds(s), "os", s.os, "os_version", s.osVersion,
                "browser", s.browser, "browser_version", s.browserVersion, "device", s.device, "status", s.status != null ? s.status : bs,
                "browserstack_status", bs, "reason", s.reason, "build_name", s.build.name, "build_hashed_id", s.build.id,
                "project_name", s.build.project, "created_at", CREATED.format(s.started), "app_url", s.app,
                "public_url", r.base + "/sessions/" + s.id, "browser_url", r.base + "/sessions/" + s.id);
    }

    // ---- app upload ----

    Reply upload(Req r) {
        if (!r.parts.containsKey("file")) return new Reply(400, Json.obj("error", "No file part 'file' in the upload"));
        String url = "bs://" + hex(20);
        String custom = r.parts.containsKey("custom_id") ? new String(r.parts.get("custom_id"), StandardCharsets.UTF_8) : null;
        apps.put(url, Json.obj("user", r.user, "size", r.parts.get("file").length, "custom_id", custom));
        if (custom != null) apps.put(custom, apps.get(url));
        r.note("kind", "app-uploaded", "app_url", url, "custom_id", custom, "size", r.parts.get("file").length);
        Map<String, Object> answer = Json.obj("app_url", url);
        if (custom != null) { answer.put("custom_id", custom); answer.put("shareable_id", r.user + "/" + custom); }
        return ok(answer);
    }

    // ---- reporting collector ----

    Reply launch(Req r) {
        String id = hex(16), jwt = "standin." + hex(24);
        Map<String, Object> b = r.map();
        obsBuilds.put(id, Json.obj("jwt", jwt, "name", b.get("name"), "user", r.user, "stopped", false));
        jwts.put(jwt, id);
        r.note("kind", "reporting-build-started", "buildHashedId", id, "name", b.get("name"), "project", b.get("project_name"),
                "build_identifier", b.get("build_identifier"));
        return ok(Json.obj("build_hashed_id", id, "jwt", jwt, "allow_screenshots", true));
    }

    Reply stopBuild(Req r, String id) {
        Map<String, Object> b = obsBuilds.get(id);
        if (b == null) return new Reply(404, Json.obj("message", "No build " + id));
        if (!b.get("jwt").equals(r.bearer)) return new Reply(401, Json.obj("message", "Token does not belong to build " + id));
        boolean again = Boolean.TRUE.equals(b.get("stopped"));
        b.put("stopped", true);
        r.note("kind", "reporting-build-stopped", "buildHashedId", id, "again", again, "finished_at", r.map().get("finished_at"));
        return ok(Json.obj("message", "build " + id + " stopped", "build_hashed_id", id));
    }

    Reply batch(Req r, String what) {
        String id = r.bearer == null ? null : jwts.get(r.bearer);
        if (id == null) return new Reply(401, Json.obj("message", "Unknown or missing bearer token"));
        if (!(r.body instanceof List)) return new Reply(400, Json.obj("message", "Expected a JSON array of events"));
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Object e : (List<?>) r.body) {
            String t = str(cast(e).get("event_type"));
            counts.put(t, counts.containsKey(t) ? (Long) counts.get(t) + 1 : 1L);
        }
        r.note("kind", "reporting-" + what, "buildHashedId", id, "events", counts);
        return ok(Json.obj("message", "received " + ((List<?>) r.body).size() + " events", "events", counts));
    }

    Reply clientLogs(Req r) throws IOException {
        String uuid = r.parts.containsKey("clientBuildUuid") ? new String(r.parts.get("clientBuildUuid"), StandardCharsets.UTF_8) : null;
        if (uuid == null || !obsBuilds.containsKey(uuid)) return new Reply(404, Json.obj("error", "Unknown clientBuildUuid " + uuid));
        if (!r.parts.containsKey("data")) return new Reply(400, Json.obj("error", "No 'data' part"));
        r.note("kind", "client-logs", "buildHashedId", uuid, "size", r.parts.get("data").length, "files", tarEntries(r.parts.get("data")));
        return ok(Json.obj("message", "logs received", "size", r.parts.get("data").length));
    }

    /** The entries of a tar.gz: name, size, and the text of a .yml entry. */
    static List<Object> tarEntries(byte[] tgz) throws IOException {
        List<Object> entries = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(tgz)))) {
            byte[] header = new byte[512];
            while (true) {
                in.readFully(header);
                String name = new String(header, 0, 100, StandardCharsets.UTF_8).replaceAll("\u0000.*", "");
                if (name.isEmpty()) return entries;
                int size = Integer.parseInt(new String(header, 124, 12, StandardCharsets.US_ASCII).replaceAll("[^0-7]", ""), 8);
                byte[] data = new byte[(size + 511) / 512 * 512];
                in.readFully(data);
                entries.add(name.endsWith(".yml") ? Json.obj("name", name, "size", size, "text", new String(data, 0, size, StandardCharsets.UTF_8))
                        : Json.obj("name", name, "size", size));
            }
        }
    }

    // ---- accessibility ----

    Reply a11yStart(Req r) {
        if (!(r.body instanceof Map)) {
            return new Reply(422, Json.obj("success", false, "message", "Invalid configuration passed.",
                    "errors", Arrays.asList(Json.obj("message", "The request body must be a JSON object"))));
        }
        String id = String.valueOf(100000 + RANDOM.nextInt(900000)), token = "a11y." + hex(24);
        a11yTokens.put(token, id);
        String cb = "var cb=arguments[arguments.length-1],o=arguments.length>1&&arguments[0]||{},s=window.__bstackStandinA11y=window.__bstackStandinA11y||[];";
        Map<String, Object> scripts = Json.obj(
                "scan", "/*stand-in a11y scan, run " + id + "*/" + cb + "var r={url:location.href,method:o.method||null,scannedAt:new Date().toISOString(),issues:[]};"
                        + "var im=document.querySelectorAll('img:not([alt])');for(var i=0;i<im.length;i++)r.issues.push({rule:'image-alt',impact:'critical'});"
                        + "r.issueCount=r.issues.length;s.push(r);cb({success:true,url:r.url,method:r.method,issueCount:r.issueCount});",
                "getResults", "/*stand-in a11y getResults, run " + id + "*/" + cb + "cb(s);",
                "getResultsSummary", "/*stand-in a11y getResultsSummary, run " + id + "*/" + cb
                        + "var n=0,u=[];for(var i=0;i<s.length;i++){n+=s[i].issueCount;if(u.indexOf(s[i].url)<0)u.push(s[i].url);}cb({scanCount:s.length,issueCount:n,urls:u});",
                "saveResults", "/*stand-in a11y saveResults, run " + id + "*/" + cb
                        + "window.__bstackStandinA11y=[];cb({saved:!!o.saveResults,testName:(o.testDetails||{}).name||null,scanCount:s.length});");
        for (Map.Entry<String, Object> e : scripts.entrySet()) a11yScripts.put((String) e.getValue(), new String[]{id, e.getKey()});
        List<Object> commands = new ArrayList<>();
        for (String c : new String[]{"get", "clickElement", "sendKeysToElement"}) commands.add(Json.obj("name", c));
        Map<String, Object> b = r.map();
        r.note("kind", "a11y-run-started", "runId", id, "buildName", b.get("buildName"), "projectName", b.get("projectName"), "settings", redact(b.get("settings")));
        return ok(Json.obj("success", true, "data", Json.obj("id", id, "accessibilityToken", token, "scannerVersion", "standin-1.0",
                "scripts", scripts, "commands", commands)));
    }

    Reply a11yStop(Req r) {
        String id = r.bearer == null ? null : a11yTokens.get(r.bearer);
        if (id == null) return new Reply(401, Json.obj("success", false, "message", "Unknown or missing accessibility token"));
        r.note("kind", "a11y-run-stopped", "runId", id, "endTime", r.map().get("endTime"));
        return ok(Json.obj("success", true, "data", Json.obj("id", id)));
    }

    // ---- TurboScale, Percy token, tunnel ----

    Reply grid(Req r, String name) {
        if (name.equals("NO_GRID_NAME_PASSED")) return new Reply(404, Json.obj("error", "No grid name was given"));
        Map<String, Object> g = Json.obj("name", name, "url", r.base + "/grid/" + name + "/wd/hub", "playwrightUrl", r.base.replaceFirst("^http", "ws") + "/playwright");
        if (name.toLowerCase(Locale.ROOT).contains("trial")) {
            g.put("isTrialGrid", true);
            g.put("customRepeaters", Arrays.asList(name + "-repeater-1"));
        }
        return ok(g);
    }

    Reply percyToken(Req r) {
        String name = r.q("name"), type = r.q("type");
        if (name == null || name.isEmpty() || type == null || !(type.equals("app") || type.equals("automate"))) {
            return new Reply(422, Json.obj("error", "name and type (app or automate) are required"));
        }
        String k = r.user + "/" + type + "/" + name;
        if (!percyTokens.containsKey(k)) percyTokens.put(k, (type.equals("app") ? "app_" : "auto_") + hex(16));
        r.note("kind", "percy-token", "project", name, "type", type);
        return ok(Json.obj("token", percyTokens.get(k), "project_name", name, "type", type));
    }

    Reply tunnel(Req r, String what) {
        Map<String, Object> b = r.map();
        String ident = b.get("localIdentifier") == null ? "" : str(b.get("localIdentifier"));
        if (what.equals("start")) {
            if (b.get("key") == null || str(b.get("key")).isEmpty()) return new Reply(401, Json.obj("error", "The tunnel needs an access key (--key)"));
            tunnels.put(ident, Json.obj("startedAt", Instant.now().toString(), "stopped", false, "args", redact(b.get("args"))));
        } else if (tunnels.containsKey(ident)) {
            tunnels.get(ident).put("stopped", true);
        } else {
            return new Reply(404, Json.obj("error", "No tunnel with identifier '" + ident + "'"));
        }
        r.note("kind", "tunnel-" + what, "localIdentifier", ident, "args", redact(b.get("args")));
        return ok(Json.obj("state", what.equals("start") ? "connected" : "disconnected", "localIdentifier", ident));
    }
}
