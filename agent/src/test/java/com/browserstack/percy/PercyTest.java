/*
 * Two checks of the Percy class: that runCommand starts a process without a token, and that start
 * throws once the CLI process cannot be launched.
 */
package com.browserstack.percy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PercyTest {

    @Test
    void aCommandRunsWithoutAToken() throws Exception {
        // With a null token the process still starts, and the command "true" exits with code 0,
        // which waitFor returns.
        assertEquals(0, new Percy().runCommand(Arrays.asList("true"), null).waitFor());
    }

    @Test
    void aBinaryThatCannotBeLaunchedFailsTheStart(@TempDir Path dir) throws Exception {
        File cli = dir.resolve("percy").toFile();
        // The file only has to exist and be executable for the binarypath option to point at
        // something launchable.
        cli.createNewFile();
        cli.setExecutable(true);
        Percy percy = new Percy();
        // The log goes into a folder that does not exist, so the launch itself fails.
        Field log = Percy.class.getDeclaredField("percyLogFile");
        log.setAccessible(true);
        log.set(percy, dir.resolve("missing/percy.log").toFile());
        Map<String, Object> options = new HashMap<>();
        options.put("token", "auto_1f2e");
        options.put("app", false);
        options.put("binarypath", cli.getPath());
        // Any exception type satisfies the assertion, so it does not pin down which step of start
        // fails.
        assertThrows(Exception.class, () -> percy.start(options));
    }
}
