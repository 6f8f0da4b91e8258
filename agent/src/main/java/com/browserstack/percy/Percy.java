/*
 * Starts and stops an external CLI binary as a child process and checks its local HTTP health
 * endpoint. start builds a command line from the options map and runs it with output sent to a log
 * file. It then polls the healthcheck once a second until the endpoint answers 200 or the process
 * exits. stop reuses the options saved by start to build the matching stop command and waits for
 * it to finish, so start must run first; each call rebuilds the shared command field.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class Percy {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(Percy.class);
    /**
     * The address can be overridden with the PERCY_SERVER_ADDRESS environment variable, which is
     * read once per instance.
     */
    private String PERCY_SERVER_ADDRESS = System.getenv().getOrDefault("PERCY_SERVER_ADDRESS", "http://localhost:5338");
    /**
     * Driver method names to hook for each capture mode. Modes that are not listed hook nothing on
     * the driver.
     */
    public static final Map<PercyCaptureMode, List<String>> driverTransforms = new HashMap<PercyCaptureMode, List<String>>() {{
        put(PercyCaptureMode.AUTO, Arrays.asList("getScreenshotAs"));
        put(PercyCaptureMode.SCREENSHOT, Arrays.asList("getScreenshotAs"));
    }};
    /**
     * Element method names per mode: AUTO hooks click and sendKeys, while CLICK hooks only click.
     */
    public static final Map<PercyCaptureMode, List<String>> elementTransforms = new HashMap<PercyCaptureMode, List<String>>() {{
        put(PercyCaptureMode.AUTO, Arrays.asList("click", "sendKeys"));
        put(PercyCaptureMode.CLICK, Arrays.asList("click"));
    }};

    private List<String> command;
    private Map<String, Object> startOptions;
    private String binaryPath;
    private String percyToken = null;
    private boolean isApp = false;
    /**
     * Declared volatile because the worker thread in start writes it while isRunning may read it
     * from other threads.
     */
    private volatile PercyProcess proc = null;
    private File percyLogFile = null;

    /**
     * A narrow process wrapper, so that runCommand can be overridden to return a different
     * implementation.
     */
    public interface PercyProcess{
        InputStream getInputStream();
        InputStream getErrorStream();
        int waitFor() throws Exception;
        boolean isAlive();
    }

    /**
     * Only a 200 status counts as healthy. Any exception, such as a refused connection, yields
     * false, and try-with-resources closes the client.
     */
    private boolean healthcheck() {
        try{
            int statusCode = -1;
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                HttpGet httpget = new HttpGet(PERCY_SERVER_ADDRESS + "/percy/healthcheck");
                HttpResponse response = httpClient.execute(httpget);
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
          return false;
        }
    }

    public void start(Map<String, Object> options) throws Exception {
        startOptions = options;
        percyToken=(String)options.get("token");
        // This is an unboxing cast, so the options map must hold a Boolean under "app".
        isApp = (boolean)options.get("app");
        PercyBinary binary;
        if (options.get("binarypath")!=null) {
            binary = new PercyBinary((String)options.get("binarypath"));
        }
        else {
            binary = new PercyBinary("");
        }
        binaryPath = binary.getBinaryPath();
        makeCommand(options, "start");

        if (options.get("onlyCommand")!=null) {
            // only build the command, without launching the binary
            return;
        }
        // Defaults to a path relative to the working directory, unless a log file was already set.
        if (percyLogFile == null) {
            percyLogFile = new File("logs/percy.log");
        }
        // A failure inside the thread, such as a binary that cannot be launched, is rethrown below.
        final Exception[] failure = new Exception[1];
        // The worker thread launches the process and polls it, and start joins the thread, so the
        // caller blocks until the service is healthy or the process dies. For example, a binary
        // that turns healthy after three seconds causes about three one-second sleeps.
        Thread percyThread =new Thread(() -> {
            try {
                proc = runCommand(command, percyLogFile);
                boolean started = false;
                do{
                    if (isRunning()){
                        LOGGER.info("Percy started successfully");
                        started=true;
                        break;
                    }
                    Thread.sleep(1*1000);
                } while(proc.isAlive()); // break if percy binary dies.

                // If the process exits without ever becoming healthy, the error is only logged and
                // start returns normally.
                if(!started) LOGGER.error("Error starting percy");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        percyThread.start();
        percyThread.join();
        if (failure[0] != null) throw failure[0];
    }

    public void stop() throws Exception {
        makeCommand(startOptions,"stop");
        // No log file is given, so the stop command's output stays on the process pipes.
        proc = runCommand(command, null);
        proc.waitFor();
    }

    public boolean isRunning() {
        // Both conditions are needed: a process must have been launched and the endpoint must
        // answer healthy, because proc alone may refer to a process that has already exited.
        if(proc != null && healthcheck()) {
            return true;
        }
        return false;
    }

    /**
     * Example: binaryPath "/bin/x", isApp true, opCode "start" and config "c.yml" give [/bin/x,
     * app:exec:start, --config, c.yml]. The stop command gets no config arguments.
     */
    private void makeCommand(Map<String, Object> options, String opCode) {
        command = new ArrayList<>();
        command.add(binaryPath);
        String appPrefix = isApp ? "app:" : "";
        command.add(appPrefix + "exec:" + opCode);
        if (opCode == "start" && options.containsKey("config")) {
            command.add("--config");
            command.add((String) options.get("config"));
        }
    }

    /**
     * When a log file is given, stderr is merged into stdout and both go to that file. The token
     * is passed through the environment rather than on the command line.
     */
    protected PercyProcess runCommand(List<String> command, File logFile) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (logFile != null) {
            processBuilder.redirectErrorStream(true);
            processBuilder.redirectOutput(logFile);
        }
        if (percyToken != null) processBuilder.environment().put("PERCY_TOKEN", percyToken);

        Process process = processBuilder.start();
        return new PercyProcess() {
            @Override
            public boolean isAlive() {
                return process.isAlive();
            }

            @Override
            public InputStream getInputStream() {
                return process.getInputStream();
            }

            @Override
            public InputStream getErrorStream() {
                return process.getErrorStream();
            }

            @Override
            public int waitFor() throws Exception {
                return process.waitFor();
            }
        };
    }
}
