package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;

/**
 * Locates the Percy CLI executable: the given path, or else the one named by the PERCY_CLI_PATH
 * environment variable.
 */
public class PercyBinary {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyBinary.class);
    private static final String PERCY_CLI_PATH_ENV = "PERCY_CLI_PATH";

    private final String binaryPath;

    /**
     * A non-empty path is used as given; an empty (or null) one means PERCY_CLI_PATH. Throws when
     * neither names an executable file.
     */
    public PercyBinary(String path) throws PercyException {
        String candidate = path;
        if (candidate == null || candidate.isEmpty()) {
            candidate = System.getenv(PERCY_CLI_PATH_ENV);
            if (candidate == null || candidate.isEmpty()) {
                throw new PercyException("Percy CLI not found: set percyOptions binarypath or the environment variable " + PERCY_CLI_PATH_ENV);
            }
        }
        File binary = new File(candidate);
        if (!binary.isFile() || !binary.canExecute()) {
            throw new PercyException("Percy CLI is not an executable file: " + candidate);
        }
        LOGGER.debug("Using Percy CLI at " + candidate);
        this.binaryPath = candidate;
    }

    public String getBinaryPath() {
        return binaryPath;
    }
}
