/*
 * Stand-in for io.percy.appium.AppPercy (the maker's class cannot be had here).
 * Only what this repository's callers use. A screenshot is POSTed as JSON to the Percy CLI
 * stand-in at PERCY_SERVER_ADDRESS (default http://localhost:5338):
 *   screenshot -> /percy/appScreenshot  {name, sessionId, fullScreen, capabilities}
 * It never calls getScreenshotAs. Its own errors are logged, never thrown.
 */
package io.percy.appium;

import io.appium.java_client.AppiumDriver;
import io.percy.appium.lib.ScreenshotOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.SessionId;

public class AppPercy {
    private static final Logger LOGGER = Logger.getLogger(AppPercy.class.getName());
    private static final String DEFAULT_SERVER_ADDRESS = "http://localhost:5338";

    private final AppiumDriver driver;

    public AppPercy(AppiumDriver driver) {
        this.driver = driver;
    }

    public void screenshot(String name) {
        screenshot(name, null, null);
    }

    public void screenshot(String name, ScreenshotOptions options) {
        screenshot(name, null, options);
    }

    /**
     * A null fullScreen counts as false. The options carry nothing that is sent.
     */
    public void screenshot(String name, Boolean fullScreen, ScreenshotOptions options) {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            SessionId sessionId = driver.getSessionId();
            body.put("sessionId", sessionId != null ? sessionId.toString() : null);
            body.put("fullScreen", Boolean.TRUE.equals(fullScreen));
            Capabilities capabilities = driver.getCapabilities();
            body.put("capabilities", capabilities != null ? capabilities.asMap() : Collections.emptyMap());
            post("/percy/appScreenshot", body);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[percy] Could not take app screenshot '" + name + "'", e);
        }
    }

    private static void post(String path, Map<String, Object> body) throws IOException {
        String address = System.getenv("PERCY_SERVER_ADDRESS");
        if (address == null || address.isEmpty()) {
            address = DEFAULT_SERVER_ADDRESS;
        }
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        byte[] payload = toJson(body).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection(Proxy.NO_PROXY);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            String response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                throw new IOException("Percy CLI answered HTTP " + status + " for " + path + ": " + response);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Maps, iterables and arrays nest; numbers and booleans stay bare; anything else is written
     * as its toString() text.
     */
    private static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeJson(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeJson(out, Array.get(value, i));
            }
            out.append(']');
        } else if (value instanceof Capabilities) {
            writeJson(out, ((Capabilities) value).asMap());
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
