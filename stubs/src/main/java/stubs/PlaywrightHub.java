package stubs;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local STAND-IN for the vendor's Playwright hub: a small proxy in front of Playwright's own
 * server (`playwright run-server --port S --path /playwright`) and the stand-in server, for tests run
 * with BROWSERSTACK_STANDIN_URL=http://localhost:PORT. A WebSocket upgrade to /playwright goes to the
 * Playwright server (with x-playwright-launch-options {"executablePath": EXECUTABLE}, so it launches
 * that browser); any other connection is passed unchanged to the stand-in server. Appends to the
 * stand-in's record: {"kind":"playwright-connect",path,browser,caps} for each connect (caps decoded from
 * ?caps=, secrets redacted) and {"kind":"playwright-executor",action,arguments,ok[,error]} for each page
 * evaluation whose argument is a "browserstack_executor: {json}" string, once the browser has answered
 * it. Not the vendor's code; JDK only.
 * Usage: java -cp stubs.jar stubs.PlaywrightHub PORT STANDIN_PORT PLAYWRIGHT_SERVER_PORT RECORD_FILE [EXECUTABLE]
 */
public final class PlaywrightHub {
    final int standInPort, serverPort;
    final String executable;
    final Writer out;

    PlaywrightHub(int standInPort, int serverPort, File record, String executable) throws IOException {
        this.standInPort = standInPort;
        this.serverPort = serverPort;
        this.executable = executable;
        out = new OutputStreamWriter(new FileOutputStream(record, true), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        PlaywrightHub hub = new PlaywrightHub(Integer.parseInt(args[1]), Integer.parseInt(args[2]), new File(args[3]),
                args.length > 4 ? args[4] : null);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 64, InetAddress.getByName("127.0.0.1"));
        System.out.println("Playwright hub stand-in listening on ws://127.0.0.1:" + args[0] + "/playwright");
        while (true) {
            Socket client = server.accept();
            new Thread(() -> hub.serve(client)).start();
        }
    }

    synchronized void write(Map<String, Object> line) {
        line.put("time", Instant.now().toString());
        try { out.write(Json.write(line) + "\n"); out.flush(); } catch (IOException e) { System.err.println("hub: record: " + e); }
    }

    void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            byte[] head = head(in);
            if (head == null) return;
            String text = new String(head, StandardCharsets.ISO_8859_1);
            String[] lines = text.split("\r\n");
            String target = lines[0].split(" ").length > 1 ? lines[0].split(" ")[1] : "";
            boolean upgrade = text.toLowerCase(Locale.ROOT).contains("\r\nupgrade: websocket");
            if (!upgrade || !target.startsWith("/playwright")) {
                try (Socket s = new Socket("127.0.0.1", standInPort)) {
                    s.getOutputStream().write(head);
                    pipe(s.getInputStream(), c.getOutputStream());
                    copy(in, s.getOutputStream());
                }
                return;
            }
            StringBuilder h = new StringBuilder(lines[0]).append("\r\n");
            String browser = null;
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].split(":", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (name.equals("x-playwright-browser")) browser = lines[i].split(":", 2)[1].trim();
                // No compression, so the frames below can be read as they are.
                if (!name.equals("sec-websocket-extensions") && !name.equals("x-playwright-launch-options")) h.append(lines[i]).append("\r\n");
            }
            if (executable != null) h.append("x-playwright-launch-options: ").append(Json.write(Json.obj("executablePath", executable))).append("\r\n");
            h.append("\r\n");
            int q = target.indexOf("caps=");
            Object caps = q < 0 ? null : Json.tryParse(URLDecoder.decode(target.substring(q + 5).split("&")[0], "UTF-8"));
            write(Json.obj("kind", "playwright-connect", "path", target.split("\\?")[0], "browser", browser,
                    "caps", StandInServer.redact(caps)));
            try (Socket s = new Socket("127.0.0.1", serverPort)) {
                s.getOutputStream().write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
                Map<Object, Map<String, Object>> pending = new ConcurrentHashMap<>();
                new Thread(() -> {
                    try {
                        byte[] answer = head(s.getInputStream());
                        if (answer != null) {
                            c.getOutputStream().write(answer);
                            frames(s.getInputStream(), c.getOutputStream(), pending, false);
                        }
                    } catch (IOException e) { /* closed */ }
                    try { c.close(); } catch (IOException e) { /* closed */ }
                }).start();
                frames(in, s.getOutputStream(), pending, true);
            }
        } catch (IOException e) {
            // The peer closed the connection.
        }
    }

    /** An HTTP head up to its blank line, or null at the end of the stream. */
    static byte[] head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
        }
        return head.toByteArray();
    }

    /** Copies WebSocket frames unchanged in one direction, and reads each text message. */
    void frames(InputStream in, OutputStream to, Map<Object, Map<String, Object>> pending, boolean fromClient) throws IOException {
        DataInputStream d = new DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = d.readUnsignedByte(), b1 = d.readUnsignedByte();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(b0);
            raw.write(b1);
            long len = b1 & 0x7f;
            if (len >= 126) {
                byte[] ext = new byte[len == 126 ? 2 : 8];
                d.readFully(ext);
                raw.write(ext);
                len = 0;
                for (byte x : ext) len = (len << 8) | (x & 0xff);
            }
            byte[] mask = new byte[(b1 & 0x80) != 0 ? 4 : 0];
            d.readFully(mask);
            raw.write(mask);
            byte[] payload = new byte[(int) len];
            d.readFully(payload);
            raw.write(payload);
            int opcode = b0 & 0x0f;
            if (opcode == 0 || opcode == 1) {
                for (int i = 0; i < payload.length; i++) message.write(payload[i] ^ (mask.length == 0 ? 0 : mask[i % 4]));
                if ((b0 & 0x80) != 0) {
                    message(new String(message.toByteArray(), StandardCharsets.UTF_8), pending, fromClient);
                    message.reset();
                }
            }
            // Read before it is passed on, so an evaluation is pending before its answer can come.
            to.write(raw.toByteArray());
            to.flush();
        }
    }

    /**
     * A page evaluation whose argument is "browserstack_executor: {json}" (Playwright's protocol) is
     * recorded when the browser's answer to it arrives, with that answer's error, if any.
     */
    void message(String text, Map<Object, Map<String, Object>> pending, boolean fromClient) {
        if (!fromClient) {
            if (pending.isEmpty() || !text.startsWith("{\"id\"")) return;
            Map<String, Object> answer = StandInServer.cast(Json.tryParse(text));
            Map<String, Object> line = answer.get("id") == null ? null : pending.remove(answer.get("id"));
            if (line == null) return;
            Object error = StandInServer.cast(StandInServer.cast(answer.get("error")).get("error")).get("message");
            line.put("ok", error == null);
            if (error != null) line.put("error", error);
            write(line);
            return;
        }
        if (!text.contains("browserstack_executor:")) return;
        Map<String, Object> msg = StandInServer.cast(Json.tryParse(text));
        Object arg = StandInServer.cast(StandInServer.cast(StandInServer.cast(msg.get("params")).get("arg")).get("value")).get("s");
        if (!(arg instanceof String) || !((String) arg).trim().startsWith("browserstack_executor:") || msg.get("id") == null) return;
        Map<String, Object> ex = StandInServer.cast(Json.tryParse(((String) arg).trim().substring("browserstack_executor:".length())));
        pending.put(msg.get("id"), Json.obj("kind", "playwright-executor", "method", msg.get("method"), "action", ex.get("action"),
                "arguments", ex.get("arguments")));
    }

    /** Copies in to out on a new thread; closes out at the end. */
    static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try { copy(in, out); } catch (IOException e) { /* closed */ }
            try { out.close(); } catch (IOException e) { /* closed */ }
        }).start();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }
}
