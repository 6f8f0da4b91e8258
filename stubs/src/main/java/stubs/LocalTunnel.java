package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the vendor's BrowserStackLocal tunnel binary (run through stubs/bin/BrowserStackLocal).
 * It carries no traffic: it reports its arguments to $BROWSERSTACK_STANDIN_URL/local/start, prints
 * "Connected", and stays up until killed; on SIGTERM (or any exit) it reports /local/stop.
 * Arguments: "--key K" (or the key as first bare argument), "--local-identifier ID", and any other
 * "--flag [value]" / "-flag [value]" / "--flag=value".
 */
public final class LocalTunnel {
    public static void main(String[] args) throws Exception {
        Map<String, Object> flags = parse(args);
        String base = System.getenv("BROWSERSTACK_STANDIN_URL");
        if (base == null || base.isEmpty()) fail("BROWSERSTACK_STANDIN_URL is not set: no stand-in to connect to");
        Object key = flags.containsKey("key") ? flags.get("key") : flags.get("");
        if (!(key instanceof String) || ((String) key).isEmpty()) fail("Missing access key: pass --key KEY");
        Object ident = null;
        for (String k : new String[]{"local-identifier", "localIdentifier", "localidentifier"}) if (flags.get(k) != null) ident = flags.get(k);
        final String id = ident instanceof String ? (String) ident : "";
        final String root = base.replaceAll("/+$", "");
        Map<String, Object> res = Json.post(root + "/local/start", Json.obj("key", key, "localIdentifier", id, "args", flags));
        if (!Integer.valueOf(200).equals(res.get("status"))) fail("Tunnel refused: " + Json.write(res.get("body")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Json.post(root + "/local/stop", Json.obj("localIdentifier", id));
            } catch (Exception e) {
                System.err.println("[stand-in tunnel] could not report stop: " + e);
            }
        }));
        System.out.println("[stand-in tunnel] identifier '" + id + "'");
        System.out.println("Connected");
        System.out.flush();
        while (true) Thread.sleep(60_000L);
    }

    /** "--flag value" pairs; a flag followed by another flag (or nothing) is true; bare words go to "". */
    static Map<String, Object> parse(String[] args) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("-")) { m.put("", a); continue; }
            String name = a.replaceFirst("^-+", "");
            int eq = name.indexOf('=');
            if (eq >= 0) m.put(name.substring(0, eq), name.substring(eq + 1));
            else if (i + 1 < args.length && !args[i + 1].startsWith("-")) m.put(name, args[++i]);
            else m.put(name, true);
        }
        return m;
    }

    static void fail(String msg) {
        System.err.println("[stand-in tunnel] " + msg);
        System.exit(1);
    }
}
