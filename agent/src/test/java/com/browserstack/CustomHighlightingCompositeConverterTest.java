/*
 * Checks that the console colour converter picks bold yellow for a WARN event and logs nothing
 * while doing so. A recording appender is attached to the logger for BrowserStackConfig and
 * collects any event written there. The finally block detaches it, so later tests log as before.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.Logger;
import browserstack.shaded.ch.qos.logback.classic.spi.ILoggingEvent;
import browserstack.shaded.ch.qos.logback.classic.spi.LoggingEvent;
import browserstack.shaded.ch.qos.logback.core.AppenderBase;
import browserstack.shaded.ch.qos.logback.core.pattern.color.ANSIConstants;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CustomHighlightingCompositeConverterTest {

    @Test
    void colouringALineLogsNothingItself() {
        List<ILoggingEvent> logged = new ArrayList<>();
        AppenderBase<ILoggingEvent> recorder = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                logged.add(event);
            }
        };
        // Logback's AppenderBase drops events until start is called, so without this the recorder
        // would stay empty and the test would pass for the wrong reason.
        recorder.start();
        // The cast to the shaded logback Logger is what makes addAppender available.
        Logger logger = (Logger) BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
        logger.addAppender(recorder);
        try {
            // Only the level is set, which is all getForegroundColorCode is given to choose a
            // colour from.
            LoggingEvent warning = new LoggingEvent();
            warning.setLevel(Level.WARN);
            assertEquals(ANSIConstants.BOLD + ANSIConstants.YELLOW_FG, new CustomHighlightingCompositeConverter().getForegroundColorCode(warning));
            assertEquals(0, logged.size());
        } finally {
            logger.detachAppender(recorder);
        }
    }
}
