/*
 * Each instance owns a folder under target/e2e named by the caller. In it are the record file that
 * StandInServer appends JSON lines to and a log of the command's output, and the instance also
 * holds a port picked at construction. run starts the server on that port and waits for its status
 * endpoint. It then launches the command with variables that point the agent at the server and the
 * stub binaries, and polls until the command exits. The exit code and output are stored before the
 * server is stopped. records, kind and requests reread the file on every call, and kind is also
 * called while run polls.
 */
package com.browserstack.e2e;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Runs a user's test project with the built agent jar against the vendor stand-in (stubs/), and
 * reads the stand-in's record afterwards.
 */
public class StandInRun {
    /**
     * Taken as the parent of the working directory; every stubs/ path is resolved from it.
     */
    public static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
    /**
     * Relative to the working directory, like dir; the jar has to exist before a run starts.
     */
    public static final Path AGENT_JAR = Paths.get("target", "browserstack-java-sdk-1.0.0.jar").toAbsolutePath();

    public final Path dir;
    public final Path record;
    public final Path log;
    public final int port;
    /**
     * Set by run; 0 until then.
     */
    public int exitCode;
    /**
     * The whole run log after run returns; null before that.
     */
    public String output;
    /** When the record gets a line of this kind, the run is sent SIGTERM. */
    public String terminateOn;

    public StandInRun(String name) throws IOException {
        // Reusing a name reuses the folder.
        dir = Paths.get("target", "e2e", name).toAbsolutePath();
        Files.createDirectories(dir);
        record = dir.resolve("standin-record.jsonl");
        log = dir.resolve("run.log");
        // Deleting the old record keeps lines from an earlier run with the same name out of kind
        // and requests.
        Files.deleteIfExists(record);
        // The port is chosen by binding port 0 and closing the socket at once; StandInServer binds
        // it later in run.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    /** Copies a project from src/test/projects into this run's folder. */
    public Path project(String name) throws IOException {
        Path from = Paths.get("src", "test", "projects", name).toAbsolutePath();
        Path to = dir.resolve(name);
        // Files.walk lists a directory before its contents, so each target folder exists before
        // files are copied into it; existing files are replaced, and extra files in the copy are
        // left.
        for (Path p : Files.walk(from).collect(Collectors.toList())) {
            // The source root relativizes to an empty path, which resolves to the copy's root
            // itself.
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }

    /** Starts the stand-in, runs the command in workDir with the stand-in's address set, stops the stand-in. Both get env. */
    public StandInRun run(Path workDir, Map<String, String> env, String... command) throws Exception {
        ProcessBuilder server = new ProcessBuilder("java", "-cp", ROOT.resolve("stubs/target/stubs.jar").toString(),
                "stubs.StandInServer", String.valueOf(port), record.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("standin.log").toFile());
        // The server gets the same env as the command, so a test can steer it, as with
        // STANDIN_NEXT_HUBS.
        server.environment().putAll(env);
        Process standIn = server.start();
        try {
            waitForStandIn();
            ProcessBuilder pb = new ProcessBuilder(command).directory(workDir.toFile())
                    .redirectErrorStream(true).redirectOutput(log.toFile());
            // These defaults are put in first and env is applied after, so a test's value for the
            // same key wins, as PlaywrightIT does with the URL.
            pb.environment().put("BROWSERSTACK_STANDIN_URL", "http://localhost:" + port);
            pb.environment().put("BROWSERSTACK_LOCAL_BINARY_PATH", ROOT.resolve("stubs/bin/BrowserStackLocal").toString());
            pb.environment().put("PERCY_CLI_PATH", ROOT.resolve("stubs/bin/percy").toString());
            pb.environment().putAll(env);
            Process p = pb.start();
            // The loop polls every 200 ms; after ten minutes the process is killed forcibly and
            // the loop waits for it to exit.
            long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
            while (!p.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > deadline) {
                    p.destroyForcibly();
                } else if (terminateOn != null && !kind(terminateOn).isEmpty()) {
                    p.destroy();
                    terminateOn = null;
                }
            }
            exitCode = p.exitValue();
            // The full log becomes output, which the tests pass as their assertion message.
            output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        } finally {
            // The server is stopped even if the command fails to start or the wait throws, and it
            // is given ten seconds to exit.
            standIn.destroy();
            standIn.waitFor(10, TimeUnit.SECONDS);
        }
        return this;
    }

    /** Runs `mvn test` in a project with the agent on surefire's forked JVM. */
    public StandInRun mvnTest(Path project, Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("mvn", "-B", "-q", "test", "-Dagent.jar=" + AGENT_JAR));
        command.addAll(Arrays.asList(args));
        return run(project, env, command.toArray(new String[0]));
    }

    /**
     * Tries the status endpoint up to 100 times. A refused connection sleeps 100 ms before the
     * next try, while a reply other than 200 retries at once, without the sleep.
     */
    private void waitForStandIn() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/wd/hub/status").openConnection();
                if (c.getResponseCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start");
    }

    /** Every line of the record. */
    public List<JSONObject> records() throws IOException {
        List<JSONObject> lines = new ArrayList<>();
        // A record that was never written gives an empty list instead of an error.
        if (new File(record.toString()).exists()) {
            for (String line : Files.readAllLines(record, StandardCharsets.UTF_8)) {
                // Each line must be one complete JSON object; a blank or partial line throws.
                lines.add(new JSONObject(line));
            }
        }
        return lines;
    }

    /** The record's lines of one kind ("request", "session-created", "session-update", ...). */
    public List<JSONObject> kind(String kind) throws IOException {
        // optString gives "" for a line with no kind, so such a line matches no kind name.
        return records().stream().filter(r -> kind.equals(r.optString("kind"))).collect(Collectors.toList());
    }

    /** The requests whose path matches. */
    public List<JSONObject> requests(Predicate<String> path) throws IOException {
        // getString throws for a request line that has no path.
        return kind("request").stream().filter(r -> path.test(r.getString("path"))).collect(Collectors.toList());
    }
}
