package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackSDKException;
import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Owns the single BrowserStack Local tunnel process for the JVM, started once through
 * createInstance and stopped through stop.
 */
public class LocalFactory {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LocalFactory.class);
    private static final String BINARY_PATH_OPTION = "binarypath";
    private static final String BINARY_PATH_ENV = "BROWSERSTACK_LOCAL_BINARY_PATH";
    private static final String CONNECTED_MARKER = "Connected";
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private static final long STOP_TIMEOUT_SECONDS = 10;

    private static volatile LocalFactory instance;

    private final Process process;
    private final String localIdentifier;

    /**
     * Starts the tunnel and blocks until it prints a line containing "Connected" on its stdout.
     * Throws when no binary is configured, when it exits first, or after 30 s without it; the
     * process is not left running in those cases.
     */
    private LocalFactory(HashMap<String, String> options) throws Exception {
        this.localIdentifier = options.get("localIdentifier");
        List<String> command = makeCommand(options);
        LOGGER.debug("Starting BrowserStack Local: " + command.get(0) + " (localIdentifier " + localIdentifier + ")");

        this.process = new ProcessBuilder(command).start();

        CountDownLatch outputSeen = new CountDownLatch(1);
        AtomicBoolean connected = new AtomicBoolean(false);
        Thread stdoutReader = new Thread(() -> readLines(process.getInputStream(), line -> {
            if (line.contains(CONNECTED_MARKER)) {
                connected.set(true);
                outputSeen.countDown();
            }
        }, outputSeen), "browserstack-local-stdout");
        Thread stderrReader = new Thread(() -> readLines(process.getErrorStream(), line -> { }, null), "browserstack-local-stderr");
        stdoutReader.setDaemon(true);
        stderrReader.setDaemon(true);
        stdoutReader.start();
        stderrReader.start();

        // The latch is released on the "Connected" line or when stdout closes.
        if (!outputSeen.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            destroy();
            throw new BrowserStackSDKException("BrowserStack Local did not connect within " + CONNECT_TIMEOUT_SECONDS + " s");
        }
        if (!connected.get()) {
            // stdout closed first: give the process a moment to exit on its own for its exit code.
            if (!process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                destroy();
            }
            throw new BrowserStackSDKException("BrowserStack Local exited before connecting (exit code " + process.exitValue() + ")");
        }
        LOGGER.info("BrowserStack Local started successfully");
    }

    /**
     * The binary, then "--key <key>", then "--<option> <value>" for each other option in key
     * order; a value of "true" gives the flag alone. The binary path option itself is not passed.
     */
    private static List<String> makeCommand(Map<String, String> options) throws BrowserStackSDKException {
        String binaryPath = null;
        Map<String, String> otherOptions = new TreeMap<>();
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey() == null) {
                continue;
            }
            if (option.getKey().equalsIgnoreCase(BINARY_PATH_OPTION)) {
                binaryPath = option.getValue();
            } else if (!option.getKey().equals("key")) {
                otherOptions.put(option.getKey(), option.getValue());
            }
        }
        if (UtilityMethods.isNullOrEmpty(binaryPath)) {
            binaryPath = System.getenv(BINARY_PATH_ENV);
        }
        if (UtilityMethods.isNullOrEmpty(binaryPath)) {
            throw new BrowserStackSDKException("BrowserStack Local binary not found: set the local option '"
                    + BINARY_PATH_OPTION + "' or the environment variable " + BINARY_PATH_ENV);
        }
        File binary = new File(binaryPath);
        if (!binary.isFile() || !binary.canExecute()) {
            throw new BrowserStackSDKException("BrowserStack Local binary is not an executable file: " + binaryPath);
        }

        List<String> command = new ArrayList<>();
        command.add(binaryPath);
        if (options.get("key") != null) {
            command.add("--key");
            command.add(options.get("key"));
        }
        for (Map.Entry<String, String> option : otherOptions.entrySet()) {
            command.add("--" + option.getKey());
            if (option.getValue() != null && !option.getValue().equalsIgnoreCase("true")) {
                command.add(option.getValue());
            }
        }
        return command;
    }

    /**
     * Reads the stream to its end so the process never blocks on a full pipe, logging each line at
     * debug. Releases the latch, if any, once the stream closes.
     */
    private static void readLines(InputStream stream, Consumer<String> handler, CountDownLatch closed) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LOGGER.debug("BrowserStack Local: " + line);
                handler.accept(line);
            }
        } catch (IOException e) {
            LOGGER.debug("BrowserStack Local output closed: " + e);
        } finally {
            if (closed != null) {
                closed.countDown();
            }
        }
    }

    private void destroy() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor();
        }
    }

    /**
     * Ends the tunnel process and waits for it to exit. Errors are logged, never thrown.
     */
    public void stop() {
        try {
            if (process.isAlive()) {
                destroy();
                LOGGER.info("BrowserStack Local stopped successfully");
            }
        } catch (Exception e) {
            LOGGER.error("Error encountered while stopping BrowserStack Local", e);
        }
    }

    /**
     * The "localIdentifier" option the tunnel was started with; null if none was given.
     */
    public String getLocalIdentifier() {
        return localIdentifier;
    }

    /**
     * Double-checked locking on the volatile field. Once an instance exists, later calls and their
     * options are ignored; a failed start leaves it null.
     */
    public static void createInstance(HashMap<String, String> options) throws Exception {
        if (instance == null) {
            synchronized (LocalFactory.class) {
                if (instance == null) {
                    instance = new LocalFactory(options);
                }
            }
        }
    }

    /**
     * Null until createInstance has succeeded.
     */
    public static LocalFactory getInstance() {
        return instance;
    }
}
