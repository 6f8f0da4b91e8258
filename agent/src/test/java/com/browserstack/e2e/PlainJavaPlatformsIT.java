/*
 * Compiles a plain project with Maven, runs its main class directly under the agent through bash,
 * and reads the record. It checks for one session per platform, each named after the main, and
 * checks that both sessions ended. The asserted exit code is the one carried over from the failing
 * platform's run.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A plain main run as `java -javaagent:<jar> -cp ... example.Main` with two platforms. */
class PlainJavaPlatformsIT {

    @Test
    void eachPlatformRunsTheMainAndTheFailingRunsCodeEndsTheWhole() throws Exception {
        StandInRun run = new StandInRun("plain-java-platforms");
        Path project = run.project("plain-java-platforms");
        // exec replaces bash with java, so the exit code StandInRun reads is the JVM's own; cp.txt
        // holds the dependency classpath written by the Maven step.
        run.run(project, Collections.emptyMap(), "bash", "-c",
                "mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=cp.txt"
                        + " && exec java -javaagent:" + StandInRun.AGENT_JAR + " -cp target/classes:$(cat cp.txt) example.Main");
        // Only the Firefox run exits non-zero (3); the top-level JVM ends with that code.
        assertEquals(3, run.exitCode, run.output);

        // TreeMap keeps the keys sorted, so the toString comparison below does not depend on the
        // order in which sessions were created.
        Map<String, String> sessions = new TreeMap<>();
        for (JSONObject s : run.kind("session-created")) {
            sessions.put(s.getString("browser") + "/" + s.getString("os") + "/" + s.getString("osVersion"), s.getString("name"));
        }
        assertEquals("{chrome/Windows/11=plain main, firefox/OS X/Ventura=plain main}", sessions.toString(), run.output);
        assertEquals(2, run.kind("session-end").size());
    }
}
