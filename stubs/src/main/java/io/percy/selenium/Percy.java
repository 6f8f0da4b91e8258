/*
 * Stand-in for io.percy.selenium.Percy (the maker's class cannot be had here).
 * Only what this repository's callers use. Captures are POSTed as JSON to the Percy CLI stand-in
 * at PERCY_SERVER_ADDRESS (default http://localhost:5338):
 *   snapshot   -> /percy/snapshot            {name, url, domSnapshot, options}
 *   screenshot -> /percy/automateScreenshot  {name, sessionId, capabilities, options}
 * It never calls getScreenshotAs. Its own errors are logged, never thrown.
 */
package io.percy.selenium;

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
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WrapsDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class Percy {
    private static final Logger LOGGER = Logger.getLogger(Percy.class.getName());
    private static final String DEFAULT_SERVER_ADDRESS = "http://localhost:5338";

    private final WebDriver driver;

    public Percy(WebDriver driver) {
        this.driver = driver;
    }

    public void snapshot(String name) {
        snapshot(name, null);
    }

    /**
     * Sends the page URL and document.documentElement.outerHTML, read with executeScript.
     */
    public void snapshot(String name, Map<String, Object> options) {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            body.put("url", driver.getCurrentUrl());
            body.put("domSnapshot", ((JavascriptExecutor) driver).executeScript("return document.documentElement.outerHTML;"));
            body.put("options", options != null ? options : Collections.emptyMap());
            post("/percy/snapshot", body);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[percy] Could not take DOM snapshot '" + name + "'", e);
        }
    }

    public void screenshot(String name) {
        screenshot(name, null);
    }

    /**
     * Sends the session id and capabilities; the capture itself is left to the CLI.
     */
    public void screenshot(String name, Map<String, Object> options) {
        try {
            WebDriver remote = unwrap(driver);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            SessionId sessionId = remote instanceof RemoteWebDriver ? ((RemoteWebDriver) remote).getSessionId() : null;
            body.put("sessionId", sessionId != null ? sessionId.toString() : null);
            Capabilities capabilities = remote instanceof HasCapabilities ? ((HasCapabilities) remote).getCapabilities() : null;
            body.put("capabilities", capabilities != null ? capabilities.asMap() : Collections.emptyMap());
            body.put("options", options != null ? options : Collections.emptyMap());
            post("/percy/automateScreenshot", body);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[percy] Could not take screenshot '" + name + "'", e);
        }
    }

    private static WebDriver unwrap(WebDriver webDriver) {
        WebDriver current = webDriver;
        while (current instanceof WrapsDriver && !(current instanceof RemoteWebDriver)) {
            WebDriver inner = ((WrapsDriver) current).getWrappedDriver();
            if (inner == null || inner == current) {
                break;
            }
            current = inner;
        }
        return current;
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
