/*
 * Builds a private logback context from the shaded library, configured from the
 * browserstack-logback.xml resource, and hands out loggers from it. The static context field is
 * set during class initialization, and each getLogger call repeats initializeContext, which does
 * nothing further once context is set. setLoggingLevel then adjusts the SDK's internal loggers in
 * that same context, either by level or, for the file appender, by a filter.
 */
package com.browserstack.logger;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.LoggerContext;
import browserstack.shaded.ch.qos.logback.classic.filter.ThresholdFilter;
import browserstack.shaded.ch.qos.logback.classic.spi.ILoggingEvent;
import browserstack.shaded.ch.qos.logback.classic.util.ContextInitializer;
import browserstack.shaded.ch.qos.logback.core.Appender;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

import com.browserstack.config.Constants;

import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

public class BrowserstackLoggerFactory {

    /**
     * This initializer calls initializeContext while context is still null, so its body runs
     * during class initialization; LOGGER below depends on this order.
     */
    private static LoggerContext context = initializeContext();
    private static Logger LOGGER = context.getLogger(BrowserstackLoggerFactory.class);

    /**
     * Double-checked lock. Any failure during configuration is swallowed and leaves the context
     * unconfigured.
     */
    private static LoggerContext initializeContext() {
        if (context == null) {
            synchronized (BrowserstackLoggerFactory.class) {
                if (context == null) {
                    try {
                        LoggerContext c = new LoggerContext();
                        // Published before configuring, so a failed configuration leaves an
                        // unconfigured context rather than none.
                        context = c;
                        ClassLoader classLoader = BrowserstackLoggerFactory.class.getClassLoader();
                        URL url = classLoader.getResource("browserstack-logback.xml");
                        ContextInitializer ci = new ContextInitializer(c);
                        ci.configureByResource(url);
                        // The root logger is fetched from the shaded slf4j LoggerFactory, not from
                        // c. It is set to INFO only when an appender named console is attached to
                        // it.
                        browserstack.shaded.ch.qos.logback.classic.Logger rootLogger = (browserstack.shaded.ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
                        if (rootLogger.iteratorForAppenders() != null) {
                            Iterator<Appender<ILoggingEvent>> appenderIterator =  rootLogger.iteratorForAppenders();
                            while (appenderIterator.hasNext()) {
                                Appender<ILoggingEvent> appender = appenderIterator.next();

                                if (appender.getName().equals("console")) {
                                    rootLogger.setLevel(Level.INFO);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        return context;
    }

    public static Logger getLogger(String name) {
        initializeContext();
        return context.getLogger(name);
    }

    public static Logger getLogger(Class name) {
        initializeContext();
        return context.getLogger(name);
    }

    public static void setLoggingLevel(String level) {
        try {
            Level value;
            // Only the lower-case names debug, warn, error and trace are recognized; anything
            // else, including "info" or "DEBUG", means INFO. A null level throws inside the try
            // and is logged as an error.
            switch (level) {
                case "debug":
                    value = Level.DEBUG;
                    break;
                case "warn":
                    value = Level.WARN;
                    break;
                case "error":
                    value = Level.ERROR;
                    break;
                case "trace":
                    value = Level.TRACE;
                    break;
                default:
                    value = Level.INFO;
            }

            // This is false only when context is null.
            if (context instanceof LoggerContext) {
                Arrays.asList(Constants.SDK_INTERNAL_LOGGERS).forEach(loggerName -> {
                    browserstack.shaded.ch.qos.logback.classic.Logger logger = context.getLogger(loggerName);
                    // Set Filters on FileAppender loggers
                    if (loggerName == "com.browserstack") {
                        // In this branch the logger's level is left as it is. Instead, each
                        // FILEAPPENDER appender gets a ThresholdFilter at the chosen level, which
                        // drops lower events from the file. Each call adds another filter, so
                        // after warn and then debug, the warn filter still drops debug events.
                        if (logger.iteratorForAppenders() != null) {
                            Iterator<Appender<ILoggingEvent>> appenderIterator =  logger.iteratorForAppenders();
                            while (appenderIterator.hasNext()) {
                                Appender<ILoggingEvent> appender = appenderIterator.next();

                                if (appender.getName().equals("FILEAPPENDER")) {
                                    ThresholdFilter filter = new ThresholdFilter();
                                    filter.setLevel(value.levelStr);
                                    filter.start();
                                    appender.addFilter(filter);
                                }
                            }
                        }
                    } else {
                        // Other internal loggers get the level directly, which also governs their
                        // child loggers that have no level of their own.
                        logger.setLevel(value);
                    }
                    LOGGER.debug("Log Level set to {}", logger.getLevel());
                });
            }
        } catch (Throwable t) {
            LOGGER.error(String.format("Set Log Level to Debug failed - %s", t));
        }
    }

}
