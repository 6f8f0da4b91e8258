/*
 * Attaches one shared handler to SIGINT, SIGTERM, SIGHUP and SIGABRT through the sun.misc signal
 * API. When a signal arrives, the handler stores it and logs it, then calls System.exit, which
 * runs shutdown hooks. Code running at that point can use getSignal or getSignalName to learn
 * which signal ended the process.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.ErrorHandler;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Handles exit signals (INT, TERM, HUP, ABRT) by recording the signal and exiting with its number.
 */
public class ExitSignalHandler {
    static private final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ExitSignalHandler.class);

    /**
     * Names are given without the "SIG" prefix, as Signal expects, and getSignalName adds it back,
     * e.g. "SIGTERM".
     */
    private static String[] sigNames = {"INT", "TERM", "HUP", "ABRT"};

    private static SignalHandler handler = null;
    private static Signal sig = null;

    public static String getSignalName() {
        if (sig == null) {
            return null;
        }
        return "SIG" + sig.getName();
    }

    public static Signal getSignal() {
        return sig;
    }

    private static void setSignal(Signal s) {
        sig = s;
    }

    private static SignalHandler createHandler() {
        return new SignalHandler() {
            @Override
            public void handle(final Signal signal) {
                setSignal(signal);
                LOGGER.info("Shutdown triggered by: " + signal.getName());
                // The exit status is the signal number itself, e.g. 15 for TERM.
                System.exit(signal.getNumber());
            }
        };
    }

    @ErrorHandler
    public static void register() {
        // The handler is made once. Later calls reuse it and attach it again to every signal.
        if (handler == null) {
            handler = createHandler();
        }
        for (String sigName : sigNames) {
            // Each signal is tried on its own, so one the JVM refuses is logged and the others are
            // still attached.
            try {
                Signal.handle(new Signal(sigName), handler);
            } catch (Exception e) {
                LOGGER.error("Unable to attach signal handler for " + sigName + " " + e.getMessage());
            }
        }
    }
}
