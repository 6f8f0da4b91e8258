/*
 * Writes a browserstack.yml that turns on local testing with a list of single-entry localOptions,
 * and checks how the config singleton renames and fills those options.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import com.browserstack.utils.UtilityMethods;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalOptionsTest {

    @Test
    void localOptionsAreNamedAsTheTunnelTakesThemAndAnIdentifierIsGenerated(@TempDir Path dir) throws Exception {
        Path yml = dir.resolve("browserstack.yml");
        Files.write(yml, String.join("\n",
                "userName: someone",
                "accessKey: secret",
                "browserstackLocal: true",
                "localOptions:",
                "  - FORCELOCAL: true",
                "  - proxyhost: proxy.internal",
                "").getBytes(StandardCharsets.UTF_8));
        System.setProperty("BROWSERSTACK_CONFIG_FILE", yml.toString());
        UtilityMethods.setBrowserstackEnabled(true);

        HashMap<String, String> options = BrowserStackConfig.getInstance().getBrowserStackLocalOptions();

        // FORCELOCAL becomes forceLocal, and the YAML boolean true comes out as the text true.
        assertEquals("true", options.get("forceLocal"));
        // proxyhost becomes proxyHost, with the value unchanged.
        assertEquals("proxy.internal", options.get("proxyHost"));
        // No identifier was given in the file, so one must have been generated.
        String identifier = options.get("localIdentifier");
        // date, time, host and four random letters or digits, with + , - . / = turned into underscores
        assertTrue(identifier.matches("[^+,\\-./=]+_[A-Za-z0-9]{4}"), identifier);
    }
}
