/*
 * Checks that captured exceptions survive being written to the error report and read back. Two
 * errors are captured and committed to a file in a temporary folder, and the in-memory list is
 * cleared. finish followed by getErrors must then return both entries, with the newline and the
 * pipe intact.
 */
package com.browserstack.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerformanceTesterTest {

    @Test
    void errorMessagesWithLineBreaksAndPipesSurviveCommitAndFinish(@TempDir Path dir) {
        PerformanceTester.errorReport = dir.resolve("error-report.csv").toString();
        // The exceptions list is static and shared across tests, so it is emptied before
        // capturing.
        PerformanceTester.exceptions.clear();
        PerformanceTester.captureError(new IllegalStateException("first line\nsecond | part"));
        PerformanceTester.captureError(new IllegalArgumentException("plain"));
        PerformanceTester.commit();
        // After this clear, the list no longer holds the two errors, so finish and getErrors must
        // get them from the committed report.
        PerformanceTester.exceptions.clear();

        PerformanceTester.finish();

        List<String> messages = PerformanceTester.getErrors().stream()
                .map(e -> e.getName() + ": " + e.getMessage()).collect(Collectors.toList());
        assertEquals(Arrays.asList("java.lang.IllegalStateException: first line\nsecond | part",
                "java.lang.IllegalArgumentException: plain"), messages);
    }
}
